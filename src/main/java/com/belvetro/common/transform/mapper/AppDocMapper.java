/*
 * Maps each Elasticsearch document to per-application pieces for the reduce step, and drops any
 * document without an app key. A gateway destroy-session log yields user-traffic and traffic
 * pieces keyed by app key, plus a type-traffic piece keyed by app type. An AIE log yields device,
 * geo and stored-file pieces keyed by app key. A document that is both kinds runs both blocks.
 * Every piece whose app key is missing from the configured "sauctioned" list gets
 * setSauctionedFlag before it is written.
 */
package com.belvetro.common.transform.mapper;

import com.belvetro.common.transform.app.AppDoc;
import com.belvetro.common.transform.app.AppWritable;
import com.belvetro.common.utils.LogSubType;

import java.io.IOException;
import java.util.Collection;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class AppDocMapper extends Mapper<Object, Object, Text, AppWritable> {

    Logger logger = Logger.getLogger(AppDocMapper.class);
    /**
     * Holds only the piece being handled; each extract call overwrites it before use, so nothing
     * in it carries over between records.
     */
    private AppWritable piece = null;

    @Override
    public void map(Object key, Object value, Context context) throws IOException, InterruptedException {
        LinkedMapWritable es_doc = (LinkedMapWritable)value;
        AppDoc doc = new AppDoc(es_doc);

        // The list is read again from the task configuration for every record.
        Configuration conf = context.getConfiguration();
        // The "sauctioned" list as the job stored it; an empty or missing list reads as empty.
        Collection<String> sauctions = conf.getStringCollection("sauctioned");

        String app_key_str = doc.getAppKey();
        if(app_key_str == null)
            return;
        Text app_key = new Text(app_key_str);
        if (doc.isGatewayDestroySessLog()) {
            piece = doc.extract(LogSubType.APP_USER_TRAFF);
            if (piece != null) {
                if (!sauctions.contains(app_key_str)) {
                    piece.setSauctionedFlag();
                }
                context.write(app_key, piece);
            }
            piece = doc.extract(LogSubType.APP_TRAFF);
            if (piece != null) {
                if (!sauctions.contains(app_key_str)) {
                    piece.setSauctionedFlag();
                }
                context.write(app_key, piece);
            }
            // Type-traffic pieces are keyed by app type, so they group apart from per-app pieces
            // in the reducer. If the document has no app type, the piece is dropped.
            Text app_type = doc.getAppType();
            piece = doc.extract(LogSubType.APPTYPE_TRAFF);
            if (piece != null && app_type != null) {
                if (!sauctions.contains(app_key_str)) {
                    piece.setSauctionedFlag();
                }
                context.write(app_type, piece);
            }
        }
        if (doc.isAIELog()) {
            piece = doc.extract(LogSubType.APP_DEVICE);
            if (piece != null) {
                if (!sauctions.contains(app_key_str)) {
                    piece.setSauctionedFlag();
                }
                context.write(app_key, piece);
            }
            piece = doc.extract(LogSubType.APP_GEO);
            if (piece != null) {
                if (!sauctions.contains(app_key_str)) {
                    piece.setSauctionedFlag();
                }
                context.write(app_key, piece);
            }
            piece = doc.extract(LogSubType.APP_FILE_STORED);
            if (piece != null) {
                if (!sauctions.contains(app_key_str)) {
                    piece.setSauctionedFlag();
                }
                context.write(app_key, piece);
            }
        }
    }
}
