/*
 * Feeds DataTransform two days of generated logs for domain d2 and checks the is_new flag that
 * device records get from earlier days. runFirstDay loads twelve devices for the first day and
 * runs it once per class. The second-day test loads the same twelve plus dev-c and runs again.
 * Records of both days land in one yearly index under the same device ids, so dayRecord picks one
 * by its date_recorded.
 */
package com.belvetro.common.transform;

import static com.belvetro.EsTestCluster.client;
import static com.belvetro.EsTestCluster.find;
import static com.belvetro.EsTestCluster.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SampleLoader;

/**
 * Domain d2 in its first year of use: no device history, no sanctioned services and no index of
 * the year before. Day one is 15-02-10, day two 15-02-11. Day one has more devices than the ten
 * buckets a terms aggregation returns by default.
 */
public class DevHistoryTest {
	/**
	 * Twelve ids, two more than ten buckets, so day two exercises a lookup of earlier devices
	 * beyond the default bucket count.
	 */
	private static final String[] FIRST_DAY_DEVICES = { "dev-a", "dev-01", "dev-02", "dev-03", "dev-04", "dev-05",
			"dev-06", "dev-07", "dev-08", "dev-09", "dev-10", "dev-11" };
	private static String first_day_log;

	/**
	 * Per device, one gw traffic log (tcp 443, 10 request and 20 response bytes) and one aie
	 * upload of a 5-byte a.doc, all for user u1 and app box in the February indices.
	 */
	static String logs(String date, String... devices) {
		StringBuilder bulk = new StringBuilder();
		for (String device : devices) {
			bulk.append("{\"index\":{\"_index\":\"d2-gw-2015.02\",\"_type\":\"gw\"}}\n{\"type\":\"gw\",\"activity\":\"DESTROY\",\"@timestamp\":\""
					+ date + "\",\"gw_id\":\"g1\",\"domain_id\":\"d2\",\"puser_id\":\"u1\",\"pdevice_id\":\"" + device
					+ "\",\"appname\":\"box\",\"req_proto\":\"tcp\",\"req_dpt\":\"443\",\"req_bytes\":\"10\",\"rsp_bytes\":\"20\"}\n");
			bulk.append("{\"index\":{\"_index\":\"d2-aie-2015.02\",\"_type\":\"aie\"}}\n{\"type\":\"aie\",\"activity\":\"upload\",\"@timestamp\":\""
					+ date + "\",\"gw_id\":\"g1\",\"domain_id\":\"d2\",\"puser_id\":\"u1\",\"pdevice_id\":\"" + device
					+ "\",\"appname\":\"box\",\"ua\":{\"device_type\":\"iPad\"},\"objs\":[{\"name\":\"a.doc\",\"size\":5}],\"dst_geo\":{\"country_code3\":\"FRA\"}}\n");
		}
		return bulk.toString();
	}

	@BeforeClass
	public static void runFirstDay() throws Exception {
		// client() starts the node and loads the shared sample before d2's first-day logs go in.
		SampleLoader.load(client(), logs("15-02-10", FIRST_DAY_DEVICES));
		first_day_log = run(new DataTransform(), "d2", "g1", "15-02-10");
	}

	@Test
	public void testFirstRunFlagsEveryDeviceAndApp() throws Exception {
		// No 2014 device index exists, so day one has no earlier year to draw on.
		assertFalse(client().admin().indices().prepareExists("d2-bp-dev.2014").execute().actionGet().isExists());
		assertTrue(first_day_log, first_day_log.contains("Success!! Workflow completed [4] jobs"));
		assertEquals("true", dayRecord("d2-bp-dev.2015/daily", "device_id", "dev-a", "2015-02-10").get("is_new"));
		assertEquals("true", dayRecord("d2-bp-app.2015/daily", "name", "box", "2015-02-10").get("is_sauctioned"));
	}

	@Test
	public void testDeviceSeenBeforeIsNotNew() throws Exception {
		// Day two repeats all twelve devices and adds dev-c, which has no earlier record.
		SampleLoader.load(client(), logs("15-02-11", FIRST_DAY_DEVICES) + logs("15-02-11", "dev-c"));
		String log = run(new DataTransform(), "d2", "g1", "15-02-11");
		assertTrue(log, log.contains("Success!! Workflow completed [4] jobs"));
		// The device id is the message, so a failure names the device that is wrongly flagged.
		for (String device : FIRST_DAY_DEVICES)
			assertEquals(device, "false", dayRecord("d2-bp-dev.2015/daily", "device_id", device, "2015-02-11").get("is_new"));
		assertEquals("true", dayRecord("d2-bp-dev.2015/daily", "device_id", "dev-c", "2015-02-11").get("is_new"));
	}

	/**
	 * find gives at most 100 hits for the value across all days; the first with the given date
	 * wins, and no match fails the test.
	 */
	static Map<String, Object> dayRecord(String index, String field, String value, String date) throws Exception {
		for (Map<String, Object> record : find(index, field, value))
			if (date.equals(record.get("date_recorded")))
				return record;
		throw new AssertionError("no record of " + value + " on " + date);
	}
}
