/*
 * Records every file name found in a document's "objs" array against its application in one
 * DevWritable for the domain. It returns null without "objs", without "appname", or when no entry
 * has a "name".
 */
package com.belvetro.common.transform.device;

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class DevFileUsed {

	public final static String fields_finfo = "objs.name";
	
	public static DevWritable extract(LinkedMapWritable doc)
	{
		// "objs.name" splits into the array field and the per-entry name field.
		String [] fields = fields_finfo.split("\\.");
		
		Boolean b_ignored = true;
		
		if (!doc.containsKey(new Text(fields[0])))
			return null;
		
		if (!doc.containsKey(new Text("appname")))
			return null;

		String appname = null;
		if (doc.containsKey(new Text("appname")))
			appname = doc.get(new Text("appname")).toString();
		else if (doc.containsKey(new Text("req_proto")) && doc.containsKey(new Text("req_proto")))
			appname = doc.get(new Text("req_proto")).toString() + "_" + doc.get(new Text("req_dpt")).toString();
		
		if (appname == null)
			return null;
		
		String domain_id = doc.get(new Text("domain_id")).toString();
		
		DevWritable dev = new DevWritable();
		dev.setDomain(domain_id);
		
		ArrayWritable file_objs = (ArrayWritable)doc.get(new Text(fields[0]));
		// Each named entry adds one setFileUsed call on the same record, so three named files give
		// one record with three calls; null entries are skipped.
		for (Writable obj : file_objs.get())
		{
			if (obj == null)
				continue;
			MapWritable file_obj = (MapWritable) obj;
			if (file_obj.containsKey(new Text(fields[1])))
			{
				String file_name = file_obj.get(new Text(fields[1])).toString();
				dev.setFileUsed(file_name, appname);
				// Marks that at least one file was recorded; if the flag stays true the method
				// returns null rather than a record with no files.
				b_ignored = false;
			}
		}
		
		if (b_ignored)
			return null;
		
		return dev;
	}
}
