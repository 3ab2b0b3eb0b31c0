/*
 * Loads gateway inventory from a MySQL database and groups the gateways by domain. The constructor
 * copies four connection settings from a configuration map. Each getList call opens a new
 * connection, runs one query, builds a map from domain_id to a list of per-gateway maps, and
 * closes everything in finally. Any failure, including a failure while closing, returns null
 * instead of a partial map.
 */
package com.belvetro.common.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class GatewayList {
	private static final Logger logger = Logger.getLogger(GatewayList.class);

	/**
	 * The connection, statement and result set live in fields so the finally block can close
	 * whichever of them was opened.
	 */
	private  transient Connection cms_conn = null;
	private  Statement state = null;
	private  ResultSet rs = null;

	private String url;
	private String user;
	private String password;
	private String inventory_url;
	
	/**
	 * Each of the four keys must be present with a non-null value, because toString is called on
	 * each one.
	 */
	public GatewayList(Map conf) {
		 url = conf.get("cms.mysql.url").toString();
		 user = conf.get("cms.mysql.user").toString();
		 password = conf.get("cms.mysql.password").toString();
		 inventory_url = conf.get("cms.inventory.url").toString();
	}
	public Map<String, Object> getList() {
		Map<String, Object> obj = new HashMap<String, Object>();
		try {
			Class.forName("com.mysql.jdbc.Driver");
			cms_conn = DriverManager.getConnection(url, user, password);
			// Rows whose system_status is the text 'NULL' are excluded, and so are rows whose
			// status is SQL NULL, because that comparison is unknown.
			String query = "select domain_id, node_handle, created_at from gateway_inventories where system_status != 'NULL'";
			state = cms_conn.createStatement();
			rs = state.executeQuery(query);
			while (rs.next()) {
				Map<String, String> gw_info = new HashMap<String, String>();
				gw_info.put("id", rs.getString("node_handle"));
				gw_info.put("created_time", rs.getString("created_at"));
				String domain_id = rs.getString("domain_id");
				// Rows sharing a domain go into one list: two rows for domain "d1" give {"d1":
				// [gw1, gw2]}, each with keys id and created_time.
				if (obj.containsKey(domain_id)) {
					ArrayList gw_list = (ArrayList)obj.get(domain_id);
					gw_list.add(gw_info);
				} else {
					ArrayList gw_list = new ArrayList();
					gw_list.add(gw_info);
					obj.put(domain_id, gw_list);
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			return null; 
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			// Closes in reverse order of opening; a close failure discards the built map and
			// returns null.
			try {
				if (this.rs != null) {
					this.rs.close();
				}
				if (state != null) {
					state.close();
				}
				if (cms_conn != null) {
					cms_conn.close();
				}
			} catch (SQLException ex) {
				System.out.println("failed to conn");
				ex.printStackTrace();
				return null;
			}
		}
		return obj;
	}
}
