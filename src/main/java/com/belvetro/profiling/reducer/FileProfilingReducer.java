/*
 * Merges all FileWritable values that share one file name into a single profile. The result is
 * emitted as UTF-8 JSON bytes with a null key, and the job's Elasticsearch output indexes it as
 * one document.
 */
package com.belvetro.profiling.reducer;

import com.belvetro.common.transform.file.FileWritable;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.log4j.Logger;

public class FileProfilingReducer extends Reducer<Text, FileWritable, Void, BytesWritable> {
    Logger logger = Logger.getLogger(FileProfilingReducer.class);

    @Override
    protected void reduce(Text key, Iterable<FileWritable> value,
            Context context) throws IOException, InterruptedException {
    	// A copy of the first value starts the sum, as Hadoop refills one value object for every
    	// value; each later one is folded in with aggregate.
    	FileWritable sum = null;
        // The count is used only for the debug log below.
        int count = 0;
        Iterator<FileWritable> iter = value.iterator();
        while(iter.hasNext()){
            count++;
            FileWritable file = iter.next();
            if(sum == null){
                // Serializing and then rebuilding the value gives an object that is separate from
                // the one the iterator reuses.
                sum = FileWritable.asWritable(FileWritable.serialize(file), FileWritable.class);
            }
            else{
                // The returned object becomes the new sum. With three values, the sum is a copy of
                // the first, then aggregate(second), then aggregate(third).
                sum = sum.aggregate(file);
            }
        }
        
        logger.debug("FileProfilingReducer: Receive " + count + " entries");
        
        // Hadoop calls reduce only for keys that have at least one value, so sum is set by this
        // point.
        String info = sum.toJson();
        // The UTF-8 encoding is explicit, so the bytes do not depend on the platform's default
        // charset.
        BytesWritable jsonDoc = new BytesWritable(info.getBytes(Charset.forName("UTF-8")));
        // The key is null because the Elasticsearch output uses only the value, which is the JSON
        // document to index.
        context.write(null, jsonDoc);
    }

}
