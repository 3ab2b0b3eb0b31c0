/*
 * Holds one file's record as a Hadoop key/value type: its name, type, domain, gateway, a recorded
 * day in epoch seconds, a sorted set of user ids and, for each activity, a list of distinct
 * transaction entries. Records are built from an Elasticsearch document by fromLinkedMapWritable,
 * merged with aggregate, and moved between tasks by write and readFields, which must keep the same
 * field order. serialize and asWritable wrap that pair to turn a record into bytes and back.
 * toJson renders a record as a JSON document, while toString gives a reflective dump of every
 * field.
 */
package com.belvetro.common.transform.file;

import com.google.gson.Gson;
import com.belvetro.common.utils.JsonCharEscape;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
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

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.log4j.Logger;
import org.elasticsearch.hadoop.mr.LinkedMapWritable;

public class FileWritable implements WritableComparable  {
	private String name;
	private String type;
	private String domain;
	private String gw_id;
	private int date_recorded;
	private Set<String> users_involved; 
	/**
	 * Maps each activity name to its transaction entries. setTransactionInfo keeps each list free
	 * of entries that are equal by FileTransactionInfo's equals, and aggregate reads another
	 * record's map directly through this field.
	 */
	public HashMap<String, List<FileTransactionInfo>> transactions;
	
	/**
	 * name and type stay null until set. Every extractor sets both, as write needs them: writeUTF
	 * rejects null.
	 * domain starts empty, which is how aggregate tells that no domain has been set.
	 */
	public FileWritable(){
		domain = "";
		gw_id = "";
		date_recorded = 0;
		users_involved = new TreeSet<String>();
		transactions = new HashMap<String, List<FileTransactionInfo>>();
	}
	
	public void setName(String _name){
		name = _name;
	}
	
	public void setType(String _type){
		type = _type;
	}
	
	public String getType(){
		return type;
	}

	public void setDomain(String domain_id){
		domain = domain_id;
	}
		
	public void setGateway(String _gw_id){
		gw_id = _gw_id;
	}
	
	public void setTimestamp(int timestamp){
		date_recorded = timestamp;
	}
	
	public String getName(){
		return name;
	}
	
	public String getDomain(){
		return domain;
	}
	
	public int getDate(){
		return date_recorded;
	}
	
	public void setUserInvolved(String user_id){
		users_involved.add(user_id);
	}
	
	/**
	 * Returns a fresh list in the set's sorted order, so callers can change it without touching
	 * this record; aggregate and equals iterate over such copies.
	 */
	public List<String> getUsersInvolved(){
		return new ArrayList<String>(users_involved);
	}
	
	public int getNumUsers(){
		return users_involved.size();
	}
	
	/**
	 * Builds the entry, then appends it to the activity's list unless an equal one is already
	 * there; the first entry for an activity starts a new list. readFields rebuilds entries
	 * through this overload.
	 */
	public void setTransactionInfo(String activity, String app_name, 
			String app_geo, String device_id){
		FileTransactionInfo trans = new FileTransactionInfo(app_name, app_geo, device_id);
		if(transactions.containsKey(activity)){
			List<FileTransactionInfo> old_val = transactions.get(activity);
			if( !old_val.contains(trans) ){
				old_val.add(trans);
				transactions.put(activity, old_val);
			}
		} else {
			List<FileTransactionInfo> list = new ArrayList<FileTransactionInfo>();
			list.add(trans);
			transactions.put(activity, list);
		}
	}
	
	/**
	 * Same rule as the overload above, for an entry that already exists; the entry object itself
	 * is stored, so after aggregate both records hold the same entry objects.
	 */
	public void setTransactionInfo(String activity, FileTransactionInfo trans){
		if(transactions.containsKey(activity)){
			List<FileTransactionInfo> old_val = transactions.get(activity);
			if( !old_val.contains(trans) ){
				old_val.add(trans);
				transactions.put(activity, old_val);
			}
		} else {
			List<FileTransactionInfo> list = new ArrayList<FileTransactionInfo>();
			list.add(trans);
			transactions.put(activity, list);
		}
	}
	
	/**
	 * Merges another record into this one and returns this. domain is taken only while this one's
	 * is still empty, type is always overwritten by the other's, users are unioned, and each
	 * transaction goes through setTransactionInfo so duplicates are dropped; name, gw_id and
	 * date_recorded stay as they were. Example: users {a,b} merged with {b,c} give {a,b,c}.
	 */
	public FileWritable aggregate(FileWritable file_info){
		if(domain.isEmpty()){
			domain = file_info.getDomain();
		}
		type = file_info.getType();
		for(String user_id: file_info.getUsersInvolved()){
			users_involved.add(user_id);
		}
		
		for(Map.Entry<String, List<FileTransactionInfo>> entry: file_info.transactions.entrySet()){
			String activity = entry.getKey();
			List<FileTransactionInfo> trans = entry.getValue();
			for(FileTransactionInfo t: trans){
				this.setTransactionInfo(activity, t);
			}
		}
		return this;
	}
	
	/**
	 * Reads one document's fields by their key names. A missing name, type, domain, gw_id or
	 * users_involved key raises NullPointerException, while any failure in handling date_recorded
	 * is logged and returns null, so callers must check for null.
	 */
	public static FileWritable fromLinkedMapWritable(LinkedMapWritable map){
		Logger logger = Logger.getLogger(FileWritable.class);
		FileWritable file = new FileWritable();
		
		Text name = (Text)map.get(new Text("name"));
		file.setName(name.toString());
		
		Text type = (Text)map.get(new Text("type"));
		file.setType(type.toString());
		
		Text domain = (Text)map.get(new Text("domain"));
		file.setDomain(domain.toString());
		
		Text gw_id = (Text)map.get(new Text("gw_id"));
		file.setGateway(gw_id.toString());
		
		Text date_obj = (Text)map.get(new Text("date_recorded"));
		// The day is read as yy-MM-dd in the default time zone, so the stored value is that zone's
		// midnight.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yy-MM-dd");
		try {
			Date currentDate = simpleDateFormat.parse(date_obj.toString());
			// Milliseconds divided by 1000 give epoch seconds; going through parseInt makes a
			// value beyond the int range throw NumberFormatException, which the catch turns into a
			// null result.
			String date_str = String.valueOf(currentDate.getTime()/1000);
			file.setTimestamp(Integer.parseInt(date_str));
		} catch ( Exception e) {
			logger.error("FileWritable: " + e.getMessage());
			return null;
		}
		 
		ArrayWritable users_involved = (ArrayWritable)map.get(new Text("users_involved"));
		for(String user_id: users_involved.toStrings()) {
			file.setUserInvolved(user_id);
		}
		return file;
	}
	
	/**
	 * Empties only the user set; name, type, domain, gateway, date and transactions keep their
	 * values.
	 */
	public void clear(){
		users_involved.clear();
	}
	
	@Override
	public int hashCode(){
		return users_involved.hashCode();
	}
	
	@Override
	public boolean equals(Object o){
		if(!(o instanceof FileWritable)){
			return false;
		}
		FileWritable other = (FileWritable)o;
		if( !Objects.equals(other.name, this.name) ) return false;
		if( !Objects.equals(other.type, this.type) ) return false;
		if( !Objects.equals(other.domain, this.domain) ) return false;
		if( !Objects.equals(other.gw_id, this.gw_id) ) return false;
		if( other.date_recorded != this.date_recorded ) return false;
		if( other.getUsersInvolved().size() != this.users_involved.size() ) return false;
		for(String user: other.getUsersInvolved()){
			if( !this.users_involved.contains(user) ) return false;
		}
		return true;
	}
	
	@Override
	public void write(DataOutput out) throws IOException {
		out.writeUTF(this.domain);
		out.writeUTF(this.gw_id);
		out.writeUTF(this.name);
		out.writeUTF(this.type);
		out.writeInt(this.date_recorded);
		out.writeInt(this.users_involved.size());
		for(String user: this.users_involved){
			out.writeUTF(user);
		}
		out.writeInt(this.transactions.size());
		for(Map.Entry<String, List<FileTransactionInfo>> entry: this.transactions.entrySet()){
			String activity = entry.getKey();
			List<FileTransactionInfo> l_trans = entry.getValue();
			out.writeUTF(activity);
			out.writeInt(l_trans.size());
			for(FileTransactionInfo trans: l_trans){
				out.writeUTF(trans.app_name);
				out.writeUTF(trans.app_ccode);
				out.writeUTF(trans.device_id);
			}
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		this.domain = in.readUTF();
		this.gw_id = in.readUTF();
		this.name = in.readUTF();
		this.type = in.readUTF();
		this.date_recorded = in.readInt();
		int size = in.readInt();
		this.users_involved = new TreeSet<String>();
		for(int i=0; i<size; i++){
			this.users_involved.add(in.readUTF());
		}
		size = in.readInt();
		this.transactions = new HashMap<String, List<FileTransactionInfo>>();
		for(int i=0; i<size; i++) {
			String activity = in.readUTF();
			int n_trans = in.readInt();
			for(int j=0; j<n_trans; j++) {
				String app_name = in.readUTF();
				String app_ccode = in.readUTF();
				String device_id = in.readUTF();
				this.setTransactionInfo(activity, app_name, app_ccode, device_id);
			}
		}
	}
	
	/**
	 * Builds the JSON by hand; only name, type and the transaction strings go through
	 * JsonCharEscape.quote, and the other values are appended as they are.
	 */
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"name\":\""+ JsonCharEscape.quote(this.name));
		sb.append("\",");
		sb.append("\"type\":\""+ JsonCharEscape.quote(this.type));
		sb.append("\",");
		sb.append("\"domain\":\""+ this.domain);
		sb.append("\",");
		sb.append("\"gw_id\":\""+ this.gw_id);
		sb.append("\",");
	    SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd");
	    // Seconds times 1000L gives milliseconds as a long; with an int factor, a value such as
	    // 1,500,000,000 seconds would overflow. The day is printed in the default time zone.
	    sb.append("\"date_recorded\":\""+ simpleDateFormat.format(new Date(this.date_recorded*1000L)));
	    sb.append("\",");
	    sb.append("\"users_involved\":[");
	    Iterator<String> involved_iter = this.users_involved.iterator();
	    while(involved_iter.hasNext()){
	    	String user = involved_iter.next();
	    	sb.append("\""+user+"\"");
	    	if(involved_iter.hasNext()) sb.append(",");
	    }
	    sb.append("]");
	    // A comma separates the user array from the activity arrays only when there is at least
	    // one activity.
	    if(!transactions.isEmpty()) sb.append(",");
		// count and c_trans track position so the last activity and the last entry get no trailing
		// comma: with two activities, a comma follows only the first.
		int count = 1;
	    for(Map.Entry<String, List<FileTransactionInfo>> entry: this.transactions.entrySet()){
	    	String activity = entry.getKey();
			List<FileTransactionInfo> l_trans = entry.getValue();
			sb.append("\""+activity+"\":[");
			int c_trans = 1;
			for(FileTransactionInfo trans: l_trans) {
				sb.append("{");
				sb.append("\"app_name\":\""+JsonCharEscape.quote(trans.app_name));
				sb.append("\",");
				sb.append("\"app_ccode\":\""+JsonCharEscape.quote(trans.app_ccode));
				sb.append("\",");
				sb.append("\"device_id\":\""+JsonCharEscape.quote(trans.device_id));
				sb.append("\"}");
				if(c_trans < l_trans.size()) sb.append(",");
				c_trans++;
			}
			sb.append("]");
			if(count < transactions.size()) sb.append(",");
			count++;
	    }
	    sb.append("}");
	    return sb.toString();
	}
	
	@Override
	public String toString(){
		// Gson dumps every field by reflection, with field names as they stand and date_recorded
		// as raw seconds.
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	/**
	 * Runs the writable's own write into an in-memory buffer and returns its bytes; the stream is
	 * closed quietly even when write throws.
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
	 * Creates an instance through the class's no-argument constructor and fills it with
	 * readFields. If the instance cannot be created, the asserts fail only when assertions are
	 * enabled; otherwise null is returned.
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

	@Override
	public int compareTo(Object o) {
		return 0;
	}

	
}
