/*
 * Merges all AppWritable values that share one app name into a single profile. The result is
 * emitted as JSON Text with a null key, and the job's Elasticsearch output indexes it as one
 * document.
 */
package com.belvetro.profiling.reducer;

import com.google.gson.JsonParser;
import com.belvetro.common.transform.app.AppWritable;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.log4j.Logger;

public class AppProfilingReducer extends Reducer<Text, AppWritable, Void, Text> {
    Logger logger = Logger.getLogger(AppProfilingReducer.class);
    
    private static final JsonParser PARSER = new JsonParser();
    
    @Override
    protected void reduce(Text key, Iterable<AppWritable> value, Context context) throws IOException, InterruptedException {
        // A copy of the first value starts the sum, as Hadoop refills one value object for every
        // value; each later one is folded in with aggregate.
        AppWritable sum = null;
        
        // The count is used only for the debug log below.
        int count = 0;
        
        Iterator<AppWritable> iter = value.iterator();
        while(iter.hasNext()){
            AppWritable app = iter.next();
            
            count++;
            
            if(sum == null){
                // Serializing and then rebuilding the value gives an object that is separate from
                // the one the iterator reuses.
                sum = AppWritable.asWritable(AppWritable.serialize(app), AppWritable.class);
            }
            else{
                // The returned object becomes the new sum. With three values, the sum is a copy of
                // the first, then aggregate(second), then aggregate(third).
                sum = sum.aggregate(app);
            }
        }
        
        logger.debug("AppProfilingReducer: Receive " + count + " entries");
        
        // Hadoop calls reduce only for keys that have at least one value, so sum is set by this
        // point.
        String info = sum.toJson();
        // The key is null because the Elasticsearch output uses only the value, which is the JSON
        // document to index.
        context.write(null, new Text(info));
    }
}
