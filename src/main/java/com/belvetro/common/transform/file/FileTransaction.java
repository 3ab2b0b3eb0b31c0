package com.belvetro.common.transform.file;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class FileTransaction {

	/**
	 * field_objs: Basic structure, to extract file name
	 * field_fname: used with field_objs, to extract file name
	 * field_activity: file activity
	 * field_dgeo: to extract the destination country code
	 */
	public final static String field_objs = "objs";
	public final static String field_fname = "name";
	public final static String field_activity = "activity";
	public final static String field_dgeo = "dst_geo.country_code3";
	

	/**
	 * Extract from file_transaction
	 * return Map: <filename, FileWritable>
	 */
	public static Map<Text, FileWritable> extract(LinkedMapWritable doc)
	{
		Logger logger = Logger.getLogger(FileTransaction.class); 
		// "dst_geo.country_code3" splits into the outer map key and the nested country-code key.
		String [] field_dgeos = field_dgeo.split("\\.");
		
		Boolean b_ignored = true;
		
		Map<Text, FileWritable> files = new HashMap<Text, FileWritable>();
		
		// "objs", "appname", "activity", a destination country code and "pdevice_id" are all
		// required. Missing any of them returns null before any file is built.
		if (!doc.containsKey(new Text(field_objs)))
			return null;

		if (!doc.containsKey(new Text("appname")))
			return null;
		String app = doc.get(new Text("appname")).toString();
		
		if (!doc.containsKey(new Text(field_activity)))
			return null;
		String activity = doc.get(new Text(field_activity)).toString();
		
		if (!doc.containsKey(new Text(field_dgeos[0])))
			return null;
		MapWritable dst_geo = (MapWritable) doc.get(new Text(field_dgeos[0]));
		if (!dst_geo.containsKey(new Text(field_dgeos[1])))
			return null;
		String dst_countrycode = dst_geo.get(new Text(field_dgeos[1])).toString();
		
		if (!doc.containsKey(new Text("pdevice_id")))
			return null;
		String device_id = doc.get(new Text("pdevice_id")).toString();
		
		String domain_id = doc.get(new Text("domain_id")).toString();
		
		// Multi-value for objs
		ArrayWritable file_objs = (ArrayWritable)doc.get(new Text(field_objs));
		for (Writable obj : file_objs.get())
		{
			// A null entry is logged together with the whole document and then skipped. The
			// remaining entries are still processed.
			if (obj == null)
			{
				logger.error("FileTransaction: " + doc.toString());
				continue;
			}
			
			MapWritable file_obj = (MapWritable) obj;
			if (file_obj.containsKey(new Text(field_fname)))
			{
				String file_name = file_obj.get(new Text(field_fname)).toString();
				// The type comes from "file_suffix" as in FileUserInvolved, "unknown" without it.
				String file_type = "unknown";
				if (file_obj.containsKey(new Text(FileUserInvolved.field_ftype)))
					file_type = file_obj.get(new Text(FileUserInvolved.field_ftype)).toString();
				FileWritable file = new FileWritable();
				file.setDomain(domain_id);
				file.setName(file_name);
				file.setType(file_type);
				file.setTransactionInfo(activity, app, dst_countrycode, device_id);
				
				// Files are keyed by file name, so a repeated name keeps only the last entry. All
				// entries share the document's activity, app, country and device.
				files.put(new Text(file_name), file);
				b_ignored = false;
			}
		}
		
		// Returns null rather than an empty map when no entry had a "name".
		if (b_ignored)
			return null;
		
		return files;
	}
}
