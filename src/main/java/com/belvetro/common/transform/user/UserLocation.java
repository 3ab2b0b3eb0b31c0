/*
 * Reads the nested src_geo.country_name value of a log document into a UserWritable tagged with
 * the document's domain, returning null if either level is missing.
 */
package com.belvetro.common.transform.user;

import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class UserLocation
{
	public static final String field_name = "src_geo.country_name";
	public static UserWritable extract(LinkedMapWritable doc)
	{
		String[] fields = field_name.split("\\.");
		
		if (!doc.containsKey(new Text(fields[0])))
		{
			return null;
		}
		// src_geo must hold a MapWritable, or this cast throws ClassCastException.
		MapWritable raw_geo = (MapWritable) doc.get(new Text(fields[0]));
		if (!raw_geo.containsKey(new Text(fields[1])))
		{
			return null;
		}
		
		String location = raw_geo.get(new Text(fields[1])).toString();
		String domain_id = doc.get(new Text("domain_id")).toString();
		
		UserWritable user = new UserWritable();
		user.setDomain(domain_id);
		user.setGeo(location);
		
		return user;
	}
}
