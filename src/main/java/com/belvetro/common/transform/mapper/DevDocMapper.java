/*
 * Maps each Elasticsearch document to per-device pieces, all keyed by the device key, and drops
 * any document without one. Destroy-session logs yield geo, app-traffic and traffic pieces. AIE
 * logs yield type and file-used pieces, and upload-file logs yield a file-uploaded piece. The
 * three checks are independent, so one document can match several. Each piece whose device key is
 * absent from the configured "devices" list gets setNewFlag before it is written.
 */
package com.belvetro.common.transform.mapper;

import com.belvetro.common.transform.device.DevDoc;
import com.belvetro.common.transform.device.DevWritable;
import com.belvetro.common.utils.LogSubType;

import java.io.IOException;
import java.util.Collection;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class DevDocMapper extends Mapper<Object, Object, Text, DevWritable> {

    Logger logger = Logger.getLogger(DevDocMapper.class);
    /**
     * Scratch holder replaced by every extract call, so no value passes from one record to the
     * next.
     */
    private DevWritable piece = null;

    @Override
    public void map(Object key, Object value, Context context) throws IOException, InterruptedException {
        Configuration conf = context.getConfiguration();
        // The "devices" list as the job stored it; an empty or missing list reads as empty.
        Collection<String> devices = conf.getStringCollection("devices");
        // The cast assumes the input format delivers each document as a LinkedMapWritable; any
        // other value type fails with ClassCastException.
        LinkedMapWritable es_doc = (LinkedMapWritable)value;
        DevDoc doc = new DevDoc(es_doc);
        String dev_key_str = doc.getDeviceKey();
        if (dev_key_str == null)
            return;
        Text dev_key = new Text(dev_key_str);
        if (doc.isGatewayDestroySessLog()) {
            piece = doc.extract(LogSubType.DEV_GEO);
            if (piece != null) {
                // The same membership test repeats for every piece, so a device key outside the
                // list marks all of this record's pieces.
                if (!devices.contains(dev_key_str)) {
                    piece.setNewFlag();
                }
                context.write(dev_key, piece);
            }
            piece = doc.extract(LogSubType.DEV_APP_TRAFF);
            if (piece != null) {
                if (!devices.contains(dev_key_str)) {
                    piece.setNewFlag();
                }
                context.write(dev_key, piece);
            }

            piece = doc.extract(LogSubType.DEV_TRAFF);
            if (piece != null) {
                if (!devices.contains(dev_key_str)) {
                    piece.setNewFlag();
                }
                context.write(dev_key, piece);
            }
        }
        if (doc.isAIELog()) {
            piece = doc.extract(LogSubType.DEV_TYPE);
            if (piece != null) {
                if (!devices.contains(dev_key_str)) {
                    piece.setNewFlag();
                }
                context.write(dev_key, piece);
            }
            piece = doc.extract(LogSubType.DEV_FILE_USED);
            if (piece != null) {
                if (!devices.contains(dev_key_str)) {
                    piece.setNewFlag();
                }
                context.write(dev_key, piece);
            }
        }
        if (doc.isUploadFileLog()) {
            piece = doc.extract(LogSubType.DEV_FILE_UPLOADED);
            if (piece != null) {
                if (!devices.contains(dev_key_str)) {
                    piece.setNewFlag();
                }
                context.write(dev_key, piece);
            }
        }
    }
}
