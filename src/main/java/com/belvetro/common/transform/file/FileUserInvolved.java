/*
 * Builds one FileWritable per named entry in a document's "objs" array and tags each with the
 * domain, the file name, a type and a user id. Results are keyed by file name, so a later entry
 * with the same name replaces an earlier one. The map comes back only if at least one entry had a
 * name; otherwise, or without "objs", the result is null.
 */
package com.belvetro.common.transform.file;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class FileUserInvolved {

	/**
	 * field_objs: Basic structure, to extract file name
	 * field_fname: used with field_objs, to extract file name
	 * field_ftype: used with field_objs, to extract file type
	 */
	public final static String field_objs = "objs";
	public final static String field_fname = "name";
	public final static String field_ftype = "file_suffix";
	
	public static Map<Text, FileWritable> extract(LinkedMapWritable doc)
	{
		Logger logger = Logger.getLogger(FileUserInvolved.class);
		Boolean b_ignored = true;
		
		Map<Text, FileWritable> files = new HashMap<Text, FileWritable>();
		
		if (!doc.containsKey(new Text(field_objs)))
			return null;
		
		// Confirm user existence
		String user = null;
		// A document without "puser_id" is credited to the placeholder user "ffffffffffff" rather
		// than skipped.
		if (doc.containsKey(new Text("puser_id")))
			user = doc.get(new Text("puser_id")).toString();
		else
			user = "ffffffffffff";
		if (user == null)
			return null;
		
		String domain_id = doc.get(new Text("domain_id")).toString();
		
		// Multi-value for objs
		ArrayWritable file_objs = (ArrayWritable)doc.get(new Text(field_objs));
		for (Writable obj : file_objs.get())
		{
			if (obj == null)
			{
				// A null array entry is logged together with the whole document and skipped.
				logger.error("FileUserInvolved: " + doc.toString());
				continue;
			}
			
			MapWritable file_obj = (MapWritable) obj;
			if (file_obj.containsKey(new Text(field_fname)))
			{
				String file_name = file_obj.get(new Text(field_fname)).toString();
				
				// An entry without "file_suffix" gets type "unknown": {name "a.pdf", file_suffix
				// "pdf"} gives "pdf", and {name "b"} gives "unknown".
				String file_type = "unknown";
				if (file_obj.containsKey(new Text(field_ftype)))
					file_type = file_obj.get(new Text(field_ftype)).toString();
				
				FileWritable file = new FileWritable();
				file.setDomain(domain_id);
				file.setName(file_name);
				file.setType(file_type);
				file.setUserInvolved(user);
				
				// Two entries both named "x.doc" leave one map entry, which holds the second
				// record.
				files.put(new Text(file_name), file);
				b_ignored = false;
			}
		}
		
		if (b_ignored)
			return null;
				
		return files;
	}
}
