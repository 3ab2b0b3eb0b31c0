/*
 * Copies "login_name" and "domain_id" from a document into a new DevWritable, returning null only
 * when the login name is absent.
 */
package com.belvetro.common.transform.device;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class DevLoginName {

	public final static String field_name = "login_name";
	
	public static DevWritable extract(LinkedMapWritable doc)
	{
		if (!doc.containsKey(new Text(field_name)))
			return null;
		
		String login_name = doc.get(new Text(field_name)).toString();
		String domain_id = doc.get(new Text("domain_id")).toString();
		
		DevWritable dev = new DevWritable();
		dev.setDomain(domain_id);
		dev.setLoginName(login_name);
		return dev;
	}
}
