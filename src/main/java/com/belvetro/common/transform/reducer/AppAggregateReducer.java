/*
 * Merges all AppWritable values grouped under one key into a single fresh AppWritable. It then
 * tags the result with the gateway and timestamp from the job configuration plus the key, and
 * emits its JSON as one Text line per key with no output key.
 */
package com.belvetro.common.transform.reducer;

import com.google.gson.JsonParser;
import com.belvetro.common.transform.app.AppWritable;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.log4j.Logger;

public class AppAggregateReducer extends Reducer<Text, AppWritable, NullWritable, Text>
{
	Logger logger = Logger.getLogger(AppAggregateReducer.class);
	private final static JsonParser PARSER = new JsonParser();
	
	@Override
	protected void reduce(Text key, Iterable<AppWritable> value, Context context) throws IOException, InterruptedException
	{
		// count only feeds the debug message below.
		int count = 0;
		AppWritable app = new AppWritable();
		Iterator<AppWritable> iter = value.iterator();
		Configuration conf = context.getConfiguration();
		
		while (iter.hasNext())
		{
			AppWritable log_piece = iter.next();	
			app.aggregate(log_piece);
			count++;
		}
		logger.debug("AppAggregateReducer: Receive " + count + " entries");

		// job.timestamp must be set to a decimal integer; if it is missing or not numeric,
		// Integer.valueOf throws NumberFormatException and this reduce call fails.
		app.setMeta(conf.get("job.gateway"), key.toString(), Integer.valueOf(conf.get("job.timestamp")));
		String info = app.toJson();
		
		context.write(null, new Text(info));
	}
}
