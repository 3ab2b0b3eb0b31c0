/*
 * Wraps a document for file processing and sends a log sub-type to FileUserInvolved or
 * FileTransaction, each returning file records keyed by file name.
 */
package com.belvetro.common.transform.file;

import com.belvetro.common.utils.Doc;
import com.belvetro.common.utils.LogSubType;

import java.util.Map;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class FileDoc extends Doc {

	public static final String field_objs = "objs";
	
	public FileDoc(LinkedMapWritable es_doc) {
		super(es_doc);
	}

	/**
	 * Extract Files information
	 * @param type
	 * @return Map of <k:filename, v:FileWritable>
	 */
	public Map<Text, FileWritable> extract(LogSubType type) {
		if (type == LogSubType.FILE_USER_INVOLVED)
			return FileUserInvolved.extract(doc);
		else if (type == LogSubType.FILE_TRANSACTION)
			return FileTransaction.extract(doc);
		
		// Any other sub-type gives null, as does an extractor that finds no usable file.
		return null;

	}

}
