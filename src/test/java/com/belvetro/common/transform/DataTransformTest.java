/*
 * Runs DataTransform once for domain d1, gateway g1 and day 15-07-07 before any test and keeps the
 * log of that run. The tests read the records it writes to the yearly d1-bp-*.2015/daily indices
 * through EsTestCluster's find and findOne. Later tests load their own logs for d3 and d4, or use
 * a domain or date without logs. Each of those runs DataTransform on its own to check uploads,
 * failure, and the two cases where nothing is written. All tests share the single node that
 * EsTestCluster.client starts once per JVM.
 */
package com.belvetro.common.transform;

import static com.belvetro.EsTestCluster.blockWrites;
import static com.belvetro.EsTestCluster.client;
import static com.belvetro.EsTestCluster.find;
import static com.belvetro.EsTestCluster.findOne;
import static com.belvetro.EsTestCluster.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvetro.common.utils.EsMapping;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SampleLoader;

/**
 * DataTransform d1 g1 15-07-07 over the sample logs of stubs/sample: two users, two devices, the
 * sanctioned app "dropbox" and the app "tcp_80" known only by protocol and port, plus one log of
 * another gateway and one of another day that must be left out.
 */
public class DataTransformTest {
	/**
	 * Root-logger output of the shared run; tests use it as the assertion message so a failure
	 * shows what the run logged.
	 */
	private static String log;

	/**
	 * client() starts the node and loads the sample, and sanction is called before the run so that
	 * the run sees it.
	 */
	@BeforeClass
	public static void runSampleDay() throws Exception {
		client();
		SampleLoader.sanction("d1", "dropbox");
		log = run(new DataTransform(), "d1", "g1", "15-07-07");
	}

	/** Values of a list of objects, keyed by one of their fields. */
	static Map<Object, Object> byKey(Object list, String key, String value) {
		// A later item with the same key replaces an earlier one; a missing list throws
		// NullPointerException in the loop and fails the test.
		Map<Object, Object> values = new HashMap<Object, Object>();
		for (Object item : (List<?>) list)
			values.put(((Map<?, ?>) item).get(key), ((Map<?, ?>) item).get(value));
		return values;
	}

	@Test
	public void testUserRecordsSumTheDay() throws Exception {
		// The workflow is expected to report four jobs.
		assertTrue(log, log.contains("Success!! Workflow completed [4] jobs"));
		Map<String, Object> u1 = findOne("d1-bp-user.2015/daily", "user_id", "u1");
		assertEquals("2015-07-07", u1.get("date_recorded"));
		assertEquals("g1", u1.get("gw_id"));
		// 120 is u1's request bytes summed over its apps: 100 for dropbox plus 20 for tcp_80, both
		// checked below.
		assertEquals(120, u1.get("up_traff"));
		assertEquals(1200, u1.get("down_traff"));
		// geo and devices are lists even when u1 has a single value.
		assertEquals(Arrays.asList("France"), u1.get("geo"));
		assertEquals(Arrays.asList("Windows PC"), u1.get("devices"));
		Map<Object, Object> traffic = byKey(u1.get("apps_traff"), "appname", "req_bytes");
		assertEquals(100, traffic.get("dropbox"));
		assertEquals(20, traffic.get("tcp_80"));
		assertEquals(520, byKey(u1.get("uploaded_size"), "appname", "size").get("dropbox"));
		// files_used maps each file name to the list of apps it went through.
		assertEquals(Arrays.asList("dropbox"), byKey(u1.get("files_used"), "filename", "app_list").get("notes.txt"));
		// u2 is checked only for its download bytes, the same 3000 that dropbox's users_traff
		// gives for u2 below.
		assertEquals(3000, findOne("d1-bp-user.2015/daily", "user_id", "u2").get("down_traff"));
	}

	@Test
	public void testAppRecordsFlagUnsanctionedApps() throws Exception {
		Map<String, Object> dropbox = findOne("d1-bp-app.2015/daily", "name", "dropbox");
		// is_sauctioned holds the strings "true" or "false", not booleans.
		assertEquals("false", dropbox.get("is_sauctioned"));
		assertEquals("https", dropbox.get("type"));
		assertEquals(3000, byKey(dropbox.get("users_traff"), "user", "rsp_bytes").get("u2"));
		assertEquals(100, byKey(dropbox.get("users_traff"), "user", "req_bytes").get("u1"));
		// assertEquals compares lists in order, so the order of the device types is part of the
		// expectation.
		assertEquals(Arrays.asList("Windows PC", "iPhone"), dropbox.get("devices"));

		Map<String, Object> tcp_80 = findOne("d1-bp-app.2015/daily", "name", "tcp_80");
		assertEquals("true", tcp_80.get("is_sauctioned"));
		// tcp_80's users_traff holds the same 20 request bytes as the tcp_80 entry of u1's
		// apps_traff.
		assertEquals(20, byKey(tcp_80.get("users_traff"), "user", "req_bytes").get("u1"));

		// Besides per-app records, the run writes one record per traffic type, named "type." plus
		// the type; dropbox's type is https.
		Map<String, Object> https = findOne("d1-bp-app.2015/daily", "name", "type.https");
		assertEquals(400, https.get("up_traff"));
		assertEquals("false", https.get("is_sauctioned"));
		Map<String, Object> http = findOne("d1-bp-app.2015/daily", "name", "type.http");
		assertEquals(200, http.get("down_traff"));
		assertEquals("true", http.get("is_sauctioned"));
	}

	@Test
	public void testFileRecordsHoldTypeUsersAndTransactions() throws Exception {
		Map<String, Object> report = findOne("d1-bp-file.2015/daily", "name", "report.pdf");
		assertEquals("pdf", report.get("type"));
		// Both users touched report.pdf, listed u1 first.
		assertEquals(Arrays.asList("u1", "u2"), report.get("users_involved"));
		// upload is keyed by device, and each device's upload carries its own app country code.
		assertEquals("USA", byKey(report.get("upload"), "device_id", "app_ccode").get("dev-a"));
		assertEquals("DEU", byKey(report.get("upload"), "device_id", "app_ccode").get("dev-b"));
		Map<String, Object> notes = findOne("d1-bp-file.2015/daily", "name", "notes.txt");
		assertEquals("unknown", notes.get("type"));
		assertEquals("dropbox", byKey(notes.get("upload"), "device_id", "app_name").get("dev-a"));
	}

	/** d3 on 15-08-01: an upload whose objs hold a null entry, and one without pdevice_id. */
	@Test
	public void testUploadsWithNullEntryOrWithoutDevice() throws Exception {
		// Shared front of both upload logs: the action line for the monthly d3-aie-2015.08 index
		// and the source up to a trailing comma, so each use appends its remaining fields and the
		// closing brace.
		String aie = "{\"index\":{\"_index\":\"d3-aie-2015.08\",\"_type\":\"aie\"}}\n{\"type\":\"aie\",\"activity\":\"upload\",\"@timestamp\":\"15-08-01\","
				+ "\"gw_id\":\"g1\",\"domain_id\":\"d3\",\"puser_id\":\"u1\",\"appname\":\"box\",\"dst_geo\":{\"country_code3\":\"FRA\"},";
		// One bulk request: a gw traffic log, an upload of a.doc (5 bytes) on dev-a whose objs
		// start with null, and an upload of b.doc (7 bytes) with no pdevice_id.
		SampleLoader.load(client(), "{\"index\":{\"_index\":\"d3-gw-2015.08\",\"_type\":\"gw\"}}\n{\"type\":\"gw\",\"activity\":\"DESTROY\","
				+ "\"@timestamp\":\"15-08-01\",\"gw_id\":\"g1\",\"domain_id\":\"d3\",\"puser_id\":\"u1\",\"pdevice_id\":\"dev-a\",\"appname\":\"box\","
				+ "\"req_bytes\":\"10\",\"rsp_bytes\":\"20\"}\n" + aie + "\"pdevice_id\":\"dev-a\",\"objs\":[null,{\"name\":\"a.doc\",\"size\":5}]}\n"
				+ aie + "\"objs\":[{\"name\":\"b.doc\",\"size\":7}]}\n");
		String log = run(new DataTransform(), "d3", "g1", "15-08-01");
		assertTrue(log, log.contains("Success!! Workflow completed [4] jobs"));
		// u1's box uploads add up over both logs: 5 + 7 = 12, and the null entry adds nothing.
		assertEquals(12, byKey(findOne("d3-bp-user.2015/daily", "user_id", "u1").get("uploaded_size"), "appname", "size").get("box"));
		// dev-a gets only a.doc's 5 bytes, since the b.doc upload names no device.
		assertEquals(5, byKey(findOne("d3-bp-dev.2015/daily", "device_id", "dev-a").get("uploaded_size"), "appname", "size").get("box"));
		// b.doc still gets a file record with its user although no device is known.
		assertEquals(Arrays.asList("u1"), findOne("d3-bp-file.2015/daily", "name", "b.doc").get("users_involved"));
	}

	@Test
	public void testFailedJobGivesExitStatusOne() throws Exception {
		// One gw log for d4 on the day, so the run has documents to process.
		SampleLoader.load(client(), "{\"index\":{\"_index\":\"d4-gw-2015.07\",\"_type\":\"gw\"}}\n{\"type\":\"gw\",\"activity\":\"DESTROY\","
				+ "\"@timestamp\":\"15-07-07\",\"gw_id\":\"g1\",\"domain_id\":\"d4\",\"puser_id\":\"u1\",\"pdevice_id\":\"dev-a\",\"appname\":\"box\","
				+ "\"req_bytes\":\"10\",\"rsp_bytes\":\"20\"}\n");
		// Creates the output user index with its mapping first, since the write block can only be
		// set on an index that exists.
		new EsMapping(client(), "user", "d4-bp-user.2015", "daily").create();
		blockWrites("d4-bp-user.2015");
		// Called through ToolRunner directly, not run, because run asserts exit status 0.
		assertEquals(1, ToolRunner.run(new DataTransform(), new String[] { "d4", "g1", "15-07-07" }));
	}

	@Test
	public void testNoIndexForTheMonthWritesNothing() throws Exception {
		// No logs were loaded for d9, so there is no month index to read.
		String log = run(new DataTransform(), "d9", "g1", "15-07-07");
		assertTrue(log, log.contains("no index"));
		// Not even the yearly user index may be created.
		assertFalse(client().admin().indices().prepareExists("d9-bp-user.2015").execute().actionGet().isExists());
	}

	@Test
	public void testNoDocsForTheDateWritesNothing() throws Exception {
		// d1 has July logs from the sample but none on 15-07-20, so the run stops with "no docs".
		String log = run(new DataTransform(), "d1", "g1", "15-07-20");
		assertTrue(log, log.contains("no docs"));
		// date_recorded is written as yyyy-MM-dd, as the first test shows for 15-07-07, so the
		// run's date is looked up in that form.
		assertEquals(0, find("d1-bp-user.2015", "date_recorded", "2015-07-20").size());
	}
}
