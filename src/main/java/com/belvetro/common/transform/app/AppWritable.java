/*
 * Holds one application's usage record and moves it between storage formats. The record has
 * identity fields, a timestamp in seconds and a flag, plus sorted location and device sets,
 * per-user request/response byte counters, a file-to-users map and three scalar traffic totals.
 * Instances come from an Elasticsearch-Hadoop LinkedMapWritable or a Parquet Group, are merged
 * with aggregate, and leave as Hadoop Writable bytes (write/readFields, serialize/asWritable), an
 * Avro GenericRecord or a hand-built JSON string. The user and file maps are handed out by
 * reference, so callers that change them change this object.
 */
package com.belvetro.common.transform.app;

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
 * Implementing WritableComparable lets Hadoop move instances through write and readFields and use
 * them where a comparable type is required.
 */
public class AppWritable implements WritableComparable {
	
	private String	name;
	private String	domain;
	private String 	gw_id ;
	/**
	 * Seconds since the epoch: fromLinkedMapWritable stores getTime()/1000 here, and toJson
	 * multiplies by 1000L before formatting.
	 */
	private int		date_recorded ;
	/**
	 * Once set it is only raised: setSauctionedFlag and aggregate can set it to true, and clear
	 * leaves it unchanged; only readFields can put it back to false.
	 */
	private boolean b_sauctioned;
	
	// assume and support multi geo-location and devices
	private Set<String>	geo;
	/**
	 * Both geo and devices are TreeSets, so duplicates collapse and write, toJson and the Avro
	 * record see them in sorted string order; a TreeSet with natural ordering rejects null
	 * elements.
	 */
	private Set<String>	devices;
	
	// user_id, req_bytes, rsp_bytes
	private HashMap<String, Long[]> users_traff;
	// filename, (user_id)
	private HashMap<String, List<String>> files_stored;
	
	/**
	 * setTraffic keeps total_traff equal to up plus down, and aggregate adds each of the three
	 * separately, so the sum stays equal after merging.
	 */
	public Long total_traff;
	public Long up_traff;
	public Long down_traff;
	
	public String type;
	
	/**
	 * Avro record with seven fields in the order name, domain, gw_id, date_recorded, geo, devices,
	 * users_traff; toParquetGroup writes by these positions, so reordering fields here changes
	 * what each index means. The flag, type, scalar totals and files_stored have no field.
	 */
	public static final Schema SCHEMA = new Schema.Parser().parse(
			"{\n" +
			"  \"type\": \"record\",  " +
			"\"name\": \"AppWritable\",  " +
			"\"fields\": [" +
			"    {\"name\": \"name\", \"type\": \"string\"}," +
			"    {\"name\": \"domain\", \"type\": \"string\"}," +
			"    {\"name\": \"gw_id\", \"type\": \"string\"}," +
			"    {\"name\": \"date_recorded\", \"type\": \"int\"}," +
			"    {\"name\": \"geo\", \"type\": {\"type\":\"array\", \"name\":\"addr\", \"items\": \"string\"}}," +
			"    {\"name\": \"devices\", \"type\": {\"type\":\"array\", \"name\":\"device\", \"items\": \"string\"}}," +
			"    {\"name\": \"users_traff\", \"type\": {\"type\":\"array\", " +
			" \"items\": {" +
			"       \"type\": \"record\"," +
			"       \"name\": \"user_traff\"," +
			"       \"fields\" : [" +
			"            {\"name\": \"user\", \"type\":\"string\"}," +
			"            {\"name\": \"bitraffic\", \"type\":{\"type\":\"array\", \"name\":\"traffic\", \"items\":\"long\"}}" +
			"       ]" +
			"    }}}" +
			"  ]" +
			"}");

	/**
	 * Every field starts non-null, as empty strings, zeros or empty collections, so aggregate,
	 * write, toJson and equals can run on a fresh instance without null checks.
	 */
	public  AppWritable() {
		name = "";
		domain = "";
		gw_id = "";
		date_recorded = 0;
		b_sauctioned = false;
		geo = new TreeSet<String>() ;
		devices = new TreeSet<String>();
		users_traff = new HashMap<String, Long[]> ();
		files_stored = new HashMap<String, List<String>>();
		
		total_traff = 0L;
		up_traff = 0L;
		down_traff = 0L;
		type = "";
		
	}

	
	/**
	 * The timestamp is taken as seconds; the other fields are left as they are.
	 */
	public void setMeta( String _gw_id, String _name, int timestamp ) {
		gw_id = _gw_id;
		name = _name;
		date_recorded = timestamp;
		
	}
	
	
	
	
	public void setSauctionedFlag(){
		b_sauctioned = true;
	}
	
	public boolean isSauctioned() {
		return b_sauctioned;
	}
	
	public void setDomain( String _domain ) {
		
		domain = _domain;
		
	}
	public String getDomain() {
		
		return domain;
		
	}
	public String getName() {
		return name;
	}
	public int getDate() {
		return date_recorded;
	}
	
	
	public void setGeo( String loc){
		geo.add(loc);
	}
	
	/**
	 * Returns a new list, so callers cannot change the set; its order is the sorted set order.
	 */
	public List<String> getGeo(){

		return new ArrayList<String>( geo );
				
	}
	
	public int getNumGeo() {
		return geo.size();
	}
	
	public void setDevice( String device ) {
		devices.add(device);
	}
	
	/**
	 * The array is a copy in sorted order.
	 */
	public String[]	getDevice() {
		return devices.toArray(new String[devices.size()]);
	}
	
	public int getNumDevice() {
		return devices.size();
	}

	// user ID, request bytes, response bytes
	public void setUserTraffic( String user, Long req, Long rsp) {

		// Adds to an existing user's counters instead of replacing them: calling with ("u", 10, 5)
		// and then ("u", 3, 2) leaves [13, 7]. The array is changed in place, so the put stores
		// the same array again.
		if (users_traff.containsKey(user)) {

			Long[] old_traff = users_traff.get(user);
			old_traff[0] += req;
			old_traff[1] += rsp;
			
			users_traff.put(user, old_traff);
			
		} else {

			Long traff [] = new Long[2];
			traff[0] = req;
			traff[1] = rsp;
			
			users_traff.put(user, traff);			
		}
		
	}		
		
	// application type, up traffic, down traffic
	public void setTraffic( String app_type, Long req, Long rsp) {
		
		// Replaces the totals instead of adding to them: req 100 and rsp 40 give up 100, down 40
		// and total 140.
		type = app_type;

		up_traff = req;
		down_traff = rsp;
		total_traff = req + rsp;
		
	}


	// return an array of Long, user_traff[0] is up, user_traff[1] is down
	// total up and down traffic of all users who use this app
	public Long[] getUserTraffic( ) {
		
		// Sums across all users starting from zero, so an empty map yields [0, 0]; users
		// {a:[10,5], b:[3,2]} yield [13, 7].
		Long []traff = new Long[2];
		traff[0] = 0L;
		traff[1] = 0L;
		
		for ( Map.Entry<String, Long []> entry : users_traff.entrySet() ) {
			
			traff[0] += entry.getValue()[0];
			traff[1] += entry.getValue()[1];
			
		}
		
		return traff;
	}
	
	public HashMap<String, Long[]> getAllUserTraffic() {
		
		// The live map: aggregate reads another instance's traffic through this, and equals
		// compares against it.
		return users_traff;
		
	}
	
	// for a given user, return up/down traffic of an application
	public	Long[]	getAppTraffic( String user) {
		// Returns null for an unknown user; the returned array is the stored one.
		return users_traff.get(user);
	}
	
	// filename, userid1, userid2, userid3, userid4 .....
	public void setFileStored( String filename, String user_id) {
		
		// Keeps each user at most once per file; the list keeps the order of first insertion.
		if ( files_stored.containsKey(filename)) {
			List<String> old_val = files_stored.get(filename);
			if ( !old_val.contains(user_id))	{
				old_val.add(user_id);
				files_stored.put(filename, old_val);
			}
			
		} else {
			List<String> user_list = new ArrayList<String>();
			user_list.add(user_id);
			files_stored.put(filename, user_list);
		}
	}
	
	public HashMap<String, List<String>> getAllFilesStored() {
		return files_stored;
	}
	
	public List<String> getUsersByFile ( String filename ){
			
		// Returns null for an unknown file.
		return files_stored.get(filename);
		
	}
	
	/**
	 * Merges info into this object and returns this. The domain is taken only if this one is
	 * empty, the flag is ORed, and the sets are unioned. A non-empty type from info overwrites
	 * this one. The scalar totals are summed, and per-user counters and file lists merge through
	 * setUserTraffic and setFileStored. name, gw_id and date_recorded stay those of this object.
	 * Example: up_traff 10 merged with 5 gives 15, and user u [1,2] merged with [3,4] gives [4,6].
	 */
	public AppWritable aggregate( AppWritable info ) throws IOException {
		
		if ( domain.isEmpty()) {
			domain = info.getDomain();
		}
		
		if ( info.isSauctioned()) {
			b_sauctioned = true;
		}
		
		for( String loc : info.getGeo() ){
			geo.add(loc);
		}
		
		for( String dev : info.getDevice() ) {
			devices.add(dev);
		}
	
		if ( !info.type.isEmpty()) {
			type = info.type;
		}
		
		up_traff += info.up_traff;
		down_traff += info.down_traff;
		total_traff += info.total_traff;
		for ( Map.Entry<String, Long[]> entry : info.getAllUserTraffic().entrySet() ) {
			
			String user = entry.getKey();
			Long traff[] = entry.getValue();
			
			// for each user, add traffic
			setUserTraffic(user, traff[0], traff[1]);
			
		}
		
		for ( Map.Entry < String, List<String> > entry : info.getAllFilesStored().entrySet() ) {
			String filename = entry.getKey();
			List<String> users = entry.getValue();
			
			for ( String user : users ) {
				setFileStored( filename, user );
			}
		}

		return this;
	}
	
	
	/**
	 * Builds the Avro record by field position in SCHEMA, so index 1 is domain and 2 is gw_id,
	 * whatever order the puts come in. Each user becomes a nested record holding the name and a
	 * two-element long array [request, response], listed in HashMap iteration order.
	 */
	public GenericRecord toParquetGroup() {
		
		GenericRecord record = new GenericData.Record(SCHEMA);
		record.put( 0, name );
		record.put( 2, gw_id );
		record.put( 1, domain );
		record.put( 3, date_recorded );
		
		
		// geo (array)
		Schema geo_schema = SCHEMA.getField("geo").schema();
	    GenericData.Array<String> loc = new GenericData.Array<String>(geo.size(), geo_schema);
		for( String addr : geo ) {
			loc.add(addr);
		}
		record.put(4, loc);
        
        // devices
		Schema devices_schema = SCHEMA.getField("devices").schema();
		GenericData.Array<String> device_objs = new GenericData.Array<String>(devices.size(), devices_schema );
		for( String device : devices ) {
			device_objs.add(device);
		}
        record.put( 5, device_objs );
        
        // analyzable data field
        Schema users_traff_schema = SCHEMA.getField("users_traff").schema();
        GenericData.Array<GenericRecord> users_traff_record = new GenericData.Array<GenericRecord>(users_traff.size(),users_traff_schema);
        
        // The element type of the users_traff array schema is the user_traff record schema, which
        // each per-user record is built from.
        Schema user_traff_schema = users_traff_schema.getElementType();
        for ( Map.Entry<String, Long[]> user_traff : users_traff.entrySet() ){
        	
        	GenericRecord user_traff_record = new GenericData.Record(user_traff_schema);
        	user_traff_record.put( 0, user_traff.getKey() );
        	
        	Schema traff_schema = user_traff_schema.getField("bitraffic").schema();
            GenericData.Array<Long> traffic_record = new GenericData.Array<Long>(2,traff_schema);
            
            traffic_record.add( user_traff.getValue()[0]);
            traffic_record.add( user_traff.getValue()[1]);
            user_traff_record.put( 1, traffic_record );
            
            
            users_traff_record.add(user_traff_record);
        }
        
        record.put( 6, users_traff_record );
		
        return record;
		
	}
	
	
	/**
	 * Reads a Parquet Group whose arrays are nested groups with a repeated field named "array";
	 * getFieldRepetitionCount gives each array's length. Traffic values are read as INT96
	 * binaries, and ByteBuffer.getLong takes the first eight bytes in big-endian order. The flag,
	 * type, scalar totals and files stay at constructor defaults.
	 */
	public static  AppWritable fromParquet( Group parquet ) {
		
		AppWritable app = new AppWritable();
		
		String name 			= parquet.getString("name", 0);
		int timestamp 			= parquet.getInteger("date_recorded", 0);
		String gw_id 			= parquet.getString("gw_id", 0);
		String domain_id 		= parquet.getString("domain", 0);
		
		app.setDomain(domain_id);
		app.setMeta( gw_id, name, timestamp );
		
		// save geo info
		Group geo = parquet.getGroup("geo", 0);		
		for ( int i=0; i<geo.getFieldRepetitionCount("array");i++ ) {
			app.setGeo(geo.getString("array", i));
		}
				
		// save devices info
		Group devices = parquet.getGroup("devices", 0);
		for ( int i=0; i<devices.getFieldRepetitionCount("array");i++ ) {
			app.setDevice(devices.getString("array", i));
		}
		
		// users_traff: array[ list[user, bitraffic]]
		Group users_traff = parquet.getGroup("users_traff", 0 );
		for ( int i=0; i<users_traff.getFieldRepetitionCount("array");i++ ) {
			Group user_traff = users_traff.getGroup("array", i);
			
			String user 			= user_traff.getString("user", 0);
			Group bitraffic			= user_traff.getGroup("bitraffic", 0);
			Long req_bytes			= ByteBuffer.wrap( bitraffic.getInt96("array", 0).getBytes()).getLong();
			Long rsp_bytes			= ByteBuffer.wrap( bitraffic.getInt96("array", 1).getBytes()).getLong();
			
			app.setUserTraffic( user, req_bytes, rsp_bytes );
		}
		
		return app;
	}

	
	
	/**
	 * Expects fixed keys with fixed Writable types: Text for strings, dates and totals,
	 * BooleanWritable for the flag, ArrayWritable for lists, and MapWritable per user and per
	 * file. A missing or unparsable name, gw_id, domain or date is caught, logged, and turned into
	 * a null return, so callers must check for null. The same problem in any later key throws to
	 * the caller instead.
	 */
	public static AppWritable fromLinkedMapWritable( LinkedMapWritable map ) {

		Logger logger = Logger.getLogger( AppWritable.class);
		
		AppWritable app = new AppWritable();
		
		Text name 						= (Text) map.get( new Text("name") );
		Text gw_id					 	= (Text) map.get( new Text("gw_id") );
		Text domain 					= (Text) map.get( new Text("domain") );
		Text date_obj					= (Text) map.get( new Text("date_recorded") );
		// Parsed in the JVM default time zone; SimpleDateFormat places the two-digit year "yy"
		// within a window around the current time.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd");		
		String date_str;
		
		try {
			Date currentDate =	simpleDateFormat.parse(date_obj.toString());
			// Milliseconds divided by 1000 give seconds. Integer.parseInt then rejects values
			// above 2147483647, which the catch turns into a null return.
			date_str = String.valueOf(currentDate.getTime()/1000);
		
			app.setDomain(domain.toString());
			app.setMeta( gw_id.toString(), name.toString(), Integer.parseInt(date_str) );
		} catch ( Exception e ) {
			logger.error( "AppWritable: " + e.getMessage() );
			return null;
		}
		
		
		BooleanWritable b_sauctioned	= (BooleanWritable) map.get( new Text("is_sauctioned") );
		if ( b_sauctioned.get() ) {
			app.setSauctionedFlag();
		}
		
		Text app_type					= (Text) map.get( new Text("type") );
		Text up_traff					= (Text) map.get( new Text("up_traff") );
		Text down_traff					= (Text) map.get( new Text("down_traff") );
		// Long.valueOf throws NumberFormatException for non-numeric text, and nothing here catches
		// it.
		app.setTraffic( app_type.toString(), Long.valueOf(up_traff.toString()),
						Long.valueOf(down_traff.toString()) );
		
		ArrayWritable geo = (ArrayWritable) map.get( new Text("geo") );
		for ( String loc : geo.toStrings() ) {
			app.setGeo(loc);
		}
				
		// save devices info
		ArrayWritable devices = (ArrayWritable) map.get( new Text("devices") );
		for ( String device : devices.toStrings() ) {
			app.setDevice(device);
		}
		
		// users_traff: user, bitraffic | array[ list[user, bitraffic]]
		ArrayWritable users_traff 
			= (ArrayWritable) map.get( new Text("users_traff") );
		// Each element is a MapWritable with user, req_bytes and rsp_bytes; a user listed twice
		// has both entries added together by setUserTraffic.
		for ( Writable traff : users_traff.get() ) {
			MapWritable user_traff = (MapWritable) traff;
			
			Text username 			= (Text) user_traff.get( new Text("user") );
			LongWritable req_bytes	= (LongWritable) user_traff.get( new Text("req_bytes") );
			LongWritable rsp_bytes	= (LongWritable) user_traff.get( new Text("rsp_bytes") );

			app.setUserTraffic( username.toString(), req_bytes.get(), rsp_bytes.get() );
		}
		
		
		//save files_stored
		ArrayWritable files_stored 
			= (ArrayWritable) map.get( new Text("files_stored") );
		// Each element is a MapWritable holding a filename and an ArrayWritable user_list;
		// setFileStored drops repeated users.
		for ( Writable file : files_stored.get() ) {
			MapWritable file_stored = (MapWritable) file;
			Text filename = (Text) file_stored.get( new Text("filename") );
			ArrayWritable user_list = (ArrayWritable) file_stored.get( new Text("user_list") );
			for ( String user : user_list.toStrings() )
				app.setFileStored(filename.toString(), user );
		}
		
		return app;
		
	}
		
	
	
	/**
	 * Empties only the four collections; the strings, timestamp, flag, type and scalar totals keep
	 * their values.
	 */
	public void clear() {

		geo.clear();
		devices.clear();
		users_traff.clear();
		files_stored.clear();
		
	}
	
	
	
	/**
	 * Built only from the collections, so objects that differ only in scalar fields share a hash.
	 * Of users_traff only the users count, as its arrays hash by identity.
	 */
	@Override
  public int hashCode(){
		return geo.hashCode() 
				^ devices.hashCode() 
				^ users_traff.keySet().hashCode() 
				^ files_stored.hashCode();
  }
  

	/**
	 * Compares the strings and numbers by value, but not total_traff. Sets and maps are compared
	 * by size and then containment, so order does not matter. Per-user counters are compared by
	 * long value, and each file's user list by size and membership.
	 */
	@Override
  public boolean equals(Object o) {
		
    if ( !(o instanceof AppWritable)) return false;

    AppWritable other = (AppWritable) o;
    
    
    if ( !Objects.equals(other.name, name) )
    	return false;
    
    if ( !Objects.equals(other.gw_id, gw_id) )
    	return false;
    
    if ( !Objects.equals(other.domain, domain) )
    	return false;
    
    if (other.date_recorded != date_recorded )
    	return false;
    
    if (other.b_sauctioned != b_sauctioned )
    	return false;
    
    if ( !Objects.equals(other.type, type) )
    	return false;

    if ( !Objects.equals(other.up_traff, up_traff) )
    	return false;
    
    if ( !Objects.equals(other.down_traff, down_traff) )
    	return false;
    	
		 	
		 if ( other.getGeo().size() != geo.size() )
	    	return false;
		 	
		 for ( String loc : other.getGeo() ) {
			if ( !geo.contains(loc ) ) {

		    	return false;
			}
		 }
		 
		 if ( other.getDevice().length != devices.size() )
		    	return false;
		 
		 // compare list of devices
		 for ( String device : other.getDevice() ) {
			if ( !devices.contains(device ) ) {

		    	return false;
			}
		 }

		 if ( other.getAllUserTraffic().size() != users_traff.size() )
		    	return false;  
		  
		 HashMap<String,Long[]> t = other.getAllUserTraffic();
		 for ( Map.Entry< String,Long[] > entry : users_traff.entrySet() ) {
			 String key = entry.getKey();
			 if ( !t.containsKey( key ) )
					return false;
			 
			 Long value[] = entry.getValue();
			 // longValue is needed because == on two Long objects compares identity, which differs
			 // for equal values outside the small boxed-value cache.
			 if ( value[0].longValue() != t.get(key)[0].longValue() )
					return false;
			 
			 if ( value[1].longValue() != t.get(key)[1].longValue() )
						return false;
		 
		 }
		 
		 if ( other.getAllFilesStored().size() != files_stored.size() )
			 return false;
		 HashMap<String, List<String>> f =  other.getAllFilesStored();
		 for ( Map.Entry< String,List<String> > entry : files_stored.entrySet() ) {
			 String key = entry.getKey();
			 if ( !f.containsKey(key) )
				 return false;
			 
			 List<String> user_list = entry.getValue();
			 List<String> other_user_list = other.getUsersByFile(key);
			 
			 if ( user_list.size() != other_user_list.size() ) 
				 return false;
			 
			 for ( String user: user_list ) {
				 if ( !other_user_list.contains(user) )
					 return false;
			 }
		 }
    return true;
		 
  }

	/**
	 * The field order and the int count written before each collection must match readFields
	 * exactly, since the reader is purely positional. writeUTF throws on null and on strings whose
	 * modified UTF-8 form exceeds 65535 bytes.
	 */
	@Override
	public void write(DataOutput out) throws IOException {

		
		out.writeUTF(domain);
		out.writeUTF(gw_id);
		out.writeUTF(name);
		out.writeInt(date_recorded);
		out.writeBoolean(b_sauctioned);
		
		out.writeUTF(type);
		out.writeLong(up_traff);
		out.writeLong(down_traff);
		out.writeLong(total_traff);
		
		out.writeInt(geo.size());
		for ( String loc : geo ) {
			out.writeUTF(loc);
		}
		
		out.writeInt(devices.size());
		for ( String device : devices ) {
			out.writeUTF(device);
		}
		
		out.writeInt(users_traff.size());
		for ( Map.Entry< String,Long[] > entry : users_traff.entrySet() ) {
			out.writeUTF(entry.getKey());
			
			Long traff[] = entry.getValue();
			out.writeLong(traff[0]);
			out.writeLong(traff[1]);
		}
		
		out.writeInt(files_stored.size());
		for ( Map.Entry<String, List<String>> entry : files_stored.entrySet() ) {
			out.writeUTF(entry.getKey());
			List<String> user_list = entry.getValue();
			out.writeInt(user_list.size());
			for ( String user : user_list ) {
				out.writeUTF(user);
			}
		}
		
	}

	/**
	 * Replaces every collection with a new one, so maps obtained earlier through the getters no
	 * longer belong to this object. A user repeated in the stream keeps only its last counters,
	 * because put overwrites.
	 */
	@Override
	public void readFields(DataInput in) throws IOException {
		
		domain 					= in.readUTF();
		gw_id					= in.readUTF();
		name					= in.readUTF();
		date_recorded 			= in.readInt();
		b_sauctioned			= in.readBoolean();
		
		type 					= in.readUTF();
		up_traff				= in.readLong();
		down_traff				= in.readLong();
		total_traff				= in.readLong();

		int size = in.readInt();	// TreeSet
		geo = new TreeSet<String>();
		for ( int i=0; i<size; i++ ) {
			geo.add( in.readUTF() );
		}

		size = in.readInt(); // TreeSet
		devices = new TreeSet<String>();
		for ( int i=0; i<size; i++ ) {
			devices.add( in.readUTF() );
		}

		
		size = in.readInt(); // HashMap

		users_traff = new HashMap<String, Long[]> ( );
		for ( int i=0; i < size; i++ ) {
			String user = in.readUTF();
			long req = in.readLong();
			long rsp = in.readLong();

			Long[] traff = new Long[2];
			traff[0] = req;
			traff[1] = rsp;
			users_traff.put(user, traff);
		}
		
		size = in.readInt(); // HashMap
		files_stored = new HashMap<String, List<String>> ( );
		for ( int i=0; i < size; i++ ) {
			String file = in.readUTF();
			int user_list_size = in.readInt(); 
			List<String> user_list = new ArrayList<String>();
			for ( int j=0; j < user_list_size; j++ ) {
				String user = in.readUTF();
				user_list.add(user);
			}
			files_stored.put(file, user_list);
		}

	}

	
	/**
	 * Builds the JSON by hand; only name and filenames pass through JsonCharEscape.quote, and the
	 * other strings are appended unchanged. The flag is emitted as a quoted string and the traffic
	 * numbers unquoted.
	 */
	public String toJson(){
		
		int count = 1;
		StringBuilder sb = new StringBuilder();
		sb.append("{");

		sb.append("\"name\":" + "\"" + JsonCharEscape.quote(name) );
		sb.append("\",");
		
		sb.append("\"domain\":" + "\"" + domain);
		sb.append("\",");

		sb.append("\"gw_id\":" + "\"" + gw_id);
		sb.append("\",");
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		sb.append("\"date_recorded\":" + "\"" +
				simpleDateFormat.format(new Date( date_recorded * 1000L ) ) );
		sb.append("\",");
		
		sb.append("\"is_sauctioned\":" + "\"" + b_sauctioned);
		sb.append("\",");

		sb.append("\"type\":" + "\"" + type);
		sb.append("\",");

		sb.append("\"up_traff\":" + up_traff.toString() );
		sb.append(",");
		
		sb.append("\"down_traff\":" + down_traff.toString() );
		sb.append(",");

		sb.append("\"total_traff\":" + total_traff.toString() );
		sb.append(",");

		sb.append("\"geo\":[" );
		Iterator<String> geo_iter = geo.iterator();
		while ( geo_iter.hasNext() ) {
			String str = geo_iter.next();
			sb.append( "\"" + str + "\"" );
			if (geo_iter.hasNext() )
				sb.append(",");
		}
		sb.append("],");

		sb.append("\"devices\":[" );
		Iterator<String> device_iter = devices.iterator();
		while ( device_iter.hasNext() ) {
			String str = device_iter.next();
			sb.append( "\"" + str + "\"" );
			if (device_iter.hasNext() )
				sb.append(",");
		}
		sb.append("],");
		
		
		
		sb.append("\"users_traff\":[");
		for ( Map.Entry< String,Long[] > entry : users_traff.entrySet() ) {
			sb.append("{");

			sb.append("\"user\":" +  "\"" + entry.getKey() );
			sb.append("\",");
			
			sb.append("\"req_bytes\":" + entry.getValue()[0].toString() );		
			sb.append(",");

			sb.append("\"rsp_bytes\":" +entry.getValue()[1].toString() );
			sb.append("}");
			
			// count starts at 1 and a comma follows each entry while count is below the size, so
			// three users get commas after the first and second only; count is reset before the
			// files loop.
			if ( count < users_traff.size() ) {
				sb.append(",");
			}
			count ++;
		}
		sb.append("],");
		
		count = 1;
		sb.append("\"files_stored\":[");
		for ( Map.Entry< String, List<String> > entry : files_stored.entrySet() ) {
			sb.append("{");
			
			sb.append("\"filename\":" + "\"" + JsonCharEscape.quote(entry.getKey()) );
			sb.append("\",");
			
			sb.append("\"user_list\":[");
			List<String> user_list = entry.getValue();
			int user_count = 1 ;
			for ( String user : user_list ) {
				sb.append("\"" + user + "\"");
				if ( user_count < user_list.size() ) {
					sb.append(",");
				}
				user_count ++;
			}
			sb.append("]");
			
			sb.append("}");
			if ( count < files_stored.size() ) {
				sb.append(",");
			}
			count ++;
		}
		sb.append("]");
		
		sb.append("}");
		
		return sb.toString();
	}
	
	
	@Override
	public String toString(){
		
		// Gson serializes the fields by reflection, including private ones, so the keys follow the
		// Java field names and the output differs from toJson.
		Gson gson = new Gson();
		return gson.toJson( this );
		
	}
	
	

	/**
	 * DataOutputStream writes straight through to the byte stream without buffering, so
	 * toByteArray already holds everything before the stream is closed; closeQuietly ignores
	 * errors on close.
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
	 * Needs a public no-argument constructor for newInstance. If instantiation fails and
	 * assertions are off, null is returned; IOExceptions from readFields propagate.
	 * asWritable(serialize(x), AppWritable.class) yields an object equal to x.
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
	 		// This should really never happen.
	 		assert false;
	 	} catch (IllegalAccessException e) {
	 		// This should really never happen.
	 		assert false;
	 	} finally {
	 		IOUtils.closeQuietly(dataIn);
	 	}
	 	return result;
	}


	// no ordering is defined; all instances compare as equal
	@Override
	public int compareTo(Object o) {
		return 0;
	}

}
