/*
 * Turns one Elasticsearch document into an AppWritable holding its domain_id and the nested
 * ua.device_type value, or returns null when either the ua object or its device_type key is
 * missing.
 */
package com.belvetro.common.transform.app;

import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class AppDevice {
  public static final String field_name = "ua.device_type";

  public static AppWritable extract(LinkedMapWritable doc) {
    String[] fields = field_name.split("\\.");
    if (!doc.containsKey(new Text(fields[0]))) return null;

    MapWritable device_obj = (MapWritable)doc.get(new Text(fields[0]));
    if (!device_obj.containsKey(new Text(fields[1]))) return null;

    // domain_id must be present, because its value is dereferenced without a check.
    String domain_id = doc.get(new Text("domain_id")).toString();
    String device = device_obj.get(new Text(fields[1])).toString();

    AppWritable app = new AppWritable();
    app.setDomain(domain_id);
    app.setDevice(device);
    return  app;
  }
}
