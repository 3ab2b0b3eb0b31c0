/*
 * Merges all DevWritable values grouped under one key into a single fresh DevWritable. It then
 * tags the result with the configured gateway, the key and the configured job timestamp, and
 * writes its JSON as one Text line per key with no output key.
 */
package com.belvetro.common.transform.reducer;

import com.google.gson.JsonParser;
import com.belvetro.common.transform.device.DevWritable;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.log4j.Logger;

public class DevAggregateReducer extends Reducer<Text, DevWritable, Void, Text>
{
	Logger logger = Logger.getLogger(DevAggregateReducer.class);
	private final static JsonParser PARSER = new JsonParser();
	
	@Override
	protected void reduce(Text key, Iterable<DevWritable> value, Context context) throws IOException, InterruptedException
	{
		DevWritable dev = new DevWritable();
		Configuration conf = context.getConfiguration();
		
		int count = 0;
		
		Iterator<DevWritable> iter = value.iterator();
		while (iter.hasNext())
		{
			DevWritable log_piece = iter.next();
			dev.aggregate(log_piece);
			count++;
		}
		logger.debug("DevAggregateReducer: user_id: " + key.toString());
		
		// A missing or non-numeric job.timestamp makes Integer.valueOf throw, ending this reduce
		// call before anything is written.
		dev.setMeta(conf.get("job.gateway"), key.toString(), Integer.valueOf(conf.get("job.timestamp")));
		String info = dev.toJson();
		
		context.write(null, new Text(info));
	}
}
