/*
 * Wraps a log document to supply the reducer key for its user and to route extraction to the
 * extractor matching a log subtype. Each extractor returns a UserWritable or null.
 */
package com.belvetro.common.transform.user;

import com.belvetro.common.utils.Doc;
import com.belvetro.common.utils.LogSubType;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class UserDoc extends Doc
{
	public static final String field_user = "puser_id";
	public static final String miss_smac = "ffffffffffff";
	
	public UserDoc(LinkedMapWritable es_doc)
	{
		super(es_doc);
	}
	
	/**
	 * Returns the puser_id value as text, or the fixed placeholder when the field is absent, so
	 * documents without a user all group under one shared key.
	 */
	public Text getUserKey()
	{
		if (this.doc.containsKey(new Text(field_user)))
		{
			return new Text(this.doc.get(new Text(field_user)).toString());
		}
		else
		{
			return new Text(miss_smac);
		}
	}

	/**
	 * Any subtype not listed here, including null, returns null, and each branch may itself return
	 * null when its fields are missing.
	 */
	public UserWritable extract(LogSubType type)
	{
		if (type == LogSubType.USER_NEW_SESS)
		{
			return UserNewSess.extract(this.doc);
		}
		else if (type == LogSubType.USER_GEO)
		{
			return UserLocation.extract(this.doc);
		}
		else if (type == LogSubType.USER_APP_TRAFF)
		{
			return UserAppTraffic.extract(this.doc);
		}
		else if (type == LogSubType.USER_DEVICE)
		{
			return UserDevice.extract(this.doc);
		}
		else if (type == LogSubType.USER_FILE_UPLOADED)
		{
			return UserFileUploaded.extract(this.doc);
		}
		else if (type == LogSubType.USER_FILE_USED)
		{
			return UserFileUsed.extract(this.doc);
		}
		else if (type == LogSubType.USER_TRAFF)
		{
			return UserTraffic.extract(this.doc);
		}

		return null;
	}
}
