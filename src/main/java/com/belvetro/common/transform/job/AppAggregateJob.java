/*
 * Configures a Hadoop job that reads documents from Elasticsearch, maps them to text keys and
 * AppWritable values with AppDocMapper, reduces them with AppAggregateReducer over three reduce
 * tasks and writes text values back to Elasticsearch. The constructor only builds the job; callers
 * reach it through getConfiguration.
 */
package com.belvetro.common.transform.job;

import com.belvetro.common.transform.app.AppWritable;
import com.belvetro.common.transform.mapper.AppDocMapper;
import com.belvetro.common.transform.reducer.AppAggregateReducer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.elasticsearch.hadoop.mr.EsInputFormat;
import org.elasticsearch.hadoop.mr.EsOutputFormat;

public class AppAggregateJob {
	private Job job;
	private static final String output_type = "daily";
	
	public AppAggregateJob(Map<String, ArrayList<String>> shared_params, 
			String nodes, long timestamp, String gw_id, String output_index, 
			String input_indices, String index_type, String query ) throws IOException{
		job = Job.getInstance(new Configuration(), "AppAggregateJob");
		job.setJarByClass(AppAggregateJob.class);
		FileOutputFormat.setOutputPath(job, new Path("/tmp"));
		Configuration config = job.getConfiguration();
		config.set("es.nodes", nodes );
		String input_resource = input_indices+"/"+index_type;
		// The read resource has the form indices/type, and the write resource is the output index
		// with type daily.
		config.set("es.resource.read", input_resource );
		
		String output_resource = output_index+"/"+output_type;
		config.set("es.resource.write", output_resource);
		
		config.set("es.query", query);
		// job.timestamp and job.gateway are this program's own keys, not es-hadoop settings,
		// carried to tasks through the configuration.
		config.set("job.timestamp", String.valueOf(timestamp));
		config.set("job.gateway", gw_id);
		// Tells es-hadoop that written values are already JSON documents, matching the Text output
		// value class.
		config.set("es.input.json", "yes"); 
		// Speculative attempts are turned off so a task is not run twice and its documents indexed
		// twice.
		config.setBoolean("mapreduce.map.speculative", false);
		config.setBoolean("mapreduce.reduce.speculative", false);
		// Each shared list is stored under its key with setStrings, which joins the values with
		// commas; a value that itself contains a comma comes back split when read with getStrings.
		for( Map.Entry<String, ArrayList<String>> entry: shared_params.entrySet() ){
			String key = entry.getKey();
			ArrayList<String> value = entry.getValue();
			String[] params = new String[value.size()];
			params = value.toArray(params);
			config.setStrings(key, params);
		}
		job.setInputFormatClass(EsInputFormat.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(AppWritable.class);
		job.setMapperClass(AppDocMapper.class);
		job.setReducerClass(AppAggregateReducer.class);
		job.setNumReduceTasks(3);
		job.setOutputFormatClass(EsOutputFormat.class);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(Text.class);
	}
	
	public Configuration getConfiguration(){
		return job.getConfiguration();
	}
}
