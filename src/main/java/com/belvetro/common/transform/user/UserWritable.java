/*
 * Accumulates one user's network activity and moves it between several representations. The
 * activity covers sessions, locations, devices, per-app request and response byte counts, per-app
 * uploaded sizes, the apps seen per file, and overall up and down totals. The set methods add into
 * sets and maps, and aggregate merges another instance into this one. The same state is written
 * and read by Hadoop's write and readFields pair, which must keep an identical field order. It is
 * also turned into an Avro record shaped by SCHEMA, rebuilt from a Parquet Group or an
 * Elasticsearch LinkedMapWritable, and rendered as JSON; serialize and asWritable wrap the binary
 * pair for byte arrays.
 */
package com.belvetro.common.transform.user;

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
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.log4j.Logger;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

import parquet.example.data.Group;

/**
 * Writable holding the aggregated data of one user.
 */
public class UserWritable implements WritableComparable{
	

 	/**
 	 * Starts empty so that aggregate can take the domain from the first merged instance that has
 	 * one.
 	 */
 	private String domain = "";
 	private String gw_id = "";
	private String id = "";
	private int date_recorded = 0;        // UNIX_TIMESTAMP of date
	/**
	 * Sorted and deduplicated, and kept in the binary form, equals and hashCode. It is absent from
	 * SCHEMA, toParquetGroup and toJson, so it is lost when going through those paths.
	 */
	private Set<String> new_sess;
	private Set<String> geo;              // Set<geo>
	private Set<String> devices;
	private HashMap<String, Long> uploaded_size; // app name and its total uploaded size
	/**
	 * Each value has two elements: index 0 is the request (in) size and index 1 is the response
	 * (out) size. setAppTraffic changes these arrays in place.
	 */
	private HashMap<String, Long[]> apps_traff;  // app name and its traffic   String -> (insize, outsize)
	/**
	 * setFileUsed keeps each list free of duplicates, in first-seen order. readFields stores the
	 * lists exactly as read.
	 */
	private HashMap<String, List<String>> files_used;  // filename to appname

	/**
	 * Only setTraffic computes this as up plus down; aggregate and readFields set it independently
	 * of the other two.
	 */
	public Long total_traff = 0L;   // user total traffic, UPLOAD + DOWNLOAD
	public Long up_traff = 0L;
	public Long down_traff = 0L;

	/**
	 * Parsed once when the class loads. The field names here must match the keys that
	 * toParquetGroup puts. fromParquet expects each of these arrays to appear as a group holding a
	 * repeated field named array.
	 */
	public static final Schema SCHEMA;
	static {
		SCHEMA = new Schema.Parser().parse("{\n"
				+"  \"type\": \"record\", "
				+" \"name\": \"UserWritable\", "
				+" \"fields\": ["
				+"    {\"name\": \"id\", \"type\": \"string\"}, "
				+"    {\"name\": \"domain\", \"type\": \"string\"}, "
				+"    {\"name\": \"gw_id\", \"type\": \"string\"}, "
				+"    {\"name\": \"date_recorded\", \"type\": \"int\"}, "
				+"    {\"name\": \"geo\", \"type\": {\"type\":\"array\", \"name\":\"addr\", \"items\": \"string\"}}, "
				+"    {\"name\": \"devices\", \"type\": {\"type\":\"array\", \"name\":\"device\", \"items\": \"string\"}}, "
				+"    {\"name\": \"uploaded_size\", \"type\": {\"type\":\"array\", \"name\":\"app_size\", \"items\": {"
				+"       \"type\": \"record\","
				+"       \"name\": \"app_upload_size\","
				+"       \"fields\" : ["
				+"            {\"name\":\"appname\", \"type\":\"string\"},"
				+"            {\"name\":\"size\", \"type\": \"long\"}"
				+"        ]" 
				+"    }}}, "
				+"     {\"name\": \"apps_traff\", \"type\": {\"type\":\"array\", "
				+"     \"items\": {"
				+"       \"type\": \"record\","
				+"       \"name\": \"app_traff\","
				+"       \"fields\" : ["
				+"            {\"name\": \"appname\", \"type\":\"string\"},"
				+"            {\"name\": \"bitraffic\", \"type\":{\"type\":\"array\", \"name\":\"traffic\", \"items\":\"long\"}}"
				+"       ]"
				+"    }}}, "
				+"     {\"name\": \"files_used\", \"type\": {\"type\":\"array\", "
				+"     \"items\": {"
				+"       \"type\": \"record\","
				+"       \"name\": \"file_used\","
				+"       \"fields\" : ["
				+"            {\"name\": \"filename\", \"type\":\"string\"},"
				+"            {\"name\": \"app_list\", \"type\":{\"type\":\"array\", \"name\":\"appname\", \"items\":\"string\"}}"
				+"       ]"
				+"    }}}"
				+"  ]"
				+"}");
	}

	/**
	 * Every collection starts empty so the set methods and aggregate can add without null checks;
	 * readFields later replaces them with new instances.
	 */
	public UserWritable(){
		new_sess = new TreeSet<>();
		geo = new TreeSet<>();
		apps_traff = new HashMap<>();
		devices = new TreeSet<>();
		uploaded_size = new HashMap<>();
		files_used = new HashMap<>();
	}

	/**
	 * Leaves domain untouched; it is set separately through setDomain.
	 */
	public void setMeta(String _gw_id, String user_id, int timestamp){
		gw_id = _gw_id;
		id = user_id;
		date_recorded = timestamp;
	}

	public String getId(){
		return id;
	}

	public String getDomain(){
		return domain;
	}

	public int getDate(){
		return date_recorded;
	}

	public void setDomain(String domain_id){
		domain = domain_id;
	}

	public void setNewSess(String sess){
		new_sess.add(sess);
	}

	/**
	 * Returns a copy in sorted order, so changes to the list do not reach this object.
	 */
	public List<String> getNewSess(){
		return new ArrayList<String>(new_sess);
	}

	public void setGeo(String loc){
		geo.add(loc);
	}

	public List<String> getGeo(){
		return new ArrayList<String>(geo);
	}

	public int getNumGeo(){
		return geo.size();
	}

	// in_size is request size, out_size is response size
	public void setAppTraffic(String app, Long in_size, Long out_size){
		// An existing pair is increased in place: calling with ("x", 10, 20) and then ("x", 5, 1)
		// leaves [15, 21]. In that branch a null size fails while unboxing, whereas a new app
		// stores the values as given.
		if(apps_traff.containsKey(app)){
			Long[] old_traff = apps_traff.get(app);
			old_traff[0] += in_size;
			old_traff[1] += out_size;
			apps_traff.put(app, old_traff);
		}else{
			Long[] traff = new Long[2];
			traff[0] = in_size;
			traff[1] = out_size;
			apps_traff.put(app, traff);
		}
	}

	// set user total traffic
	public void setTraffic(Long up, Long down){
		// Traffic totals are independent of apps_traff. For example, up 300 and down 700 give a
		// total of 1000 whatever the per-app figures are.
		up_traff = up;
		down_traff = down;
		total_traff = up + down;
	}

	// sum of the traffic of all apps
	public Long[] getTraffic(){
		// Builds the sum from the per-app pairs rather than from up_traff and down_traff. With
		// {a:[10,20], b:[5,1]} the result is [15,21], and an empty map gives [0,0].
		Long[] traff = new Long[2];
		traff[0] = 0L;
		traff[1] = 0L;
		for(Map.Entry<String, Long[]> entry : apps_traff.entrySet()){
			traff[0] += entry.getValue()[0];
			traff[1] += entry.getValue()[1];
		}
		return traff;
	}

	/**
	 * Returns the live map, so callers such as aggregate and equals see and share its arrays.
	 */
	public HashMap<String, Long[]> getAllTraffic(){
		return apps_traff;
	}

	public Long[] getAppTraffic(String app){
		return apps_traff.get(app);
	}

	public int getNumApp(){
		return apps_traff.size();
	}

	public List<String> getListApp(){
		return new ArrayList<String>(apps_traff.keySet());
	}

	public void setDevice(String device){
		devices.add(device);
	}

	public String[] getDevice(){
		return devices.toArray(new String[devices.size()]);
	}

	public int getNumDevice(){
		return devices.size();
	}

	/**
	 * Adds to an existing total, so sizes 100 and then 50 for one app store 150.
	 */
	public void setUploadedSize(String app, Long size){
		if (uploaded_size.containsKey(app)){
			Long old_val = uploaded_size.get(app);
			old_val += size;
			uploaded_size.put(app, old_val);
		}else{
			uploaded_size.put(app, size);
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, Long> getUploadedSize(){
		return uploaded_size;
	}

	// filename and appname
	public void setFileUsed(String filename, String appname){
		// Uses a linear contains check to skip an app already listed for this file, so adding the
		// same pair twice changes nothing.
		if (files_used.containsKey(filename)){
			List<String> old_val = files_used.get(filename);
			if (!old_val.contains(appname)) {
				old_val.add(appname);
				files_used.put(filename, old_val);
			}
		}else{
			List<String> app_list = new ArrayList<>();
			app_list.add(appname);
			files_used.put(filename, app_list);
		}
	}

	/**
	 * Gives 0 for an unknown file where getAppFileUsed would give null.
	 */
	public int getNumFilesUsed(String filename){
		if (!files_used.containsKey(filename))
			return 0;
		else
			return files_used.get(filename).size();
	}

	public HashMap<String, List<String>> getAllFilesUsed(){
		return files_used;
	}

	/**
	 * Returns null for a filename that was never recorded.
	 */
	public List<String> getAppFileUsed(String filename){
		return files_used.get(filename);
	}

	/**
	 * Merges info into this object and returns this. The three traffic counters are added
	 * separately, the domain is filled only if this one is empty, and the sets take the union.
	 * Per-app traffic and upload sizes are summed by key, and the file-to-app lists are combined
	 * without duplicates. gw_id, id and date_recorded are not changed. For example, this
	 * {a:[10,20]} merged with {a:[5,1], b:[2,2]} becomes {a:[15,21], b:[2,2]}.
	 */
	public UserWritable aggregate( UserWritable info ) throws IOException{
		this.up_traff += info.up_traff;
		this.down_traff += info.down_traff;
		this.total_traff += info.total_traff;
		if (this.domain.isEmpty())
			this.domain = info.getDomain();

		for(String sess : info.getNewSess()){
			this.new_sess.add(sess);
		}
		for(String loc : info.getGeo()){
			this.geo.add(loc);
		}

		for(Map.Entry<String, Long[]> entry : info.getAllTraffic().entrySet() ){
			String appname = entry.getKey();
			Long[] traff = entry.getValue();

			if (this.apps_traff.containsKey(appname)){
				this.setAppTraffic(appname, traff[0], traff[1]);
			}else{
				// The clone matters because setAppTraffic later increments arrays in place.
				// Sharing info's array would let merges into this object change info as well.
				this.apps_traff.put(entry.getKey(), entry.getValue().clone());
			}
		}

		for(Map.Entry<String, Long> entry : info.getUploadedSize().entrySet()){
			String appname = entry.getKey();
			Long size = entry.getValue();

			if (this.uploaded_size.containsKey(appname)){
				this.setUploadedSize(appname, size);
			}else{
				// Long values cannot be changed, so the entry can be stored directly without
				// copying.
				this.uploaded_size.put(entry.getKey(), entry.getValue());
			}
		}

		for(String dev : info.getDevice()){
			this.devices.add(dev);
		}

		// Going through setFileUsed builds new lists for this object and removes duplicate apps,
		// instead of sharing info's lists.
		for(Map.Entry<String, List<String>> entry : info.getAllFilesUsed().entrySet()){
			String filename = entry.getKey();
			List<String> apps = entry.getValue();
			for(String app : apps){
				this.setFileUsed(filename, app);
			}
		}

		return this;
	}

	// to parquet GenericRecord
	public GenericRecord toParquetGroup() {
		// Each array is created with its sub-schema from SCHEMA and sized to its collection.
		// up_traff, down_traff, total_traff and new_sess have no field in SCHEMA and are not
		// stored.
		GenericRecord record = new GenericData.Record(SCHEMA);

		record.put("id", id);
		record.put("domain", domain);
		record.put("gw_id", gw_id);
		record.put("date_recorded", date_recorded);

		// geo
		Schema geo_schema = SCHEMA.getField("geo").schema();
		// geo is a TreeSet, so the locations come out in sorted order.
		GenericData.Array<String> loc = new GenericData.Array<>(geo.size(), geo_schema);
		for (String addr : geo){
			loc.add(addr);
		}
		record.put("geo", loc);

		// devices
		Schema devices_schema = SCHEMA.getField("devices").schema();
		GenericData.Array<String> device_objs = new GenericData.Array<>(devices.size(), devices_schema);
		for (String device : devices){
			device_objs.add(device);
		}
		record.put("devices", device_objs);

		// uploaded_size
		Schema uploaded_size_schema = SCHEMA.getField("uploaded_size").schema();
		GenericData.Array<GenericRecord> uploaded_size_record = new GenericData.Array<>(uploaded_size.size(), uploaded_size_schema);
		// The element schema is the app_upload_size record, which is used to build one record per
		// map entry.
		Schema app_uploaded_size_schema = uploaded_size_schema.getElementType();
		for ( Map.Entry<String, Long> app_uploaded_size : uploaded_size.entrySet()){
			GenericRecord app_uploaded_size_record = new GenericData.Record(app_uploaded_size_schema);
			app_uploaded_size_record.put("appname", app_uploaded_size.getKey());
			app_uploaded_size_record.put("size", app_uploaded_size.getValue());
			uploaded_size_record.add(app_uploaded_size_record);
		}
		record.put("uploaded_size", uploaded_size_record);

		// apps_traffic
		Schema apps_traff_schema = SCHEMA.getField("apps_traff").schema();
		GenericData.Array<GenericRecord> apps_traff_record = new GenericData.Array<>(apps_traff.size(), apps_traff_schema);
		Schema app_traff_schema = apps_traff_schema.getElementType();
		for (Map.Entry<String, Long[]> app_traff : apps_traff.entrySet()){
			GenericRecord app_traff_record = new GenericData.Record(app_traff_schema);
			app_traff_record.put("appname", app_traff.getKey());
			Schema traff_schema = app_traff_schema.getField("bitraffic").schema();
			// Always two elements, request first and then response, matching the indexes 0 and 1
			// that fromParquet reads back.
			GenericData.Array<Long> traffic_record = new GenericData.Array<>(2, traff_schema);
			traffic_record.add(app_traff.getValue()[0].longValue());
			traffic_record.add(app_traff.getValue()[1].longValue());
			app_traff_record.put("bitraffic", traffic_record);
			apps_traff_record.add(app_traff_record);
		}
		record.put("apps_traff", apps_traff_record);


		// files_used
		Schema files_used_schema = SCHEMA.getField("files_used").schema();
		GenericData.Array<GenericRecord> files_used_record = new GenericData.Array<>(files_used.size(), files_used_schema);
		Schema file_used_schema = files_used_schema.getElementType();
		for (Map.Entry<String, List<String>> file_used : files_used.entrySet()){
			String filename = file_used.getKey();
			List<String> app_list = file_used.getValue();
			GenericRecord file_used_record = new GenericData.Record(file_used_schema);
			file_used_record.put("filename", filename);
			Schema app_list_schema = file_used_schema.getField("app_list").schema();
			GenericData.Array<String> app_list_record = new GenericData.Array<>(app_list.size(), app_list_schema);
			for (String app : app_list){
				app_list_record.add(app);
			}
			file_used_record.put("app_list", app_list_record);
			files_used_record.add(file_used_record);
		}
		record.put("files_used", files_used_record);

		return record;
	}

	/**
	 * Reads every scalar at index 0, and walks each list through its nested group's repeated array
	 * field. Values go through the normal set methods, so repeated entries are merged. The traffic
	 * totals stay 0 and new_sess stays empty.
	 */
	public static UserWritable fromParquet(Group parquet) {
		UserWritable user = new UserWritable();

		String user_id = parquet.getString("id", 0);
		Integer timestamp = parquet.getInteger("date_recorded", 0);
		String domain_id = parquet.getString("domain", 0);
		user.setDomain(domain_id);
		String gw_id = parquet.getString("gw_id", 0);
		user.setMeta(gw_id, user_id, timestamp);

		//geo
		Group geo = parquet.getGroup("geo", 0);
		for (int i = 0; i < geo.getFieldRepetitionCount("array"); i ++){
			user.setGeo(geo.getString("array", i));
		}

		//devices
		Group devices = parquet.getGroup("devices", 0);
		for (int i = 0; i < devices.getFieldRepetitionCount("array"); i ++){
			user.setDevice(devices.getString("array", i));
		}

		// uploaded_size
		Group uploaded_size = parquet.getGroup("uploaded_size", 0);
		for (int i = 0; i < uploaded_size.getFieldRepetitionCount("array"); i ++){
			Group app_uploaded_size = uploaded_size.getGroup("array", i);
			String appname = app_uploaded_size.getString("appname", 0);
			// Reads the value as INT96 and takes the first eight of its bytes as a big-endian
			// long, which is ByteBuffer's default order.
			Long size = ByteBuffer.wrap(app_uploaded_size.getInt96("size", 0).getBytes()).getLong();
			user.setUploadedSize(appname, size);
		}

		// apps_traffic
		Group apps_traff = parquet.getGroup("apps_traff", 0);
		for (int i = 0; i < apps_traff.getFieldRepetitionCount("array"); i ++){
			Group app_traff = apps_traff.getGroup("array", i);
			String appname = app_traff.getString("appname", 0);
			Group bitraffic = app_traff.getGroup("bitraffic", 0);
			// Index 0 is the request byte count and index 1 is the response byte count, in the
			// order toParquetGroup writes them.
			Long req_bytes = ByteBuffer.wrap(bitraffic.getInt96("array", 0).getBytes()).getLong();
			Long rsp_bytes = ByteBuffer.wrap(bitraffic.getInt96("array", 1).getBytes()).getLong();
			user.setAppTraffic(appname, req_bytes, rsp_bytes);
		}

		// files_used
		Group files_used = parquet.getGroup("files_used", 0);
		for (int i = 0; i < files_used.getFieldRepetitionCount("array"); i ++){
			Group file_used = files_used.getGroup("array", i);
			String filename = file_used.getString("filename", 0);
			Group app_list = file_used.getGroup("app_list", 0);
			for (int j = 0; j < app_list.getFieldRepetitionCount("array"); j ++) {
				String appname = app_list.getString("array", j);
				user.setFileUsed(filename, appname);
			}
		}

		return user;
	}
	
	/**
	 * Expects the user id under the key user_id and each value cast to the type shown. A missing
	 * key yields null from get, which then fails when its toString is called. Only failures inside
	 * the date step lead to a null return.
	 */
	public static UserWritable fromLinkedMapWritable(LinkedMapWritable map) {
		Logger logger = Logger.getLogger(UserWritable.class);
		UserWritable user = new UserWritable();
		
		Text id = (Text)map.get(new Text("user_id"));
		
		Text date_obj = (Text)map.get(new Text("date_recorded"));
		Text domain_id = (Text)map.get(new Text("domain"));
		user.setDomain(domain_id.toString());

		Text gw_id = (Text)map.get(new Text("gw_id"));

		// Parses the two-digit-year pattern in the JVM default time zone, then divides the
		// milliseconds by 1000 to get the seconds stored in date_recorded.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd");
		try {
			Date currentDate = simpleDateFormat.parse(date_obj.toString());
			String date_str = String.valueOf(currentDate.getTime()/1000);

			// Any exception in this block is logged and the method returns null, dropping the
			// partly built user. This covers a null date, id or gw_id, a parse failure, or seconds
			// beyond the int range.
			user.setMeta(gw_id.toString(), id.toString(), Integer.parseInt(date_str));
		} catch (Exception e) {
			logger.error("UserWritable: "+e.getMessage());
			return null;
		}
		
		Text up_traff = (Text)map.get(new Text("up_traff"));
		Text down_traff = (Text)map.get(new Text("down_traff"));
		// Both values are parsed from text. A NumberFormatException is not caught here and reaches
		// the caller.
		user.setTraffic(Long.valueOf(up_traff.toString()), Long.valueOf(down_traff.toString()));
		
		//geo
		ArrayWritable geo = (ArrayWritable)map.get(new Text("geo"));
		for (String loc:geo.toStrings())
			user.setGeo(loc);
		
		//devices
		ArrayWritable devices = (ArrayWritable)map.get(new Text("devices"));
		for (String device:devices.toStrings())
			user.setDevice(device);
		
		//app_traffic
		ArrayWritable apps_traff = (ArrayWritable)map.get(new Text("apps_traff"));
		// Each element is a MapWritable holding the appname, req_bytes and rsp_bytes keys,
		// accumulated by app name.
		for(Writable traff:apps_traff.get()) {
			MapWritable app_traff = (MapWritable)traff;
			Text appname = (Text)app_traff.get(new Text("appname"));
			LongWritable req_bytes = (LongWritable)app_traff.get(new Text("req_bytes"));
			LongWritable rsp_bytes = (LongWritable)app_traff.get(new Text("rsp_bytes"));
			user.setAppTraffic(appname.toString(), req_bytes.get(), rsp_bytes.get());
		}
		
		//uploaded_size
		ArrayWritable uploaded_size = (ArrayWritable) map.get(new Text("uploaded_size"));
		for (Writable f_size : uploaded_size.get()) {
			MapWritable size = (MapWritable) f_size;
			Text appname = (Text) size.get(new Text("appname"));
			LongWritable upload_size = (LongWritable)size.get(new Text("size"));
			user.setUploadedSize(appname.toString(), upload_size.get());
		}
		
		// files_used
		ArrayWritable files_used = (ArrayWritable)map.get(new Text("files_used"));
		// Every app in a file's app_list goes through setFileUsed, so duplicates are dropped.
		for (Writable file : files_used.get()) {
			MapWritable file_used = (MapWritable)file;
			Text filename = (Text)file_used.get(new Text("filename"));
			ArrayWritable app_list = (ArrayWritable)file_used.get(new Text("app_list"));
			for (String app : app_list.toStrings()) {
				user.setFileUsed(filename.toString(), app);
			}
		}
		
		return user;
	}
	

	/**
	 * Empties the collections only; id, domain, gw_id, the date and the traffic counters keep
	 * their values.
	 */
	public void clear(){
		new_sess.clear();
		geo.clear();
		apps_traff.clear();
		devices.clear();
		files_used.clear();
		uploaded_size.clear();
	}

	/**
	 * Combines only the collections, with XOR. For apps_traff only the key set is used, because
	 * Long[] hashes by identity and would make equal contents hash differently.
	 */
	@Override
	public int hashCode() {
		return new_sess.hashCode()
				^ geo.hashCode()
				^ apps_traff.keySet().hashCode()
				^ devices.hashCode()
				^ files_used.hashCode()
				^ uploaded_size.hashCode();
	}

	/**
	 * Compares metadata, up and down traffic and every collection by content, ignoring order.
	 * total_traff is not compared. Long[] values are compared element by element through
	 * longValue, because arrays would otherwise compare by identity.
	 */
	@Override
	public boolean equals( Object o ) {
		if ( !(o instanceof UserWritable) )
			return false;

		UserWritable other = (UserWritable) o;
		if ( !Objects.equals(other.id, this.id) ) 
			return false;
		if ( !Objects.equals(other.domain, this.domain) ) 
			return false;
		if ( !Objects.equals(other.gw_id, this.gw_id) ) 
			return false;
		if ( other.date_recorded != this.date_recorded ) 
			return false;

		if ( !Objects.equals(other.up_traff, this.up_traff) )
			return false;
		if ( !Objects.equals(other.down_traff, this.down_traff) )
			return false;
		
		// getNewSess builds a copy on each call, so this size check and the loop below each
		// allocate a list.
		if ( other.getNewSess().size() != this.new_sess.size() )
			return false;
		for(String sess : other.getNewSess()){
			if(!this.new_sess.contains(sess))
				return false;
		}
		if ( other.getGeo().size() != this.geo.size() )
			return false;
		for(String loc : other.getGeo()){
			if(!this.geo.contains(loc))
				return false;
		}

		if ( other.getAllTraffic().size() != this.apps_traff.size() )
			return false;
		HashMap<String, Long[]> t = other.getAllTraffic();
		// The earlier size check plus every key of this being found in t means both key sets are
		// identical.
		for(Map.Entry<String, Long[]> entry:this.apps_traff.entrySet()){
			String key = entry.getKey();
			if ( !t.containsKey(key) )
				return false;

			Long[] value = entry.getValue();
			if ( value[0].longValue() != t.get(key)[0].longValue() )
				return false;
			if ( value[1].longValue() != t.get(key)[1].longValue() )
				return false;
		}
		
		if ( other.getUploadedSize().size() != this.uploaded_size.size() )
			return false;
		HashMap<String, Long> s = other.getUploadedSize();
		for(Map.Entry<String, Long> entry:this.uploaded_size.entrySet()){
			String key = entry.getKey();
			if ( !s.containsKey(key) )
				return false;

			Long value = entry.getValue();
			if ( value.longValue() != s.get(key).longValue() )
				return false;
		}

		if (other.getDevice().length != this.devices.size() )
			return false;
		for(String device:other.getDevice())
			if (!this.devices.contains(device))
				return false;

		if ( other.getAllFilesUsed().size()  != this.files_used.size() )
			return false;
		HashMap<String, List<String>> f = other.getAllFilesUsed();
		for(Map.Entry<String, List<String>> entry : this.files_used.entrySet()){
			String key = entry.getKey();
			if (!f.containsKey(key))
				return false;

			List<String> app_list = entry.getValue();
			List<String> other_app_list = other.getAppFileUsed(key);
			// Lists count as equal when they have the same size and every app here is found in the
			// other list, so order does not matter.
			if (app_list.size() != other_app_list.size())
				return false;
			for(String app : app_list ){
				if (!other_app_list.contains(app))
					return false;
			}
		}

		return true;
	}

	/**
	 * Each collection is written as an int count followed by its entries; readFields depends on
	 * this exact order. writeUTF throws UTFDataFormatException for a string whose encoded form
	 * exceeds 65535 bytes, and a null string or counter fails.
	 */
	@Override
	public void write( DataOutput out ) throws IOException {
		out.writeUTF(domain);
		out.writeUTF(gw_id);
		out.writeUTF(id);
		out.writeInt(date_recorded);

		out.writeLong(up_traff);
		out.writeLong(down_traff);
		out.writeLong(total_traff);

		out.writeInt(new_sess.size());
		for(String sess : new_sess){
			out.writeUTF(sess);
		}
		
		out.writeInt(geo.size());
		for(String loc : geo){
			out.writeUTF(loc);
		}

		out.writeInt(apps_traff.size());
		for(Map.Entry<String, Long[]> entry : apps_traff.entrySet()){
			out.writeUTF(entry.getKey());
			Long[] traff = entry.getValue();
			out.writeLong(traff[0]);
			out.writeLong(traff[1]);
		}
		
		out.writeInt(uploaded_size.size());
		for(Map.Entry<String, Long> entry : uploaded_size.entrySet()){
			out.writeUTF(entry.getKey());
			Long size = entry.getValue();
			out.writeLong(size);
		}

		out.writeInt(devices.size());
		for(String device : devices){
			out.writeUTF(device);
		}
		out.writeInt(files_used.size());
		for(Map.Entry<String, List<String>> entry : files_used.entrySet()){
			out.writeUTF(entry.getKey());
			List<String> app_list = entry.getValue();
			out.writeInt(app_list.size());
			for (String app : app_list){
				out.writeUTF(app);
			}
		}

	}

	/**
	 * Reads fields in write's order and replaces each collection with a new one. Maps previously
	 * returned by getAllTraffic or getUploadedSize no longer reflect this object afterwards.
	 */
	@Override
	public void readFields( DataInput in ) throws IOException {
		domain = in.readUTF();
		gw_id = in.readUTF();
		id = in.readUTF();
		date_recorded = in.readInt();

		up_traff = in.readLong();
		down_traff = in.readLong();
		total_traff = in.readLong();

		int size = in.readInt();
		new_sess = new TreeSet<>();
		for(int i=0; i < size; i ++){
			new_sess.add(in.readUTF());
		}

		size = in.readInt();
		geo = new TreeSet<>();
		for(int i=0; i < size; i ++){
			geo.add(in.readUTF());
		}

		size = in.readInt();
		apps_traff = new HashMap<>();
		for(int i=0; i < size; i ++){
			String app = in.readUTF();
			long req = in.readLong();
			long rsp = in.readLong();
			Long[] traff = new Long[2];
			traff[0] = req;
			traff[1] = rsp;
			apps_traff.put(app, traff);
		}
		
		size = in.readInt();
		uploaded_size = new HashMap<>();
		for(int i = 0; i < size; i ++ ) {
			String app = in.readUTF();
			long u_size = in.readLong();
			uploaded_size.put(app, u_size);
		}

		size = in.readInt();
		devices = new TreeSet<>();
		for(int i=0; i < size; i ++){
			devices.add(in.readUTF());
		}
		
		size = in.readInt();
		files_used = new HashMap<>();
		for(int i=0; i < size; i ++){
			String file = in.readUTF();
			int app_list_size = in.readInt();
			List<String> app_list = new ArrayList<>();
			for (int j=0; j < app_list_size; j ++){
				String app = in.readUTF();
				app_list.add(app);
			}
			files_used.put(file, app_list);
		}
	}

	/**
	 * Returns 0 for every argument, so any sort or grouping by this key treats all instances as
	 * equal.
	 */
	@Override
	public int compareTo( Object o ) {
		return 0;
	}

	/**
	 * Builds the JSON by hand. JsonCharEscape.quote is applied to app names and filenames, while
	 * id, domain, gw_id, geo and devices are appended as they are. new_sess is not written.
	 */
	public String toJson() {
		int count = 1;
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"user_id\":\"" + this.id);
		sb.append("\",");

		sb.append("\"domain\":\"" + this.domain);
		sb.append("\",");
		sb.append("\"gw_id\":\"" + this.gw_id);
		sb.append("\",");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Multiplying by 1000L widens to long, which keeps the millisecond value from overflowing
		// int, e.g. 1700000000 * 1000 = 1.7e12. The date is formatted in the JVM default time zone.
		sb.append("\"date_recorded\":\"" + simpleDateFormat.format(new Date(this.date_recorded * 1000L)));
		sb.append("\",");
		sb.append("\"up_traff\":" + this.up_traff.toString());
		sb.append(",");
		sb.append("\"down_traff\":" + this.down_traff.toString());
		sb.append(",");
		sb.append("\"total_traff\":" + this.total_traff.toString());
		sb.append(",");

		sb.append("\"geo\":[");
		for(Iterator<String> geo_iter = this.geo.iterator(); geo_iter.hasNext();){
			String str = geo_iter.next();
			sb.append("\"" + str + "\"");
			if (geo_iter.hasNext())
				sb.append(",");
		}
		sb.append("],");

		sb.append("\"devices\":[");
		for(Iterator<String> device_iter = this.devices.iterator(); device_iter.hasNext();){
			String str = device_iter.next();
			sb.append("\"" + str + "\"");
			if (device_iter.hasNext())
				sb.append(",");
		}
		sb.append("],");

		sb.append("\"apps_traff\":[");
		for(Map.Entry<String, Long[]> entry : this.apps_traff.entrySet() ){
			sb.append("{");
			sb.append("\"appname\":\"" + JsonCharEscape.quote(entry.getKey()));
			sb.append("\",");
			sb.append("\"req_bytes\":" + entry.getValue()[0].toString());
			sb.append(",");
			sb.append("\"rsp_bytes\":" + entry.getValue()[1].toString());
			sb.append("}");
			// count is the 1-based position of the entry, so a comma follows all but the last.
			// With three apps, positions 1 and 2 get commas and position 3 does not.
			if ( count < this.apps_traff.size() ){
				sb.append(",");
			}
			count += 1;
		}
		sb.append("],");

		count = 1;
		sb.append("\"uploaded_size\":[");
		for(Map.Entry<String, Long> entry : this.uploaded_size.entrySet() ){
			sb.append("{");
			sb.append("\"appname\":\"" + JsonCharEscape.quote(entry.getKey()));
			sb.append("\",");
			sb.append("\"size\":" + entry.getValue().toString());
			sb.append("}");
			if ( count < this.uploaded_size.size() ){
				sb.append(",");
			}
			count += 1;
		}
		sb.append("],");

		count = 1;
		sb.append("\"files_used\":[");
		for(Map.Entry<String, List<String>> entry : this.files_used.entrySet() ){
			sb.append("{");
			sb.append("\"filename\":\"" + JsonCharEscape.quote(entry.getKey() ));
			sb.append("\",");
			sb.append("\"app_list\":[");

			List<String> app_list = entry.getValue();
			int app_count = 1;
			for(String app : app_list){
				sb.append("\"" + JsonCharEscape.quote(app) + "\"");
				if (app_count < app_list.size() ){
					sb.append(",");
				}
				app_count += 1;
			}
			sb.append("]");
			sb.append("}");
			if ( count < this.files_used.size() ){
				sb.append(",");
			}
			count += 1;
		}
		sb.append("]");

		sb.append("}");
		return sb.toString();
	}

	@Override
	public String toString() {
		// Gson serializes the instance fields by reflection under their Java names, so the output
		// includes new_sess and uses id rather than user_id. The static SCHEMA is skipped by
		// Gson's default exclusion.
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	/**
	 * Writes through write into memory and copies the bytes out before the stream is closed
	 * quietly in finally.
	 */
	public static byte[] serialize( WritableComparable writable ) throws IOException {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = null;
		try {
			dataOut = new DataOutputStream( bytesOut );
			writable.write( dataOut );
			return bytesOut.toByteArray();
		} finally {
			IOUtils.closeQuietly( dataOut );
		}
	}

	/**
	 * Needs a no-argument constructor that newInstance can call. If instantiation fails, the
	 * asserts act only when assertions are enabled; otherwise the method returns null. An
	 * IOException from readFields reaches the caller, and closeQuietly still runs.
	 */
	public static <T extends WritableComparable> T asWritable( byte[] bytes, Class<T> clazz ) throws IOException {
		T result = null;
		DataInputStream dataIn = null;

		try {
			result = clazz.newInstance();
			ByteArrayInputStream in = new ByteArrayInputStream( bytes );
			dataIn = new DataInputStream( in );
			result.readFields( dataIn );
		}
		catch ( InstantiationException e ) {
			assert ( false ); // should never happen for objects that are serialized
		}
		catch ( IllegalAccessException e ) {
			assert ( false ); // should never happen for objects that are serialized
		}
		finally {
			IOUtils.closeQuietly( dataIn );
		}
		return result;
	}
}
