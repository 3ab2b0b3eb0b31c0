/*
 * Merges all FileWritable values grouped under one key into a fresh FileWritable named after that
 * key. It sets the gateway and timestamp from the job configuration and writes the JSON as one
 * Text line per key.
 */
package com.belvetro.common.transform.reducer;

import com.google.gson.JsonParser;
import com.belvetro.common.transform.file.FileWritable;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.log4j.Logger;

public class FileAggregateReducer extends Reducer<Text, FileWritable, Void, Text>
{
	Logger logger = Logger.getLogger(FileAggregateReducer.class);
	private final static JsonParser PARSER = new JsonParser();
	
	@Override
	protected void reduce(Text key, Iterable<FileWritable> value, Context context) throws IOException, InterruptedException
	{
		int count = 0;
		FileWritable file = new FileWritable();
		// The key becomes the file name before merging, because this reducer sets the gateway and
		// timestamp one by one rather than through a setMeta call carrying the key.
		file.setName(key.toString());
		Iterator<FileWritable> iter = value.iterator();
		Configuration conf = context.getConfiguration();
		
		while (iter.hasNext())
		{
			FileWritable log_piece = iter.next();	
			file.aggregate(log_piece);
			count++;
		}
		logger.debug("FileAggregateReducer:  Receive " + count + " entries");

		file.setGateway(conf.get("job.gateway"));
		// job.timestamp must be a decimal integer; a missing or non-numeric value makes
		// Integer.valueOf throw.
		file.setTimestamp(Integer.valueOf(conf.get("job.timestamp")));
		String info = file.toJson();
		
		context.write(null, new Text(info));
	}
}
