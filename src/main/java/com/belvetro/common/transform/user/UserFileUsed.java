/*
 * Records each file name listed under objs, paired with the document's app name, for the
 * document's domain. It returns null when objs or appname is absent or when no entry carries a
 * name.
 */
package com.belvetro.common.transform.user;

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class UserFileUsed
{
	public static final String fields_finfo = "objs.name";
	
	public static UserWritable extract(LinkedMapWritable doc)
	{
		String[] fields = fields_finfo.split("\\.");
		// Stays true until at least one named file is recorded, so an objs array holding only null
		// entries or nameless objects yields null.
		Boolean b_ignored = true;

		if (!doc.containsKey(new Text(fields[0])))
		{
			return null;
		}
		//app name should be contained in the log
		if (!doc.containsKey(new Text("appname")))
		{
			return null;
		}

		String appname = null;
		if (doc.containsKey(new Text("appname")))
		{
			appname = doc.get(new Text("appname")).toString();
		}
		//cgw log with unknown appname, just use proto + dpt as appname
		else if (doc.containsKey(new Text("req_proto")) && doc.containsKey(new Text("req_proto")))
		{
			appname = doc.get(new Text("req_proto")).toString() + "_" + doc.get(new Text("req_dpt")).toString();

		}
		if (appname == null)
		{
			return null;
		}
		// domain_id must be present; a missing value makes toString throw.
		String domain_id = doc.get(new Text("domain_id")).toString();

		UserWritable user = new UserWritable();
		user.setDomain(domain_id);

		// objs must be an ArrayWritable whose non-null entries are MapWritable, or the casts
		// throw.
		ArrayWritable file_objs = (ArrayWritable) doc.get(new Text(fields[0]));

		for (Writable obj : file_objs.get())
		{
			if (obj != null)
			{
				MapWritable file_obj = (MapWritable) obj;
				if (file_obj.containsKey(new Text(fields[1])))
				{
					String file_name = file_obj.get(new Text(fields[1])).toString();
					// Every named entry is passed to setFileUsed with the same app name, e.g.
					// objects named a and b give two calls.
					user.setFileUsed(file_name, appname);
					b_ignored = false;
				}
			}
		}
		if (b_ignored)
		{
			return null;
		}

		return user;
	}
}
