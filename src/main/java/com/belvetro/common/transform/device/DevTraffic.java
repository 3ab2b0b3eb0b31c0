/*
 * Builds a DevWritable with a document's request and response byte counts for its domain, without
 * any application key; it returns null when "req_bytes" or "rsp_bytes" is absent.
 */
package com.belvetro.common.transform.device;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class DevTraffic {

	public final static String field_req = "req_bytes";
	public final static String field_rsp = "rsp_bytes";
	
	public static DevWritable extract(LinkedMapWritable doc)
	{
		if (!doc.containsKey(new Text(field_req))) return null;
		if (!doc.containsKey(new Text(field_rsp))) return null;
		
		// Text "1024" parses to 1024; non-numeric text throws NumberFormatException.
		Long req = Long.parseLong(doc.get(new Text(field_req)).toString());
		Long rsp = Long.parseLong(doc.get(new Text(field_rsp)).toString());
		
		String domain_id = doc.get(new Text("domain_id")).toString();
		
		DevWritable dev = new DevWritable();
		dev.setDomain(domain_id);
		dev.setTraffic(req, rsp);
		return dev;
	}
}
