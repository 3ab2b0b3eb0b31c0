/*
 * Turns one search-index document into a DevWritable holding request and response byte counts for
 * an application key and the document's domain. The key is "appname" if present, otherwise
 * "req_proto" and "req_dpt" joined by an underscore; a document with no key or missing either byte
 * field yields null.
 */
package com.belvetro.common.transform.device;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class DevAppTraffic {

	public final static String field_req = "req_bytes";
	public final static String field_rsp = "rsp_bytes";
	
	public static DevWritable extract(LinkedMapWritable doc)
	{
		String appname = null;
		if (doc.containsKey(new Text("appname")))
			appname = doc.get(new Text("appname")).toString();
		else if (doc.containsKey(new Text("req_proto")) && doc.containsKey(new Text("req_proto")))
			if (doc.get(new Text("req_proto")) == null)
			{
				// A key present with a null value is printed to standard output and the document
				// is skipped.
				System.out.println("DevAppTraffic: " + doc.toString());
				return null;
			}
			else if (doc.get(new Text("req_dpt")) == null)
			{
				System.out.println("DevAppTraffic: " + doc.toString());
				return null;
			}
			else
				appname = doc.get(new Text("req_proto")).toString() + "_" + doc.get(new Text("req_dpt")).toString();
		
		if (appname == null)
			return null;
		
		if (!doc.containsKey(new Text(field_req))) return null;
		if (!doc.containsKey(new Text(field_rsp))) return null;
		
		// Counts are parsed from their text form, so non-numeric text throws NumberFormatException
		// instead of returning null.
		Long req = Long.parseLong(doc.get(new Text(field_req)).toString());
		Long rsp = Long.parseLong(doc.get(new Text(field_rsp)).toString());
		
		String domain_id = doc.get(new Text("domain_id")).toString();
		
		DevWritable dev = new DevWritable();
		dev.setDomain(domain_id);
		dev.setAppTraffic(appname, req, rsp);
		return dev;
	}
}
