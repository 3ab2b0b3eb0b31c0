/*
 * Reads "device_type" from the nested "ua" object and returns it with the domain in a DevWritable,
 * or null when either level is missing.
 */
package com.belvetro.common.transform.device;

import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class DevType {

	public final static String field_name = "ua.device_type";
	
	public static DevWritable extract(LinkedMapWritable doc)
	{
		// "ua.device_type" splits into the outer key "ua" and the inner key "device_type".
		String [] fields = field_name.split("\\.");
		
		if (!doc.containsKey(new Text(fields[0])))
			return null;
		
		MapWritable device_obj = (MapWritable) doc.get(new Text(fields[0]));
		if (!device_obj.containsKey(new Text(fields[1])))
			return null;

		String device = device_obj.get(new Text(fields[1])).toString();
		String domain_id = doc.get(new Text("domain_id")).toString();

		DevWritable dev = new DevWritable();
		dev.setDomain(domain_id);
		dev.setType(device);
		return dev;
	}
}
