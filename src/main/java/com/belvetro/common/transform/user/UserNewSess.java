/*
 * Copies a document's @timestamp text into a new UserWritable as its new-session value, with no
 * domain set.
 */
package com.belvetro.common.transform.user;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class UserNewSess
{
	public static final String field_name = "@timestamp";
	public static UserWritable extract(LinkedMapWritable doc)
	{
		// There is no presence check, so a missing @timestamp makes toString throw.
		String new_sess = doc.get(new Text(field_name)).toString();
		
		UserWritable user = new UserWritable();
		user.setNewSess(new_sess);
		
		return user;
	}
}
