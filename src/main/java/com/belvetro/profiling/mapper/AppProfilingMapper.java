/*
 * Turns each Elasticsearch document into an AppWritable keyed by the document's name field, so the
 * reducer gets all daily and global documents of one app together. A document that cannot be
 * converted is logged and dropped.
 */
package com.belvetro.profiling.mapper;

import com.belvetro.common.transform.app.AppWritable;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class AppProfilingMapper extends Mapper<Object, Object, Text, AppWritable> {
    Logger logger = Logger.getLogger(AppProfilingMapper.class);
    
    @Override
    protected void map(Object key, Object value, Context context)
            throws IOException, InterruptedException {
        
        LinkedMapWritable doc = (LinkedMapWritable) value;
        
        // The key is read from the raw document before conversion and is only used to group the
        // documents.
        Text appname = (Text) doc.get(new Text("name"));
        
        AppWritable app = null;
        // A conversion exception is logged and swallowed, and app stays null, so the bad document
        // is skipped instead of failing the map task.
        try{
            app = AppWritable.fromLinkedMapWritable(doc);
        }catch(Exception e){
            logger.error("FileWritable: " + e.getMessage());
        }
        if(app != null){
            context.write(appname, app);
        }
        else{
            // This branch covers both a thrown conversion error and a null result, and it logs the
            // whole document.
            logger.error("FileWritable: " + doc.toString());
        }
    }

}
