/*
 * Builds an AppWritable with request and response byte counts tied to the document's puser_id.
 * Documents with no puser_id are counted under a fixed user string, so only missing byte fields
 * cause null.
 */
package com.belvetro.common.transform.app;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class AppUserTraffic {
  public static final String field_req = "req_bytes";
  public static final String field_rsp = "rsp_bytes";

  public static AppWritable extract(LinkedMapWritable doc) {
    String user = null;
    // When puser_id is absent, the fixed string below is used, so these documents still count
    // toward traffic totals.
    if (doc.containsKey(new Text("puser_id"))) {
      user = doc.get(new Text("puser_id")).toString();
    } else {
      user = "ffffffffffff";
    }

    if (user == null) return null;

    if (!doc.containsKey(new Text(field_req))) return null;
    if (!doc.containsKey(new Text(field_rsp))) return null;

    // Both byte fields must hold integer text; for example "1200" and "5400" are recorded as 1200
    // request bytes and 5400 response bytes for the user.
    Long req = Long.parseLong(doc.get(new Text(field_req)).toString());
    Long rsp = Long.parseLong(doc.get(new Text(field_rsp)).toString());

    String domain_id = doc.get(new Text("domain_id")).toString();

    AppWritable app = new AppWritable();
    app.setDomain(domain_id);
    app.setUserTraffic(user, req, rsp);
    return  app;
  }
}
