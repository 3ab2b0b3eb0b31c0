/*
 * Merges all UserWritable values grouped under one key into a single fresh UserWritable. It then
 * tags the result with the configured gateway, the key and the configured job timestamp, and
 * writes its JSON as one Text line per key.
 */
package com.belvetro.common.transform.reducer;

import com.google.gson.JsonParser;
import com.belvetro.common.transform.user.UserWritable;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.log4j.Logger;

public class UserAggregateReducer extends Reducer<Text, UserWritable, Void, Text>
{
	Logger logger = Logger.getLogger(UserAggregateReducer.class);
	private final static JsonParser PARSER = new JsonParser();
	
	@Override
	protected void reduce(Text key, Iterable<UserWritable> value, Context context) throws IOException, InterruptedException
	{
		UserWritable user = new UserWritable();
		Configuration conf = context.getConfiguration();
		
		int count = 0;
		
		Iterator<UserWritable> iter = value.iterator();
		while (iter.hasNext())
		{
			UserWritable log_piece = iter.next();
			user.aggregate(log_piece);
			count++;
		}

		logger.debug("UserAggregateReducer: user_id: " + key.toString());
		
		// Integer.valueOf throws if job.timestamp is absent or non-numeric, so the key's record is
		// not written.
		user.setMeta(conf.get("job.gateway"), key.toString(), Integer.valueOf(conf.get("job.timestamp")));
		String info = user.toJson();
		
		context.write(null, new Text(info));
	}
}
