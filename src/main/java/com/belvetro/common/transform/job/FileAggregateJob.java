/*
 * Builds a Hadoop MapReduce job that reads documents from Elasticsearch using a query. Each
 * document goes to FileDocMapper, and the Text-keyed FileWritable pieces are grouped across three
 * FileAggregateReducer tasks. Results are written back to Elasticsearch under the "daily" type of
 * the output index. Every setting goes into the job's configuration inside the constructor. The
 * caller only gets that configuration back and has no handle on the Job itself.
 */
package com.belvetro.common.transform.job;

import com.belvetro.common.transform.file.FileWritable;
import com.belvetro.common.transform.mapper.FileDocMapper;
import com.belvetro.common.transform.reducer.FileAggregateReducer;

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

public class FileAggregateJob {
	private Job job;
	private final static String output_type = "daily";

	public FileAggregateJob(String nodes,
							long timestamp,
                            String gw_id,
							String output_index,
							String input_indices,
							String index_type,
							String query) throws IOException {
		// Job.getInstance copies the Configuration passed in, so every later setting must go
		// through job.getConfiguration() rather than that fresh object.
		job = Job.getInstance(new Configuration(), "FileAggregateJob");
		job.setJarByClass(FileAggregateJob.class);

		FileOutputFormat.setOutputPath(job, new Path("/tmp"));
		Configuration config = job.getConfiguration();
		config.set("es.http.retries", "1");
		config.set("es.nodes", nodes);

		// With input_indices "a,b" and index_type "t", the read resource is "a,b/t". With
		// output_index "x", the write resource below is "x/daily".
		String input_resource = input_indices + "/" + index_type;
		config.set("es.resource.read", input_resource);

		String output_resource = output_index +"/"+output_type;
		config.set("es.resource.write", output_resource);
		config.set("es.query", query);

		config.set("job.timestamp", String.valueOf(timestamp));
		config.set("job.gateway", gw_id);
		config.set("es.input.json", "yes");
		// Speculative attempts are turned off so that two copies of one task do not both write the
		// same documents to Elasticsearch.
		config.setBoolean("mapreduce.map.speculative", false);
		config.setBoolean("mapreduce.reduce.speculative", false);

		job.setInputFormatClass(EsInputFormat.class);


		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(FileWritable.class);

		job.setMapperClass(FileDocMapper.class);
		job.setReducerClass(FileAggregateReducer.class);
		job.setNumReduceTasks(3);

		job.setOutputFormatClass(EsOutputFormat.class);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(BytesWritable.class);
	}

	public Configuration getConfiguration() {
		return job.getConfiguration();
	}
}
