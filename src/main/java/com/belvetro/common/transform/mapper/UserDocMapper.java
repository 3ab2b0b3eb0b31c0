/*
 * Maps each Elasticsearch document to user pieces keyed by the user key from UserDoc, and drops
 * documents without one. Destroy-session logs yield geo, app-traffic and traffic pieces. AIE logs
 * yield device and file-used pieces, and upload-file logs yield a file-uploaded piece; the checks
 * are independent. Unlike the app and device mappers, no flag is set from the configuration.
 */
package com.belvetro.common.transform.mapper;

import com.belvetro.common.transform.user.UserDoc;
import com.belvetro.common.transform.user.UserWritable;
import com.belvetro.common.utils.LogSubType;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class UserDocMapper extends Mapper<Object, Object, Text, UserWritable> {

    Logger logger = Logger.getLogger(UserDocMapper.class);
    /**
     * Scratch holder overwritten by every extract call; nothing in it is carried between records.
     */
    private UserWritable piece = null;

    @Override
    public void map(Object offset, Object value, Context context) throws IOException, InterruptedException {
        LinkedMapWritable es_doc = (LinkedMapWritable)value;
        UserDoc doc = new UserDoc(es_doc);
        Text user_key = doc.getUserKey();
        if(user_key == null)
            return;
        if (doc.isGatewayNewSessLog()) {
            // 新建会话日志, 暂不处理
        }
        if (doc.isGatewayDestroySessLog()) {
            piece = doc.extract(LogSubType.USER_GEO);
            if (piece != null) {
                // Each non-null piece is written at once, so the reducer for this user receives
                // one value for each piece type the document produced.
                context.write(user_key, piece);
            }
            piece = doc.extract(LogSubType.USER_APP_TRAFF);
            if (piece != null) {
                context.write(user_key, piece);
            }
            piece = doc.extract(LogSubType.USER_TRAFF);
            if (piece != null) {
                context.write(user_key, piece);
            }
        }
        if (doc.isAIELog()) {
            piece = doc.extract(LogSubType.USER_DEVICE);
            if (piece != null) {
                context.write(user_key, piece);
            }
            piece = doc.extract(LogSubType.USER_FILE_USED);
            if (piece != null) {
                context.write(user_key, piece);
            }
        }

        if (doc.isUploadFileLog()) {
            piece = doc.extract(LogSubType.USER_FILE_UPLOADED);
            if (piece != null) {
                context.write(user_key, piece);
            }
        }

    }
}
