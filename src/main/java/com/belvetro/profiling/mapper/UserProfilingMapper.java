/*
 * Turns each Elasticsearch document into a UserWritable keyed by the document's user_id field, so
 * the reducer gets all daily and global documents of one user together. A document that cannot be
 * converted is logged and dropped.
 */
package com.belvetro.profiling.mapper;

import com.belvetro.common.transform.user.UserWritable;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class UserProfilingMapper extends Mapper<Object, Object, Text, UserWritable> {
    Logger logger = Logger.getLogger(UserProfilingMapper.class);
    
    @Override
    protected void map(Object key, Object value, Context context)
            throws IOException, InterruptedException {
        
        LinkedMapWritable doc = (LinkedMapWritable) value;
        
        // The key is read from the raw document before conversion and is only used to group the
        // documents.
        Text user_id = (Text) doc.get(new Text("user_id"));
        
        UserWritable user = null;
        // A conversion exception is logged and swallowed, and user stays null, so the bad document
        // is skipped instead of failing the map task.
        try{
            user = UserWritable.fromLinkedMapWritable(doc);
        }catch(Exception e){
            logger.error("UserWritable: " + e.getMessage());
        }
        if(user != null){
            context.write(user_id, user);
        }
        else{
            // This branch covers both a thrown conversion error and a null result, and it logs the
            // whole document.
            logger.error("UserWritable: " + doc.toString());
        }
    }

}
