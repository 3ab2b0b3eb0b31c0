/*
 * Builds a UserWritable holding one app's request and response byte counts for a domain from a
 * single log document. It returns null when the app name or either byte field cannot be found.
 */
package com.belvetro.common.transform.user;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class UserAppTraffic
{
	public static final String field_req = "req_bytes";
	public static final String field_rsp = "rsp_bytes";
	
	public static UserWritable extract(LinkedMapWritable doc)
	{
		// The app name comes from appname when present, otherwise from req_proto and req_dpt
		// joined by an underscore, e.g. tcp and 443 give tcp_443. A null protocol or port value
		// prints the document and yields null.
		String appname = null;
		if (doc.containsKey(new Text("appname")))
		{
			appname = doc.get(new Text("appname")).toString();
		}
		//cgw log with unknown appname, just use proto + dpt as appname
		else if (doc.containsKey(new Text("req_proto")) && doc.containsKey(new Text("req_proto")))
		{
			if (doc.get(new Text("req_proto")) == null)
			{
				System.out.println("UserAppTraffic: " + doc.toString());
				return null;
			}
			
			if (doc.get(new Text("req_dpt")) == null)
			{
				System.out.println("UserAppTraffic: " + doc.toString());
				return null;
			}
			
			appname = doc.get(new Text("req_proto")).toString() + "_" + doc.get(new Text("req_dpt")).toString();
		}
		if (appname == null)
		{
			return null;
		}
		//app traffic extraction
		if (!doc.containsKey(new Text(field_req)))
		{
			return null;
		}
		
		if (!doc.containsKey(new Text(field_rsp)))
		{
			return null;
		}
		
		// Both byte fields must parse as decimal longs or Long.parseLong throws. domain_id must be
		// present, or toString on the missing value throws.
		Long req = Long.parseLong(doc.get(new Text(field_req)).toString());
		Long rsp = Long.parseLong(doc.get(new Text(field_rsp)).toString());
		String domain_id = doc.get(new Text("domain_id")).toString();
		
		UserWritable user =  new UserWritable();
		user.setDomain(domain_id);
		user.setAppTraffic(appname, req, rsp);
		
		return user;
	}
}
