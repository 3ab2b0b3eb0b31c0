/*
 * Wraps one Elasticsearch-Hadoop record (a LinkedMapWritable) and classifies it by its "type" and
 * "activity" entries, comparing each case-insensitively. The three predicates for gateway
 * new-session, gateway destroy and AIE records read those entries directly. The upload check also
 * tolerates a missing or non-Text activity. extract is a hook that subclasses override to turn the
 * record into a typed result.
 */
package com.belvetro.common.utils;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class Doc {
    static public final String field_user = "pdevice_id";
    static public final String field_app = "appname";

    /**
     * Shared with subclasses so their extract overrides can read the same record.
     */
    protected LinkedMapWritable doc = null;

    public  Doc(LinkedMapWritable es_doc) {
        doc = es_doc;
    }

    public boolean isGatewayNewSessLog() {
        if (doc.get(new Text("type")).toString().equalsIgnoreCase("gw")) {
            if (doc.get(new Text("activity")).toString().equalsIgnoreCase("NEW")) {
                return true;
            }
        }
        return false;
    }

    public boolean isGatewayDestroySessLog() {
        if (doc.get(new Text("type")).toString().equalsIgnoreCase("gw")) {
            if (doc.get(new Text("activity")).toString().equalsIgnoreCase("DESTROY")) {
                return true;
            }
        }
        return false;
    }

    public boolean isAIELog() {
        if (doc.get(new Text("type")).toString().equalsIgnoreCase("aie")) {
            return true;
        }
        return false;
    }

    /**
     * Returns false, not an exception, when activity is absent or not a Text: the cast failure is
     * caught, and the null value is checked.
     */
    public boolean isUploadFileLog() {
        if (doc.get(new Text("type")).toString().equalsIgnoreCase("aie")) {
            Text activity = null;
            try {
                activity = (Text)doc.get(new Text("activity"));
            } catch (Exception ex) {
                return false;
            }
            if (activity == null) {
                return false;
            }

            if (activity.toString().equalsIgnoreCase("upload")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each subclass returns its own record type for the sub type; unknown sub types yield null.
     */
    public Object extract(LogSubType type) {
        return null;
    }

}
