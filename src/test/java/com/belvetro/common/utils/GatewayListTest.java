/*
 * Writes gateway rows for two test domains into the gateway_inventories table, then reads them
 * back through GatewayList. The test checks grouping by domain, order, the left-out row and the
 * created time. A second GatewayList on an unreachable port is expected to give null.
 */
package com.belvetro.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubs.EsNode;
import stubs.SampleLoader;

/**
 * Against the MariaDB of /etc/HolonetAnalytics/profiling.cfg.
 */
public class GatewayListTest {

	/**
	 * Settings GatewayList reads: the given JDBC url, user and password from the config's mysql
	 * section, and an empty inventory url.
	 */
	static Map<String, String> conf(String url) throws Exception {
		INIParser parser = new INIParser(EsNode.CONFIG);
		Map<String, String> conf = new HashMap<String, String>();
		conf.put("cms.mysql.url", url);
		conf.put("cms.mysql.user", parser.getString("mysql", "user"));
		conf.put("cms.mysql.password", parser.getString("mysql", "password"));
		conf.put("cms.inventory.url", "");
		return conf;
	}

	@Test
	public void testGroupsGatewaysByDomain() throws Exception {
		Connection conn = SampleLoader.mysql();
		// Removes rows left by earlier runs, so each run starts with the same four.
		PreparedStatement delete = conn.prepareStatement("delete from gateway_inventories where domain_id in (?, ?)");
		delete.setString(1, "gl1");
		delete.setString(2, "gl2");
		delete.executeUpdate();
		PreparedStatement insert = conn.prepareStatement("insert into gateway_inventories values (?, ?, ?, ?)");
		// Each row is domain, gateway id and status; gw-3's status is the text NULL, not SQL null,
		// and gw-3 is expected left out.
		String[][] rows = {{"gl1", "gw-1", "active"}, {"gl2", "gw-2", "active"}, {"gl1", "gw-3", "NULL"}, {"gl1", "gw-4", "active"}};
		for (String[] row : rows) {
			insert.setString(1, row[0]);
			insert.setString(2, row[1]);
			insert.setString(3, "2015-07-01 10:00:00");
			insert.setString(4, row[2]);
			insert.executeUpdate();
		}
		// Read before close, so GatewayList connects to the same database.
		String url = conn.getMetaData().getURL();
		conn.close();

		Map<String, Object> list = new GatewayList(conf(url)).getList();
		List<?> gl1 = (List<?>) list.get("gl1");
		assertEquals(2, gl1.size());
		// gl1's gateways are expected in insert order, gw-1 then gw-4.
		assertEquals("gw-1", ((Map<?, ?>) gl1.get(0)).get("id"));
		assertEquals("gw-4", ((Map<?, ?>) gl1.get(1)).get("id"));
		// startsWith allows for text after the seconds in the returned value.
		assertTrue(((Map<?, ?>) gl1.get(0)).get("created_time").toString().startsWith("2015-07-01 10:00:00"));
		assertEquals("gw-2", ((Map<?, ?>) ((List<?>) list.get("gl2")).get(0)).get("id"));

		// Port 1 refuses the connection, and getList is expected to give null rather than throw.
		assertNull(new GatewayList(conf("jdbc:mysql://127.0.0.1:1/profiling")).getList());
	}
}
