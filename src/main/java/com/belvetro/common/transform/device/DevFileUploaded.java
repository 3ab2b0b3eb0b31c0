/*
 * Sums the "size" values across a document's "objs" array and, when the total is positive, returns
 * a DevWritable with that uploaded size under the application key and domain. The key is
 * "appname", or "req_proto" and "req_dpt" joined by an underscore.
 */
package com.belvetro.common.transform.device;

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class DevFileUploaded {

	public final static String field_size = "objs.size";
	
	public static DevWritable extract(LinkedMapWritable doc)
	{
		// "objs.size" splits into the array field and the per-entry field.
		String [] fields = field_size.split("\\.");
		
		if (!doc.containsKey(new Text(fields[0])))
			return null;

		String appname = null;
		if (doc.containsKey(new Text("appname")))
			appname = doc.get(new Text("appname")).toString();
		else if (doc.containsKey(new Text("req_proto")) && doc.containsKey(new Text("req_dpt")))
			appname = doc.get(new Text("req_proto")).toString() + "_" + doc.get(new Text("req_dpt")).toString();
		
		if (appname == null)
			return null;
		
		ArrayWritable file_objs = (ArrayWritable)doc.get(new Text(fields[0]));
		long size_uploaded = 0;
		// Null entries and entries without "size" are skipped; sizes 100 and 250 plus one entry
		// without size total 350.
		for (Writable obj : file_objs.get())
		{
			if (obj == null)
				continue;
			MapWritable file_obj = (MapWritable) obj;
			if (file_obj.containsKey(new Text(fields[1])))
				size_uploaded += Long.valueOf(file_obj.get(new Text(fields[1])).toString());
		}
		
		// A zero total, including from an empty array, yields null instead of a record.
		if (size_uploaded > 0)
		{
			String domain_id = doc.get(new Text("domain_id")).toString();
			
			DevWritable dev = new DevWritable();
			dev.setDomain(domain_id);
			dev.setUploadedSize(appname, size_uploaded);
			return dev;
		}else
			return null;
	}
}
