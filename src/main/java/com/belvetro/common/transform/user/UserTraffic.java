/*
 * Builds a UserWritable carrying a domain's request and response byte counts from one log
 * document, returning null when either byte field is missing.
 */
package com.belvetro.common.transform.user;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class UserTraffic
{
	public static final String  field_req = "req_bytes";
	public static final String  field_rsp = "rsp_bytes";
	
	public static UserWritable extract(LinkedMapWritable doc)
	{
		if (!doc.containsKey(new Text(field_req)))
		{
			return null;
		}
		
		if (!doc.containsKey(new Text(field_rsp)))
		{
			return null;
		}
		// Both counts must be decimal longs and domain_id must be present, otherwise parsing or
		// toString throws.
		Long req = Long.parseLong(doc.get(new Text(field_req)).toString());
		Long rsp = Long.parseLong(doc.get(new Text(field_rsp)).toString());
		String domain_id= doc.get(new Text("domain_id")).toString();
		
		UserWritable user = new UserWritable();
		user.setDomain(domain_id);
		user.setTraffic(req, rsp);
		
		return user;
	}
}
