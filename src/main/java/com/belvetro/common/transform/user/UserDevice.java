/*
 * Reads the nested ua.device_type value of a log document into a UserWritable tagged with the
 * document's domain. It returns null when the ua object or its device_type entry is absent.
 */
package com.belvetro.common.transform.user;

import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class UserDevice
{
	public static final String field_name = "ua.device_type";
	
	public static UserWritable extract(LinkedMapWritable doc)
	{
		// Splitting on the literal dot gives the outer key ua and the inner key device_type. The
		// outer value must be a MapWritable or the cast throws.
		String[] fields = field_name.split("\\.");
		if (!doc.containsKey(new Text(fields[0])))
		{
			return null;
		}
		MapWritable device_obj = (MapWritable) doc.get(new Text(fields[0]));
		if (!device_obj.containsKey(new Text(fields[1])))
		{
			return null;
		}
		
		String device = device_obj.get(new Text(fields[1])).toString();
		String domain_id = doc.get(new Text("domain_id")).toString();
		
		UserWritable user = new UserWritable();
		user.setDomain(domain_id);
		user.setDevice(device);
		
		return user;
	}
}
