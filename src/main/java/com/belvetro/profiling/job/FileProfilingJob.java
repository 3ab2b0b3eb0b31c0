/*
 * Sets up a Hadoop MapReduce job that reads one domain's daily and global file profiling documents
 * from Elasticsearch, keyed by their name field. FileProfilingReducer merges each group, and the
 * merged JSON is written back to the global type of the same index. The setup matches the app
 * profiling job. Here the output values are raw bytes, and bulk writes carry a single document.
 * Callers submit the Job from getJob after construction.
 */
package com.belvetro.profiling.job;

import com.belvetro.common.transform.file.FileWritable;
import com.belvetro.profiling.mapper.FileProfilingMapper;
import com.belvetro.profiling.reducer.FileProfilingReducer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.elasticsearch.hadoop.mr.EsInputFormat;
import org.elasticsearch.hadoop.mr.EsOutputFormat;

public class FileProfilingJob {
    private static final String output_index = "file_behavior_profiling";
    private static final String output_type  = "global";
    
    private Job job;

    public FileProfilingJob(String domain_id, String nodes, String query) throws IOException{
        job = Job.getInstance(new Configuration(), "FileProfilingJob");

        job.setJarByClass(FileProfilingJob.class);
        
        Configuration config = job.getConfiguration();
        config.set("es.nodes", nodes);
        // For domain "d1" this gives "d1_file_behavior_profiling/daily,global", so both types of
        // that index are read together.
        String input_resource = domain_id + "_" + output_index + "/daily,global";
        config.set("es.resource.read", input_resource);
        // For domain "d1" this gives "d1_file_behavior_profiling/global", so merged profiles
        // replace or add documents in the index they came from.
        String output_resource = domain_id + "_" + output_index + "/" + output_type;
        config.set("es.resource.write", output_resource);
        config.set("es.query", query);
        // The reducer's byte values hold ready-made JSON, which the connector sends without
        // converting it.
        config.set("es.input.json", "yes");
        
        // This keeps duplicate task attempts from writing the same documents twice.
        config.setBoolean("mapred.map.tasks.speculative.execution", false);
        config.setBoolean("mapred.reduce.tasks.speculative.execution", false);
        
        // Sets the connector's bulk batch to one entry, so each merged profile is sent on its own.
        config.setInt("es.batch.size.entries", 1);
        
        FileOutputFormat.setOutputPath(job, new Path("/tmp"));
        
        job.setInputFormatClass(EsInputFormat.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(FileWritable.class);
        
        job.setMapperClass(FileProfilingMapper.class);
        job.setReducerClass(FileProfilingReducer.class);
        
        job.setOutputFormatClass(EsOutputFormat.class);
        job.setOutputKeyClass(NullWritable.class);
        job.setOutputValueClass(BytesWritable.class);
    }
    
    public Configuration getConfiguration(){
        return job.getConfiguration();
    }
    
    public Job getJob(){
        return job;
    }
}
