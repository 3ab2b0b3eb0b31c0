/*
 * Holds one device's usage record and moves it between several forms. The record has identity
 * fields, a date stamp, locations, login names, per-app request and response traffic, per-app
 * upload sizes, and the apps that used each file. Records are filled through the set methods or
 * built from a Parquet Group or a LinkedMapWritable, then merged with aggregate, which sums
 * traffic and upload sizes and unions the sets. The Hadoop pair write and readFields must agree on
 * field order, and serialize and asWritable wrap that pair for byte arrays. Output goes out as an
 * Avro GenericRecord through toParquetGroup, as hand-built JSON through toJson, or as Gson JSON
 * through toString.
 */
package com.belvetro.common.transform.device;

import com.google.gson.Gson;
import com.belvetro.common.utils.JsonCharEscape;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.log4j.Logger;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

import parquet.example.data.Group;

/**
 * Instances are mutable, and several collection getters hand out the live maps, so a record passed
 * elsewhere can be changed through them.
 */
public class DevWritable implements WritableComparable {

    /**
     * Scalar fields start as empty strings and zero, so on a fresh instance write's writeUTF calls
     * and aggregate's isEmpty checks never meet null.
     */
    private String domain = "";
    private String gw_id = "";
    private String id = "";
    private int date_recorded = 0;
    /**
     * setNewFlag only ever sets this to true, and aggregate turns it on when either side is true,
     * so only readFields can turn it off.
     */
    private boolean b_new = false;
    private String type = "";

    /**
     * TreeSet keeps locations and login names sorted and free of repeats, and that sorted order is
     * the order write, toJson and toParquetGroup emit them in.
     */
    private Set<String> geo;
    private Set<String> login_names;
    private HashMap<String, Long> uploaded_size; // app name and its total uploaded size
    /**
     * Each value is a two-element array, with request bytes at index 0 and response bytes at index
     * 1. setAppTraffic updates it in place, so one array must not be held by two records.
     */
    private HashMap<String, Long[]> apps_traff;
    /**
     * Maps a filename to the app names that used it. setFileUsed keeps each list free of repeats,
     * but readFields stores lists exactly as read.
     */
    private HashMap<String, List<String>> files_used;
    /**
     * Device-wide totals kept apart from apps_traff: setTraffic and aggregate change them, while
     * getTraffic sums apps_traff instead, so the two can differ.
     */
    public Long total_traff = 0L;
    public Long up_traff = 0L;
    public Long down_traff = 0L;

    /**
     * Avro record schema used by toParquetGroup. It has no entries for login_names, b_new or the
     * three traffic totals, so that output does not carry them. Each map becomes an array of small
     * records, and each per-app traffic pair becomes a two-long array named bitraffic.
     */
    public static final Schema SCHEMA = new Schema.Parser().parse(
        "{\n" +
        "  \"type\": \"record\", " +
        " \"name\": \"DevWritable\", " +
        " \"fields\": [" +
        "   {\"name\": \"id\", \"type\": \"string\"}," +
        "   {\"name\": \"domain\", \"type\": \"string\"}," +
        "   {\"name\": \"gw_id\", \"type\": \"string\"}," +
        "   {\"name\": \"date_recorded\", \"type\": \"int\"}," +
        "   {\"name\": \"geo\", \"type\": {\"type\":\"array\", \"name\":\"addr\", \"items\": \"string\"}}," +
        "   {\"name\": \"type\", \"type\": \"string\"}," +
        "   {\"name\": \"uploaded_size\", \"type\": {\"type\":\"array\", \"name\":\"app_size\", \"items\": {" +
        "      \"type\": \"record\"," +
        "      \"name\": \"app_upload_size\"," +
        "      \"fields\" : [" +
        "           {\"name\":\"appname\", \"type\":\"string\"}," +
        "           {\"name\":\"size\", \"type\": \"long\"}" +
        "       ]" +
        "   }}}, " +
        "    {\"name\": \"apps_traff\", \"type\": {\"type\":\"array\",  \"items\": {" +
        "      \"type\": \"record\"," +
        "      \"name\": \"app_traff\"," +
        "      \"fields\" : [" +
        "           {\"name\": \"appname\", \"type\":\"string\"}," +
        "           {\"name\": \"bitraffic\", \"type\":{\"type\":\"array\", \"name\":\"traffic\", \"items\":\"long\"}}" +
        "      ]" +
        "   }}}, " +
        "    {\"name\": \"files_used\", \"type\": {\"type\":\"array\",  \"items\": {" +
        "      \"type\": \"record\"," +
        "      \"name\": \"file_used\"," +
        "      \"fields\" : [" +
        "           {\"name\": \"filename\", \"type\":\"string\"}," +
        "           {\"name\": \"app_list\", \"type\":{\"type\":\"array\", \"name\":\"appname\", \"items\":\"string\"}}" +
        "      ]" +
        "   }}}" +
        " ]" +
        "}");


    /**
     * Only the collections are created here; the scalar fields keep their initializers.
     */
    public DevWritable() {
        geo = new TreeSet<String>();
        login_names = new TreeSet<String>();
        apps_traff = new HashMap<String, Long[]>();
        uploaded_size = new HashMap<String, Long>();
        files_used = new HashMap<String, List<String>>();
    }


    public void setNewFlag() {
        this.b_new = true;
    }

    public boolean isNew() {
        return b_new;
    }

    /**
     * toJson and fromLinkedMapWritable both treat timestamp as epoch seconds.
     */
    public void setMeta(String _gw_id, String device_id, int timestamp) {
        this.gw_id = _gw_id;
        this.id = device_id;
        this.date_recorded = timestamp;
    }

    public String getId() {
        return this.id;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setDomain(String _domain) {
        this.domain = _domain;
    }

    public int getDate() {
        return this.date_recorded;
    }

    /**
     * TreeSet ignores a location already present, and with natural ordering a null location throws
     * NullPointerException.
     */
    public void setGeo(String loc) {
        this.geo.add(loc);
    }

    /**
     * Returns a sorted copy, so changes to the returned list do not reach the record.
     */
    public List<String> getGeo() {
        return new ArrayList<String>(this.geo);
    }

    public int getNumGeo() {
        return this.geo.size();
    }

    public void setLoginName(String name) {
        this.login_names.add(name);
    }

    public List<String> getLoginNames() {
        return new ArrayList<String>(login_names);
    }

    /**
     * Sums into an existing pair in place, otherwise stores a new pair. Example: (a, 10, 5) then
     * (a, 3, 2) leaves a at [13, 7]. On the summing path a null req or rsp throws
     * NullPointerException when unboxed.
     */
    public void setAppTraffic(String app, Long req, Long rsp) {
        if (this.apps_traff.containsKey(app)) {
            Long[] old_traff = this.apps_traff.get(app);
            old_traff[0] += req;
            old_traff[1] += rsp;
            this.apps_traff.put(app, old_traff);
        } else {
            Long[] traff = new Long[2];
            traff[0] = req;
            traff[1] = rsp;
            this.apps_traff.put(app, traff);
        }
    }

    /**
     * Overwrites rather than adds, and recomputes the total as req plus rsp, so 100 and 40 give
     * 140. Null arguments fail on unboxing.
     */
    public void setTraffic(Long req, Long rsp) {
        this.up_traff = req;
        this.down_traff = rsp;
        this.total_traff = req + rsp;
    }

    /**
     * Sums over apps_traff, not over up_traff and down_traff. With a at [13, 7] and b at [1, 1]
     * the result is [14, 8], and an empty map gives [0, 0].
     */
    public Long[] getTraffic() {
        Long[] traff = new Long[2];
        traff[0] = 0L;
        traff[1] = 0L;
        for(Map.Entry<String, Long[]> entry : this.apps_traff.entrySet()) {
            traff[0] = traff[0] + entry.getValue()[0];
            traff[1] = traff[1] + entry.getValue()[1];
        }
        return traff;
    }

    /**
     * Returns the live map, so edits through it change this record; aggregate reads another
     * record's traffic this way.
     */
    public HashMap<String, Long[]> getAllTraffic() {
        return this.apps_traff;
    }

    /**
     * Returns the stored array itself, or null for an unknown app.
     */
    public Long[] getAppTraffic(String app) {
        return this.apps_traff.get(app);
    }

    public int getNumApp() {
        return this.apps_traff.size();
    }

    public List<String> getListApp() {
        return new ArrayList<String>(this.apps_traff.keySet());
    }

    public void setType(String _type) {
        this.type = _type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Adds to any existing total, so 100 then 50 for one app leaves 150. A null size throws on
     * unboxing only when the app already has an entry.
     */
    public void setUploadedSize(String app, Long size) {
        if (uploaded_size.containsKey(app)) {
            Long old_val = uploaded_size.get(app);
            old_val = old_val + size;
            uploaded_size.put(app, old_val);
        } else {
            uploaded_size.put(app, size);
        }
    }

    /**
     * Live map, not a copy.
     */
    public HashMap<String, Long> getUploadedSize() {
        return uploaded_size;
    }

    /**
     * A new filename gets a fresh list, so a list is never shared with the caller.
     */
    public void setFileUsed(String filename, String appname) {
        if (files_used.containsKey(filename)) {
            List<String> old_val = files_used.get(filename);
            if (!old_val.contains(appname)) { //avoid duplicates
                old_val.add(appname);
                files_used.put(filename, old_val);
            }
        } else {
            List<String> app_list = new ArrayList<String>();
            app_list.add(appname);
            files_used.put(filename, app_list);
        }
    }

    /**
     * Counts the apps recorded for filename, giving 0 rather than null for an unknown filename.
     */
    public int getNumFilesUsed(String filename) {
        if (!files_used.containsKey(filename)) {
            return 0;
        }
        List<String> app_list = files_used.get(filename);
        return app_list.size();
    }

    /**
     * Live map; getAppFileUsed below returns null for a filename with no entry.
     */
    public HashMap<String, List<String>> getAllFilesUsed() {
        return files_used;
    }

    public List<String> getAppFileUsed(String filename) {
        return files_used.get(filename);
    }

    /**
     * Merges info into this record and returns this; info is only read. Totals are summed, so
     * up_traff 10 plus 5 gives 15, and the new flag is ORed. gw_id, id and date_recorded stay as
     * they are here. Sets are unioned, per-app traffic and upload sizes are summed per key, and
     * file app lists are unioned without repeats.
     */
    public DevWritable aggregate(DevWritable info) throws IOException {
        this.up_traff += info.up_traff;
        this.down_traff += info.down_traff;
        this.total_traff += info.total_traff;

        if (info.isNew()) {
            this.b_new = true;
        }

        // An empty domain or type here is filled from info; a non-empty one is kept even when
        // info's differs.
        if (domain.isEmpty()) {
            this.domain = info.getDomain();
        }
        if (type.isEmpty()) {
            this.type = info.getType();
        }

        for (String loc : info.getGeo())
            this.geo.add(loc);
        for (String login_name : info.getLoginNames()) {
            this.login_names.add(login_name);
        }
        for (Map.Entry<String, Long[]> entry : info.getAllTraffic().entrySet()) {
            String appname = entry.getKey();
            Long[] traff = entry.getValue();
            // Apps already present are summed in place through setAppTraffic. New ones get a
            // clone, so later sums here do not change info's array.
            if (this.apps_traff.containsKey(appname)) {
                this.setAppTraffic(appname, traff[0], traff[1]);
            } else {
                this.apps_traff.put(entry.getKey(), entry.getValue().clone());
            }
        }
        for (Map.Entry<String, Long> entry : info.getUploadedSize().entrySet()) {
            String appname = entry.getKey();
            Long size = entry.getValue();
            // Long values are immutable, so they can be stored directly without copying.
            if (this.uploaded_size.containsKey(appname)) {
                this.setUploadedSize(appname, size);
            } else {
                this.uploaded_size.put(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, List<String>> entry : info.getAllFilesUsed().entrySet()) {
            String filename = entry.getKey();
            List<String> apps = entry.getValue();
            // Going through setFileUsed gives each new filename its own list and skips apps
            // already listed.
            for (String app : apps) {
                this.setFileUsed(filename, app);
            }
        }
        return this;
    }

    /**
     * Converts to an Avro GenericRecord that matches SCHEMA. Each array is built with its field's
     * schema and each nested record with that array's element type, so renaming a field in SCHEMA
     * needs the same change to the string keys here. Only fields named in SCHEMA are set.
     */
    public GenericRecord toParquetGroup() {
        GenericRecord record = new GenericData.Record(SCHEMA);

        record.put("id", this.id);
        record.put("domain", this.domain);
        record.put("gw_id", this.gw_id);
        record.put("date_recorded", this.date_recorded);
        record.put("type", this.type);

        Schema geo_schema = SCHEMA.getField("geo").schema();
        GenericData.Array<String> loc = new GenericData.Array<String>(this.geo.size(), geo_schema);
        for (String addr : this.geo) {
            loc.add(addr);
        }
        record.put("geo", loc);

        Schema uploaded_size_schema = SCHEMA.getField("uploaded_size").schema();
        GenericData.Array<GenericRecord> uploaded_size_record =
                new GenericData.Array<GenericRecord>(this.uploaded_size.size(), uploaded_size_schema);
        Schema app_uploaded_size_schema = uploaded_size_schema.getElementType();
        for (Map.Entry<String, Long> app_uploaded_size : this.uploaded_size.entrySet()) {
            GenericRecord app_uploaded_size_record = new GenericData.Record(app_uploaded_size_schema);
            app_uploaded_size_record.put("appname", app_uploaded_size.getKey());
            app_uploaded_size_record.put("size", app_uploaded_size.getValue());
            uploaded_size_record.add(app_uploaded_size_record);
        }
        record.put("uploaded_size", uploaded_size_record);

        Schema apps_traff_schema = SCHEMA.getField("apps_traff").schema();
        GenericData.Array<GenericRecord> apps_traff_record =
            new GenericData.Array<GenericRecord>(this.apps_traff.size(), apps_traff_schema);
        Schema app_traff_schema = apps_traff_schema.getElementType();
        for (Map.Entry<String, Long[]> app_traff : this.apps_traff.entrySet()) {
            GenericRecord app_traff_record = new GenericData.Record(app_traff_schema);
            app_traff_record.put("appname", app_traff.getKey());

            Schema traff_schema = app_traff_schema.getField("bitraffic").schema();
            // Always two entries, in request then response order, matching the pair layout of
            // apps_traff.
            GenericData.Array<Long> traffic_record = new GenericData.Array<Long>(2, traff_schema);
            traffic_record.add(app_traff.getValue()[0].longValue());
            traffic_record.add(app_traff.getValue()[1].longValue());

            app_traff_record.put("bitraffic", traffic_record);
            apps_traff_record.add(app_traff_record);
        }
        record.put("apps_traff", apps_traff_record);


        Schema files_used_schema = SCHEMA.getField("files_used").schema();
        GenericData.Array<GenericRecord> files_used_record = new GenericData.Array<GenericRecord>(
                this.files_used.size(), files_used_schema);
        Schema file_used_schema = files_used_schema.getElementType();
        for(Map.Entry<String, List<String>> file_used : this.files_used.entrySet()) {
            String filename = file_used.getKey();
            List<String> app_list = file_used.getValue();

            GenericRecord file_used_record = new GenericData.Record(file_used_schema);
            file_used_record.put("filename", filename);

            Schema app_list_schema = file_used_schema.getField("app_list").schema();
            GenericData.Array<String> app_list_record = new GenericData.Array<String>(app_list.size(), app_list_schema);
            for(String app : app_list) {
                app_list_record.add(app);
            }

            file_used_record.put("app_list", app_list_record);
            files_used_record.add(file_used_record);
        }
        record.put("files_used", files_used_record);

        return record;
    }

    /**
     * Builds a record from a Parquet example Group. Each list there is a group holding a repeated
     * field named array, read by index up to getFieldRepetitionCount. Login names, the new flag
     * and the traffic totals are not read, so they keep their defaults.
     */
    public static DevWritable fromParquet(Group parquet) {
        DevWritable device = new DevWritable();

        String device_id = parquet.getString("id", 0);
        Integer timestamp = parquet.getInteger("date_recorded", 0);
        String domain_id = parquet.getString("domain", 0);
        String gw_id = parquet.getString("gw_id", 0);
        String type = parquet.getString("type", 0);
        device.setType(type);
        device.setMeta(gw_id, device_id, timestamp);
        device.setDomain(domain_id);

        Group geo = parquet.getGroup("geo", 0);
        for(int i = 0; i < geo.getFieldRepetitionCount("array"); i++) {
            device.setGeo(geo.getString("array", i));
        }

        Group uploaded_size = parquet.getGroup("uploaded_size", 0);
        for(int i = 0; i < uploaded_size.getFieldRepetitionCount("array"); i++) {
            Group app_uploaded_size = uploaded_size.getGroup("array", i);
            String appname = app_uploaded_size.getString("appname", 0);

            // Reads the value as INT96 binary and takes its first eight bytes as a long, in the
            // big-endian order a wrapped ByteBuffer uses by default.
            Long size = ByteBuffer.wrap(app_uploaded_size.getInt96("size",0).getBytes()).getLong();

            device.setUploadedSize(appname, size);
        }

        Group apps_traff = parquet.getGroup("apps_traff", 0);
        for(int i = 0; i < apps_traff.getFieldRepetitionCount("array"); i++) {
            Group app_traff = apps_traff.getGroup("array", i);
            String appname = app_traff.getString("appname", 0);

            Group bitraffic = app_traff.getGroup("bitraffic", 0);
            // Indexes 0 and 1 of the bitraffic list give request and response bytes, the order
            // toParquetGroup writes them in.
            Long req_bytes = ByteBuffer.wrap(bitraffic.getInt96("array",0).getBytes()).getLong();
            Long rsp_bytes = ByteBuffer.wrap(bitraffic.getInt96("array",1).getBytes()).getLong();

            device.setAppTraffic(appname, req_bytes, rsp_bytes);
        }

        Group files_used = parquet.getGroup("files_used", 0);
        for (int i = 0; i < files_used.getFieldRepetitionCount("array"); i++) {
            Group file_used = files_used.getGroup("array", i);
            String filename = file_used.getString("filename", 0);

            Group app_list = file_used.getGroup("app_list", 0);
            for (int j =0 ; j < app_list.getFieldRepetitionCount("array"); j++) {
                String appname = app_list.getString("array", j);
                device.setFileUsed(filename, appname);
            }
        }

        return device;
    }

    /**
     * Builds a record from a map keyed by Text, using the key names toJson writes. Values are cast
     * to the Writable types shown, so a missing key or a value of another type throws. The method
     * returns null only when a step inside the try fails.
     */
    public static DevWritable fromLinkedMapWritable(LinkedMapWritable map) {
        Logger logger = Logger.getLogger(DevWritable.class);
        DevWritable device = new DevWritable();

        Text id = (Text) map.get(new Text("device_id"));
        Text date_obj = (Text) map.get(new Text("date_recorded"));

        Text domain = (Text) map.get(new Text("domain"));
        Text gw_id = (Text) map.get(new Text("gw_id"));
        Text type = (Text) map.get(new Text("type"));
        device.setType(type.toString());

        // The date is parsed with pattern yy-MM-dd in the default time zone and turned into epoch
        // seconds. A seconds value outside int range makes parseInt throw, and any exception here
        // is logged and yields null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd");
        try {
            Date currentDate = simpleDateFormat.parse(date_obj.toString());
            String date_str = String.valueOf(currentDate.getTime() / 1000);
            device.setDomain(domain.toString());
            device.setMeta(gw_id.toString(), id.toString(), Integer.parseInt(date_str));
        } catch (Exception e) {
            logger.error("DevWritable: " + e.getMessage());
            return null;
        }

        // is_new must be a BooleanWritable, unlike the Text-valued fields, while up_traff and
        // down_traff arrive as decimal text parsed with Long.valueOf.
        BooleanWritable is_new = (BooleanWritable) map.get(new Text("is_new"));
        if(is_new.get()) {
            device.setNewFlag();
        }

        Text up_traff = (Text) map.get(new Text("up_traff"));
        Text down_traff = (Text) map.get(new Text("down_traff"));
        device.setTraffic(Long.valueOf(up_traff.toString()), Long.valueOf(down_traff.toString()));

        ArrayWritable geo = (ArrayWritable) map.get(new Text("geo"));
        for(String loc : geo.toStrings())
            device.setGeo(loc);

        ArrayWritable login_names = (ArrayWritable) map.get(new Text("login_names"));
        for(String name : login_names.toStrings()) {
            device.setLoginName(name);
        }

        // Each element is a MapWritable with appname as Text and the byte counts as LongWritable;
        // a repeated appname is summed by setAppTraffic.
        ArrayWritable apps_traff = (ArrayWritable) map.get(new Text("apps_traff"));
        for (Writable traff : apps_traff.get()) {
            MapWritable app_traff = (MapWritable) traff;
            Text appname = (Text) app_traff.get(new Text("appname"));
            LongWritable req_bytes = (LongWritable) app_traff.get(new Text("req_bytes"));
            LongWritable rsp_bytes = (LongWritable) app_traff.get(new Text("rsp_bytes"));

            device.setAppTraffic(appname.toString(), req_bytes.get(), rsp_bytes.get());
        }

        ArrayWritable uploaded_size = (ArrayWritable) map.get(new Text("uploaded_size"));
        for (Writable f_size : uploaded_size.get()) {
            MapWritable size = (MapWritable) f_size;
            Text appname = (Text) size.get(new Text("appname"));
            LongWritable upload_size = (LongWritable) size.get(new Text("size"));

            device.setUploadedSize(appname.toString(), upload_size.get());
        }

        ArrayWritable files_used = (ArrayWritable) map.get(new Text("files_used"));
        for (Writable file : files_used.get()) {
            MapWritable file_used = (MapWritable) file;
            Text filename = (Text) file_used.get(new Text("filename"));
            ArrayWritable app_list = (ArrayWritable) file_used.get(new Text("app_list"));

            for (String app : app_list.toStrings()) {
                device.setFileUsed(filename.toString(), app);
            }
        }

        return device;
    }

    /**
     * Empties only the five collections. Ids, type, date, the new flag and the traffic totals stay
     * as they were, and no setter here can turn the new flag off.
     */
    public void clear() {
        geo.clear();
        login_names.clear();
        apps_traff.clear();
        files_used.clear();
        uploaded_size.clear();
    }

    /**
     * Reports every pair as equal in ordering, whatever their contents.
     */
    @Override
    public int compareTo(Object o) {
        return 0;
    }

    /**
     * Uses only the collection fields, and of apps_traff only its app names, as its arrays hash by
     * identity. Ids, type, date, flag and traffic totals do not affect the hash.
     */
    @Override
    public int hashCode() {
        return geo.hashCode() ^ apps_traff.keySet().hashCode() ^ files_used.hashCode() ^ uploaded_size.hashCode() ^
                login_names.hashCode();
    }

    /**
     * Compares every scalar field except total_traff, then each collection by size and membership,
     * so order does not matter. Null or non-DevWritable input gives false.
     */
    @Override
    public boolean equals(Object o) {
        if ( !(o instanceof DevWritable)) return false;
        DevWritable other = (DevWritable) o;
        if (!Objects.equals(other.id, this.id)) return false;
        if (!Objects.equals(other.domain, this.domain)) return false;
        if (!Objects.equals(other.gw_id, this.gw_id)) return false;
        if (other.b_new != this.b_new) return false;
        if (other.date_recorded != this.date_recorded) return false;
        if (!Objects.equals(other.type, this.type)) return false;
        if (!Objects.equals(other.up_traff, this.up_traff)) return false;
        if (!Objects.equals(other.down_traff, this.down_traff)) return false;
        if (other.getGeo().size() != this.geo.size()) {
            return false;
        } else {
            for (String loc: other.getGeo()) {
                if (!this.geo.contains(loc)) return false;
            }
        }
        if (other.getLoginNames().size() != this.login_names.size()) {
            return false;
        } else {
            for (String name: other.getLoginNames()) {
                if (!this.login_names.contains(name)) return false;
            }
        }
        if (other.getAllTraffic().size() != this.apps_traff.size()) {
            return false;
        } else {
            HashMap<String, Long[]> t = other.getAllTraffic();
            // Arrays compare by identity, so each pair is compared element by element as longs.
            for (Map.Entry<String, Long[]> entry : this.apps_traff.entrySet()) {
                String key = entry.getKey();
                if (!t.containsKey(key))
                    return false;
                Long[] value = entry.getValue();
                if (value[0].longValue() != t.get(key)[0].longValue())
                    return false;
                if (value[1].longValue() != t.get(key)[1].longValue())
                    return false;
            }
        }
        if (other.getUploadedSize().size() != this.uploaded_size.size())
            return false;
        HashMap<String, Long> s = other.getUploadedSize();
        for (Map.Entry<String, Long> entry : this.uploaded_size.entrySet()) {
            String key = entry.getKey();
            if (!s.containsKey(key))
                return false;
            Long value = entry.getValue();
            if (value.longValue() != s.get(key).longValue())
                return false;
        }
        if (other.getAllFilesUsed().size() != this.files_used.size()) {
            return false;
        } else {
            HashMap<String, List<String>> f = other.getAllFilesUsed();
            for (Map.Entry<String, List<String>> entry : this.files_used.entrySet()) {
                String key = entry.getKey();
                if (!f.containsKey(key))
                    return false;
                // Two file app lists match when they have the same size and every app here appears
                // in the other, so order is ignored.
                List<String> app_list = entry.getValue();
                List<String> other_app_list = other.getAppFileUsed(key);
                if (app_list.size() != other_app_list.size()) {
                    return false;
                } else {
                    for (String app : app_list) {
                        if (!other_app_list.contains(app)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Field order here is the wire format, so readFields must read in exactly this order and a new
     * field means changing both. Each collection goes out as an int count followed by its entries.
     * writeUTF throws on a null string and on a string whose encoded form exceeds 65535 bytes, and
     * a null Long fails on unboxing.
     */
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(this.domain);
        out.writeUTF(this.gw_id);
        out.writeUTF(this.id);
        out.writeInt(this.date_recorded);
        out.writeUTF(this.type);
        out.writeBoolean(this.b_new);
        out.writeLong(this.up_traff);
        out.writeLong(this.down_traff);
        out.writeLong(this.total_traff);

        out.writeInt(this.geo.size());
        for (String loc: this.geo)
            out.writeUTF(loc);

        out.writeInt(this.login_names.size());
        for (String name: this.login_names)
            out.writeUTF(name);

        out.writeInt(this.apps_traff.size());
        // HashMap iteration order is unspecified, so equal records can produce different bytes,
        // but readFields rebuilds by key and is unaffected.
        for (Map.Entry<String, Long[]> entry : apps_traff.entrySet()) {
            out.writeUTF(entry.getKey());
            Long[] traff = entry.getValue();
            out.writeLong(traff[0]);
            out.writeLong(traff[1]);
        }

        out.writeInt(this.uploaded_size.size());
        for (Map.Entry<String, Long> entry: uploaded_size.entrySet()) {
            out.writeUTF(entry.getKey());
            Long size = entry.getValue();
            out.writeLong(size);
        }

        out.writeInt(this.files_used.size());
        for (Map.Entry<String, List<String>> entry : this.files_used.entrySet()) {
            out.writeUTF(entry.getKey());
            List<String> app_list = entry.getValue();
            out.writeInt(app_list.size());
            for (String app : app_list) {
                out.writeUTF(app);
            }
        }
    }

    /**
     * Overwrites every field, which matters when one instance is reused for many records.
     * Collections are replaced by new instances rather than cleared, so maps obtained earlier
     * through the getters keep the old contents.
     */
    @Override
    public void readFields(DataInput in) throws IOException {
        this.domain = in.readUTF();
        this.gw_id = in.readUTF();
        this.id = in.readUTF();
        this.date_recorded = in.readInt();
        this.type = in.readUTF();
        this.b_new = in.readBoolean();
        this.up_traff = in.readLong();
        this.down_traff = in.readLong();
        this.total_traff = in.readLong();

        // Counts come from write; truncated input makes the DataInput throw EOFException.
        int size = in.readInt();
        this.geo = new TreeSet<String>();
        for(int i = 0; i < size; i++) {
            this.geo.add(in.readUTF());
        }

        size = in.readInt();
        this.login_names = new TreeSet<String>();
        for(int i = 0; i < size; i++) {
            this.login_names.add(in.readUTF());
        }

        size = in.readInt();
        this.apps_traff = new HashMap<String, Long[]>();
        for(int i = 0; i < size; i++) {
            String app = in.readUTF();
            long req = in.readLong();
            long rsp = in.readLong();
            Long[] traff = new Long[2];
            traff[0] = req;
            traff[1] = rsp;
            this.apps_traff.put(app, traff);
        }

        size = in.readInt();
        this.uploaded_size = new HashMap<String, Long>();
        for (int i = 0; i < size; i++) {
            String app = in.readUTF();
            long u_size = in.readLong();
            this.uploaded_size.put(app, u_size);
        }

        size = in.readInt();
        this.files_used = new HashMap<String, List<String>>();
        for (int i = 0; i < size; i++) {
            String file = in.readUTF();
            int app_list_size = in.readInt();
            // The list is stored as read, without the repeat check that setFileUsed applies.
            List<String> app_list = new ArrayList<String>();
            for (int j = 0; j < app_list_size; j++) {
                String app = in.readUTF();
                app_list.add(app);
            }
            this.files_used.put(file, app_list);
        }
    }

    /**
     * Builds the JSON by hand. Login names, app names and filenames go through
     * JsonCharEscape.quote. Every other string is inserted as it is. is_new and date_recorded are
     * quoted strings, while traffic numbers are bare.
     */
    public String toJson() {
        // count is the 1-based position of the current entry in each array loop, and it is reset
        // to 1 before the next loop.
        int count = 1;
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"device_id\":\""+this.id); sb.append("\",");
        sb.append("\"domain\":\""+this.domain); sb.append("\",");
        sb.append("\"gw_id\":\""+this.gw_id); sb.append("\",");
        sb.append("\"type\":\""+this.type); sb.append("\",");
        sb.append("\"is_new\":\""+this.b_new); sb.append("\",");

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // date_recorded holds epoch seconds. The 1000L operand makes the product long, because int
        // multiplication overflows for any value above 2147483 seconds. Formatting uses the
        // default time zone.
        sb.append("\"date_recorded\":\"" +
            simpleDateFormat.format(new Date(this.date_recorded * 1000L))); sb.append("\",");
        sb.append("\"up_traff\":"+this.up_traff.toString()); sb.append(",");
        sb.append("\"down_traff\":"+this.down_traff.toString()); sb.append(",");
        sb.append("\"total_traff\":"+this.total_traff.toString()); sb.append(",");

        sb.append("\"geo\":[");
        Iterator<String> geo_iter = geo.iterator();
        while(geo_iter.hasNext()) {
            String str = geo_iter.next();
            sb.append("\""+str+"\"");

            // hasNext decides the separator, so n locations get n - 1 commas and an empty set
            // gives [].
            if (geo_iter.hasNext())
                sb.append(",");
        }
        sb.append("],");

        sb.append("\"login_names\":[");
        Iterator<String> login_iter = login_names.iterator();
        while (login_iter.hasNext()) {
            String str = login_iter.next();
            sb.append("\"" + JsonCharEscape.quote(str) + "\"");

            if (login_iter.hasNext())
                sb.append(",");
        }
        sb.append("],");

        sb.append("\"apps_traff\":[");
        for(Map.Entry<String, Long[]> entry : apps_traff.entrySet()) {
            sb.append("{");
            sb.append("\"appname\":\""+JsonCharEscape.quote(entry.getKey())); sb.append("\",");
            sb.append("\"req_bytes\":"+entry.getValue()[0].toString()); sb.append(",");
            sb.append("\"rsp_bytes\":"+entry.getValue()[1].toString());
            sb.append("}");
            // With three apps, commas follow entries 1 and 2, since 1 < 3 and 2 < 3, but not entry
            // 3.
            if(count < apps_traff.size())
                sb.append(",");
            count++;
        }
        sb.append("],");

        count = 1;
        sb.append("\"uploaded_size\":[");
        for (Map.Entry<String, Long> entry : uploaded_size.entrySet()) {
            sb.append("{");
            sb.append("\"appname\":\"" + JsonCharEscape.quote(entry.getKey())); sb.append("\",");
            sb.append("\"size\":" + entry.getValue().toString());
            sb.append("}");
            if (count < uploaded_size.size())
                sb.append(",");
            count++;
        }
        sb.append("],");

        count = 1;
        sb.append("\"files_used\":[");
        for (Map.Entry<String, List<String>> entry : this.files_used.entrySet()) {
            sb.append("{");
            sb.append("\"filename\":\"" + JsonCharEscape.quote(entry.getKey())); sb.append("\",");
            sb.append("\"app_list\":[");
            List<String> app_list = entry.getValue();
            int app_count = 1;
            for (String app : app_list) {
                sb.append("\"" + JsonCharEscape.quote(app) + "\"");
                // app_count plays the same role within a single file's app list.
                if (app_count < app_list.size()) {
                    sb.append(",");
                }
                app_count++;
            }
            sb.append("]");
            sb.append("}");
            if (count < files_used.size())
                sb.append(",");
            count++;
        }
        sb.append("]");
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String toString() {
        // Gson serializes instance fields by reflection and skips static ones such as SCHEMA. Its
        // keys are therefore the Java field names, such as b_new, not the names toJson uses.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Runs the writable's write into a byte array. Taking toByteArray before the close works
     * because DataOutputStream passes bytes straight to the ByteArrayOutputStream. closeQuietly
     * swallows any close error.
     */
    public static byte[] serialize(WritableComparable writable) throws IOException {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = null;
        try {
            dataOut = new DataOutputStream(bytesOut);
            writable.write(dataOut);
            return bytesOut.toByteArray();
        } finally {
            IOUtils.closeQuietly(dataOut);
        }
    }

    /**
     * Inverse of serialize: creates clazz through its no-argument constructor and fills it with
     * readFields. If instantiation fails, the assert fires only when assertions are enabled, and
     * otherwise the method returns null. IOExceptions from readFields propagate.
     * asWritable(serialize(dev), DevWritable.class) yields a record equal to dev.
     */
    public static <T extends WritableComparable> T asWritable(byte[] bytes, Class<T> clazz) throws IOException {
        T result = null;

        DataInputStream dataIn = null;
        try {
            result = clazz.newInstance();
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            dataIn = new DataInputStream(in);
            result.readFields(dataIn);
        } catch (InstantiationException e) {
            assert false;
        } catch (IllegalAccessException e) {
            assert false;
        } finally {
            IOUtils.closeQuietly(dataIn);
        }
        return result;
    }

}
