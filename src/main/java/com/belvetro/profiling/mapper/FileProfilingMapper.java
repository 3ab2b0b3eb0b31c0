/*
 * Turns each Elasticsearch document into a FileWritable keyed by the document's name field, so the
 * reducer gets all daily and global documents of one file together. A document that cannot be
 * converted is logged and dropped.
 */
package com.belvetro.profiling.mapper;

import com.belvetro.common.transform.file.FileWritable;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class FileProfilingMapper extends Mapper<Object, Object, Text, FileWritable> {
    Logger logger = Logger.getLogger(FileProfilingMapper.class);
    
    @Override
    protected void map(Object key, Object value, Context context)
            throws IOException, InterruptedException {
        
        LinkedMapWritable doc = (LinkedMapWritable) value;
        
        // The key is read from the raw document before conversion and is only used to group the
        // documents.
        Text filename = (Text) doc.get(new Text("name"));
        
        FileWritable file = null;
        // A conversion exception is logged and swallowed, and file stays null, so the bad document
        // is skipped instead of failing the map task.
        try{
            file = FileWritable.fromLinkedMapWritable(doc);
        }catch(Exception e){
            logger.error("FileWritable: " + e.getMessage());
        }
        if(file != null){
            context.write(filename, file);
        }
        else{
            // This branch covers both a thrown conversion error and a null result, and it logs the
            // whole document.
            logger.error("FileWritable: " + doc.toString());
        }
    }

}
