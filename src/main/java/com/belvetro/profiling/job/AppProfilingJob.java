/*
 * Sets up a Hadoop MapReduce job that reads the daily and global documents of one domain's
 * Elasticsearch index and groups them by their name field in AppProfilingMapper.
 * AppProfilingReducer merges each group, and EsOutputFormat writes the result back to the same
 * index. The constructor does all the setup. Callers then submit the Job from getJob, or change
 * settings through getConfiguration before they submit it.
 */
package com.belvetro.profiling.job;

import com.belvetro.common.transform.app.AppWritable;
import com.belvetro.profiling.mapper.AppProfilingMapper;
import com.belvetro.profiling.reducer.AppProfilingReducer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.elasticsearch.hadoop.mr.EsInputFormat;
import org.elasticsearch.hadoop.mr.EsOutputFormat;

/**
 * Builds the job that reads one domain's daily and global app profiling documents from
 * Elasticsearch and writes each merged profile to the global type.
 */
public class AppProfilingJob {
    private static final String output_index = "app_behavior_profiling";
    private static final String output_type  = "global";
    
    private Job job;

    public AppProfilingJob(String domain_id, String nodes, String query) throws IOException{
        job = Job.getInstance(new Configuration(), "AppProfilingJob");

        job.setJarByClass(AppProfilingJob.class);
        
        Configuration config = job.getConfiguration();
        config.set("es.nodes", nodes);
        // For domain "d1" this gives "d1_app_behavior_profiling/daily,global", so one read covers
        // both types of that index.
        String input_resource = domain_id + "_" + output_index + "/daily,global";
        config.set("es.resource.read", input_resource);
        // For domain "d1" this gives "d1_app_behavior_profiling/global", so merged profiles go to
        // the index they were read from.
        String output_resource = domain_id + "_" + output_index + "/" + output_type;
        config.set("es.resource.write", output_resource);
        config.set("es.query", query);
        // Tells the connector that output values are already JSON text, which is what the reducer
        // emits.
        config.set("es.input.json", "yes");
        
        // With speculative attempts off, no second copy of a task runs at the same time and sends
        // the same documents to Elasticsearch again.
        config.setBoolean("mapred.map.tasks.speculative.execution", false);
        config.setBoolean("mapred.reduce.tasks.speculative.execution", false);
        
        FileOutputFormat.setOutputPath(job, new Path("/tmp"));
        
        job.setInputFormatClass(EsInputFormat.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(AppWritable.class);
        
        job.setMapperClass(AppProfilingMapper.class);
        job.setReducerClass(AppProfilingReducer.class);
        
        job.setOutputFormatClass(EsOutputFormat.class);
        job.setOutputKeyClass(NullWritable.class);
        job.setOutputValueClass(Text.class);
    }
    
    public Configuration getConfiguration(){
        return job.getConfiguration();
    }
    
    public Job getJob(){
        return job;
    }
}
