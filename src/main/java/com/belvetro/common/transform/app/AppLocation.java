/*
 * Turns one Elasticsearch document into an AppWritable holding its domain_id and the destination
 * country from dst_geo.country_name, or returns null when either the dst_geo object or its
 * country_name key is missing.
 */
package com.belvetro.common.transform.app;

import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class AppLocation {
  public static final String field_name = "dst_geo.country_name";

  public static AppWritable extract(LinkedMapWritable doc) {
    // Splitting on the dot yields the outer object key "dst_geo" and the inner key "country_name".
    String[] fields = field_name.split("\\.");

    if (!doc.containsKey(new Text(fields[0]))) return null;

    MapWritable raw_geo = (MapWritable)doc.get(new Text(fields[0]));
    if (!raw_geo.containsKey(new Text(fields[1]))) return null;

    String domain_id = doc.get(new Text("domain_id")).toString();
    String location = raw_geo.get(new Text(fields[1])).toString();

    AppWritable app = new AppWritable();
    app.setDomain(domain_id);
    app.setGeo(location);
    return app;
  }
}
