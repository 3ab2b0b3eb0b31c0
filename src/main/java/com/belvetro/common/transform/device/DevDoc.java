/*
 * Wraps one search-index document for device processing. getDeviceKey picks the identity that
 * results are grouped under, and extract sends a log sub-type to the matching static extractor,
 * which reads the inherited doc field.
 */
package com.belvetro.common.transform.device;

import com.belvetro.common.utils.Doc;
import com.belvetro.common.utils.LogSubType;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class DevDoc extends Doc {
	public static final String field_dev = "pdevice_id";
	public static final String miss_smac = "ff:ff:ff:ff:ff:ff";
	public static final String field_smac = "req_smac";
	
	public DevDoc(LinkedMapWritable es_doc) {
		super(es_doc);
	}

	/**
	 * Prefers "pdevice_id", then "req_smac", and otherwise falls back to the constant
	 * ff:ff:ff:ff:ff:ff, so every document gets a key.
	 */
	public String getDeviceKey()
	{
		if (doc.containsKey(new Text(field_dev)))
			return doc.get(new Text(field_dev)).toString();
		
		if (doc.containsKey(new Text(field_smac)))
			return doc.get(new Text(field_smac)).toString();
		
		return miss_smac;
	}
	
	@Override
	public DevWritable extract(LogSubType type) {
		// Any sub-type not listed returns null, and DevLoginName is not reached through this
		// method.
		if (type == LogSubType.DEV_GEO)
			return DevLocation.extract(doc);
		else if (type == LogSubType.DEV_APP_TRAFF)
			return DevAppTraffic.extract(doc);
		else if (type == LogSubType.DEV_TYPE)
			return DevType.extract(doc);
		else if (type == LogSubType.DEV_FILE_UPLOADED)
			return DevFileUploaded.extract(doc);
		else if (type == LogSubType.DEV_FILE_USED)
			return DevFileUsed.extract(doc);
		else if (type == LogSubType.DEV_TRAFF)
			return DevTraffic.extract(doc);
		else
			return null;
	}
}
