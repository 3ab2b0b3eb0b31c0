/*
 * Sums the sizes of the file objects listed under objs and records the total against the app name
 * for the document's domain. It returns null when objs or an app name is absent, or when the total
 * is not positive.
 */
package com.belvetro.common.transform.user;

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class UserFileUploaded
{
	public static final String field_size = "objs.size";
	public static UserWritable extract(LinkedMapWritable doc)
	{
		String[] fields = field_size.split("\\.");

		if (!doc.containsKey(new Text(fields[0])))
		{
			return null;
		}
		// appname wins when present; otherwise req_proto and req_dpt, both required here, are
		// joined with an underscore.
		String appname = null;
		if (doc.containsKey(new Text("appname")))
		{
			appname = doc.get(new Text("appname")).toString();
		}
		//cgw log with unknown appname, just use proto + dpt as appname
		else if (doc.containsKey(new Text("req_proto")) && doc.containsKey(new Text("req_dpt")))
		{
			appname = doc.get(new Text("req_proto")).toString() + "_" + doc.get(new Text("req_dpt")).toString();

		}
		if (appname == null)
		{
			return null;
		}
		// objs must be an ArrayWritable of MapWritable entries; null entries and objects without
		// size are skipped, e.g. sizes 100 and 250 give 350.
		ArrayWritable file_objs = (ArrayWritable) doc.get(new Text(fields[0]));
		long size_uploaded = 0;
		for (Writable obj : file_objs.get())
		{
			if (obj == null)
			{
				continue;
			}
			MapWritable file_obj = (MapWritable) obj;
			if (file_obj.containsKey(new Text(fields[1])))
			{
				// Each size is parsed as a decimal long; a non-numeric size throws
				// NumberFormatException.
				size_uploaded += Long.valueOf(file_obj.get(new Text(fields[1])).toString());
			}
		}
		// A total of zero, from an empty array or from entries without a size, produces no record.
		// domain_id is read only in this branch and must be present.
		if (size_uploaded > 0)
		{
			String domain_id = doc.get(new Text("domain_id")).toString();

			UserWritable user = new UserWritable();
			user.setDomain(domain_id);
			user.setUploadedSize(appname, size_uploaded);
			return user;
		}

		return null;

	}
	
}
