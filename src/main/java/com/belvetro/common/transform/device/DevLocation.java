/*
 * Reads "country_name" from the nested "src_geo" object and returns it with the domain in a
 * DevWritable, or null when either level is missing.
 */
package com.belvetro.common.transform.device;

import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class DevLocation {
	
	public final static String field_name = "src_geo.country_name";
	
	public static DevWritable extract(LinkedMapWritable doc)
	{
		String [] fields = field_name.split("\\.");
		
		if (!doc.containsKey(new Text(fields[0])))
			return null;
		
		// The cast expects "src_geo" to hold a map; any other type throws ClassCastException.
		MapWritable raw_geo = (MapWritable) doc.get(new Text(fields[0]));
		if (!raw_geo.containsKey(new Text(fields[1])))
			return null;

		String location = raw_geo.get(new Text(fields[1])).toString();
		String domain_id = doc.get(new Text("domain_id")).toString();

		DevWritable dev = new DevWritable();
		dev.setDomain(domain_id);
		dev.setGeo(location);
		return dev;
	}
}
