/*
 * Turns each AIE log document into Text-keyed FileWritable pieces for the FileAggregateJob
 * reducers; other documents emit nothing.
 */
package com.belvetro.common.transform.mapper;

import com.belvetro.common.transform.file.FileDoc;
import com.belvetro.common.transform.file.FileWritable;
import com.belvetro.common.utils.LogSubType;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class FileDocMapper extends Mapper<Object, Object, Text, FileWritable> {

	Logger logger = Logger.getLogger(FileDocMapper.class);
	private Map<Text, FileWritable> pieces = null;

	@Override
	public void map(Object key, Object value, Context context) throws IOException, InterruptedException {

		LinkedMapWritable es_doc = (LinkedMapWritable)value;

		FileDoc doc = new FileDoc(es_doc);

		if(doc.isAIELog()){
			// extract returns a map from key to piece, which may be null. Each entry becomes one
			// map output, so one document can feed several reduce keys. User-involved entries are
			// written before transaction entries.
			pieces = doc.extract(LogSubType.FILE_USER_INVOLVED);
			if(pieces != null)
				for (Map.Entry<Text, FileWritable> entry : pieces.entrySet()) {
					context.write(entry.getKey(), entry.getValue());
				}
			pieces = doc.extract(LogSubType.FILE_TRANSACTION);
			if(pieces != null)
				for (Map.Entry<Text, FileWritable> entry : pieces.entrySet()) {
					context.write(entry.getKey(), entry.getValue());
				}
		}
	}
}
