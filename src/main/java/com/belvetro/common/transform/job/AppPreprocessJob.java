/*
 * Prepares the app aggregation: it makes sure the yearly app index mapping exists in
 * Elasticsearch, then loads from MySQL the service names sanctioned for the domain. run returns
 * them under the key "sauctioned" in a map shaped like AppAggregateJob's shared_params.
 */
package com.belvetro.common.transform.job;

import com.belvetro.common.utils.EsMapping;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.elasticsearch.client.transport.TransportClient;

public class AppPreprocessJob {
	private static final Logger logger = Logger.getLogger(AppPreprocessJob.class);
	private transient Connection cms_conn = null;
	private Statement state = null;
	private ResultSet rs = null;
	private String url;
	private String user;
	private String password;
	private String domain_id;
	private String year;
	private String datetime; 
	private TransportClient esClient = null;
	
	public AppPreprocessJob(TransportClient client, String domain_id, 
			String datetime, String year, String db_host, String db_port, 
			String db_name, String db_user, String db_password){
		esClient = client;
		this.domain_id = domain_id;
		this.datetime = datetime;
		this.year = year;
		this.url = "jdbc:mysql://"+db_host+":"+db_port+"/"+db_name;
		this.user = db_user;
		this.password = db_password;
	}
	
	private void buildEsMap(){
		// The index name is the domain id, then -bp-app., then the year; the mapping is created
		// only when it does not exist yet.
		String output_index = domain_id+"-bp-app."+year;
		EsMapping app_mapping = new EsMapping(esClient, "app", output_index, "daily" );
		if(!app_mapping.isExists()) app_mapping.create();
	}
	
	public HashMap<String, ArrayList<String>> run(){
		this.buildEsMap();
		HashMap<String, ArrayList<String>> results = new HashMap<String, ArrayList<String>>();
		// May be null when the database step fails, and that null is stored under the key as it
		// is.
		ArrayList<String> sauctioned = getAllSauctioned();
		results.put("sauctioned", sauctioned);
		return results;
	}
	  /**
	   * Loads the MySQL driver, binds domain_id as a parameter and collects the service_name of
	   * every row. Any exception prints its stack trace and returns null rather than an empty
	   * list. The finally closes result set, statement and connection in that order; if closing
	   * fails, its return null replaces even a successful result.
	   */
	  private ArrayList<String> getAllSauctioned(){
		  ArrayList<String> results = new ArrayList<String>();
		try {  
		      Class.forName("com.mysql.jdbc.Driver");  
		      cms_conn=DriverManager.getConnection(url,user,password);  
		      String query = "select service_name from domain_sanction_services where domain_id = ?";
		      PreparedStatement stmt = cms_conn.prepareStatement(query);
		      stmt.setString(1, domain_id);
		      state = stmt;  
		      rs = stmt.executeQuery();	      
		      while (rs.next()){
		    	  results.add(rs.getString("service_name"));
		      }
		} catch (SQLException ex) {  
		      ex.printStackTrace();  
		      return null;
		} catch (Exception ex) {  
		    ex.printStackTrace();  
		    return null;
		}finally {  
		    try {  
		        if(rs!=null) rs.close();  
		        if(state!=null) state.close();  
		        if(cms_conn!=null) cms_conn.close();  
		    } catch (SQLException ex) {  
		        System.out.println("failed to conn");  
		        ex.printStackTrace();  
		        return null;
		    }  
		} 
		return results;
	  }
}
