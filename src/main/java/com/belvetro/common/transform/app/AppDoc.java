/*
 * Wraps one Elasticsearch document, held in the inherited doc field, and derives from it an app
 * key, an app type taken from the destination port, and an AppWritable built by the extractor
 * chosen by LogSubType.
 */
package com.belvetro.common.transform.app;

import com.belvetro.common.utils.Doc;
import com.belvetro.common.utils.LogSubType;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class AppDoc extends Doc {
  public AppDoc(final LinkedMapWritable es_doc) {
    super(es_doc);
  }

  public static final String field_app            = "appname";
  public static final String field_proto          = "req_proto";
  public static final String field_dpt            = "req_dpt";
  public static final String type_http            = "type.http";
  public static final String type_https           = "type.https";
  public static final String type_other           = "type.other";

  /**
   * The key prefers appname; otherwise it joins the req_proto and req_dpt values with an
   * underscore, so protocol p on port 8080 gives "p_8080"; with neither form available it returns
   * null.
   */
  public String getAppKey() {
    if (doc.containsKey(new Text(field_app))) {
      return doc.get(new Text(field_app)).toString();
    } else if (doc.containsKey(new Text(field_proto)) && doc.containsKey(new Text(field_dpt))) {
      String app = doc.get(new Text(field_proto)).toString() + "_" + doc.get(new Text(field_dpt)).toString();
      return app;
    } else
      return null;
  }

  /**
   * Both req_proto and req_dpt must be present, though only the port decides: "443" gives
   * type.https, "80" gives type.http, and any other value gives type.other. The comparison is
   * exact on strings, so "0443" counts as other.
   */
  public Text getAppType() {
    if (doc.containsKey(new Text(field_proto)) && doc.containsKey(new Text(field_dpt))) {
      String req_dpt = doc.get(new Text(field_dpt)).toString();
      
      if (req_dpt.equals("443"))
        return new Text(type_https);
      else if (req_dpt.equals("80"))
        return new Text(type_http);
      else
        return new Text(type_other);
    } else
      return null;
  }

  /**
   * Each subtype goes to its own static extractor, which may itself return null when its fields
   * are missing; a subtype not listed here also yields null.
   */
  public AppWritable extract(final LogSubType type) {
    if (type == LogSubType.APP_GEO)
      return AppLocation.extract(doc);
    else if (type == LogSubType.APP_DEVICE)
      return AppDevice.extract(doc);
    else if (type == LogSubType.APP_USER_TRAFF)
      return AppUserTraffic.extract(doc);
    else if (type == LogSubType.APP_TRAFF)
      return AppTraffic.extract(doc);
    else if (type == LogSubType.APPTYPE_TRAFF)
      return AppTypeTraffic.extract(doc);
    else if (type == LogSubType.APP_FILE_STORED)
      return AppFiles.extract(doc);
    else
      return null;
  }
}
