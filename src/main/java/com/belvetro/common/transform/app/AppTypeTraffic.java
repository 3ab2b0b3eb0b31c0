/*
 * Builds a traffic AppWritable from the request and response byte counts, keyed by a port
 * category, in the same way AppTraffic does. It returns null if req_bytes, rsp_bytes or req_dpt is
 * absent.
 */
package com.belvetro.common.transform.app;

import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class AppTypeTraffic {
  public static final String field_req = "req_bytes";
  public static final String field_rsp = "rsp_bytes";
  public static final String field_dpt = "req_dpt";

  public static AppWritable extract(LinkedMapWritable doc) {
    if (!doc.containsKey(new Text(field_req))) return null;
    if (!doc.containsKey(new Text(field_rsp))) return null;

    if (!doc.containsKey(new Text(field_dpt))) return null;

    // The port string decides the category: "443" is https, "80" is http, and every other value,
    // including a padded "0443", is other.
    String req_dpt = doc.get(new Text(field_dpt)).toString();
    String app_type;
    
    if (req_dpt.equals("443"))
      app_type = "https";
    else if (req_dpt.equals("80"))
      app_type = "http";
    else
      app_type = "other";

    // Non-numeric byte values make parseLong throw rather than returning null.
    Long req = Long.parseLong(doc.get(new Text(field_req)).toString());
    Long rsp = Long.parseLong(doc.get(new Text(field_rsp)).toString());

    String domain_id = doc.get(new Text("domain_id")).toString();

    AppWritable app = new AppWritable();
    app.setDomain(domain_id);
    app.setTraffic(app_type, req, rsp);
    return  app;
  }
}
