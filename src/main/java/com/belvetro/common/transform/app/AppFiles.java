/*
 * Records every file name found in the document's objs array against the document's puser_id, all
 * in one AppWritable for the domain. It returns null when objs or puser_id is missing, or when no
 * element of objs has a name.
 */
package com.belvetro.common.transform.app;

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class AppFiles {
  public static final String fields_finfo = "objs.name";

  public static AppWritable extract(LinkedMapWritable doc) {
    String[] fields = fields_finfo.split("\\.");
    // Stays true until at least one named file has been recorded, so documents whose objs entries
    // lack names are dropped.
    Boolean b_ignored = true;

    if (!doc.containsKey(new Text(fields[0]))) return null;

    if (!doc.containsKey(new Text("puser_id"))) return null;

    String user = null;
    if (doc.containsKey(new Text("puser_id"))) {
      user = doc.get(new Text("puser_id")).toString();
    } else {
      user = "ffffffffffff";
    }

    String domain_id = doc.get(new Text("domain_id")).toString();
    AppWritable app = new AppWritable();
    app.setDomain(domain_id);

    // objs must be an ArrayWritable of maps; null elements are skipped.
    ArrayWritable file_objs = (ArrayWritable)doc.get(new Text(fields[0]));
    for (Writable obj : file_objs.get()) {
      if (obj != null) {
        MapWritable file_obj = (MapWritable)obj;
        if (file_obj.containsKey(new Text(fields[1]))) {
          String file_name = file_obj.get(new Text(fields[1])).toString();
          // Called once per named file, so repeated names are passed on once per occurrence.
          app.setFileStored(file_name, user);
          b_ignored = false;
        }
      }
    }

    if (b_ignored)
      return null;
    else
      return app;
  }
}
