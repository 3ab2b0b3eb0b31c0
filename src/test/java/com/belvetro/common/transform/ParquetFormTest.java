/*
 * Checks both Parquet-side conversions of UserWritable, AppWritable and DevWritable. Each test
 * fills a record through its setters and checks, with checkRecord, the Avro GenericRecord that
 * toParquetGroup returns. It then builds the matching Parquet group with group and expects
 * fromParquet to rebuild an equal record. The schema text is put together from HEAD, FILES and
 * per-kind fields, and every required field in it must get a value or an empty group.
 */
package com.belvetro.common.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvetro.common.transform.app.AppWritable;
import com.belvetro.common.transform.device.DevWritable;
import com.belvetro.common.transform.user.UserWritable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.junit.Test;

import parquet.example.data.Group;
import parquet.example.data.simple.SimpleGroup;
import parquet.io.api.Binary;
import parquet.schema.MessageTypeParser;

/**
 * The Avro record and the Parquet group forms of the user, app and device records. Lists are
 * groups with a repeated "array" field; traffic and sizes are INT96.
 */
public class ParquetFormTest {
	/**
	 * Stored in the int32 date_recorded field of every record and group here.
	 */
	static final int DATE = 1436227200;
	/**
	 * Fields shared by the three kinds; geo is a list group with a repeated array field.
	 */
	static final String HEAD = " required binary domain (UTF8); required binary gw_id (UTF8); required int32 date_recorded;"
			+ " required group geo { repeated binary array (UTF8); }";
	/**
	 * List fields used by the user and device schemas but not the app one.
	 */
	static final String FILES = " required group uploaded_size { repeated group array { required binary appname (UTF8); required int96 size; } }"
			+ " required group apps_traff { repeated group array { required binary appname (UTF8); required group bitraffic { repeated int96 array; } } }"
			+ " required group files_used { repeated group array { required binary filename (UTF8); required group app_list { repeated binary array (UTF8); } } }";

	/** A group holding key, domain d1, gateway g1, DATE, geo France and traffic 100/1000 of traff_key. */
	static Group group(String schema, String id_field, String key, String traff_field, String traff_key, String... empty) {
		// The id field comes first, then the shared and per-kind schema text, inside one message
		// named record.
		Group group = new SimpleGroup(MessageTypeParser.parseMessageType("message record { required binary " + id_field + " (UTF8);" + schema + " }"));
		group.add(id_field, key);
		group.add("domain", "d1");
		group.add("gw_id", "g1");
		group.add("date_recorded", DATE);
		group.addGroup("geo").add("array", "France");
		// One traffic entry under traff_field's array, keyed by user for apps and by appname
		// otherwise.
		Group traffic = group.addGroup(traff_field).addGroup("array");
		traffic.add(traff_field.equals("users_traff") ? "user" : "appname", traff_key);
		Group bitraffic = traffic.addGroup("bitraffic");
		// INT96 values are 12 bytes: putLong writes the 8-byte big-endian count first and the last
		// 4 bytes stay zero, so 100 becomes 00 00 00 00 00 00 00 64 followed by four zero bytes.
		bitraffic.add("array", Binary.fromByteArray(ByteBuffer.allocate(12).putLong(100L).array()));
		bitraffic.add("array", Binary.fromByteArray(ByteBuffer.allocate(12).putLong(1000L).array()));
		// Required list fields with no values still need an empty group, named by the caller.
		for (String name : empty)
			group.addGroup(name);
		return group;
	}

	/**
	 * Expects the setter values back, with geo equal to [France] and the first traffic entry's
	 * bitraffic equal to [100, 1000] as Longs.
	 */
	static void checkRecord(GenericRecord record, String id_field, String key, String traff_field) {
		assertEquals(key, record.get(id_field));
		assertEquals("d1", record.get("domain"));
		assertEquals("g1", record.get("gw_id"));
		assertEquals(DATE, record.get("date_recorded"));
		// Copied into an ArrayList so the comparison with a plain list does not depend on the
		// collection type Avro returns.
		assertEquals(Arrays.asList("France"), new ArrayList<Object>((Collection<?>) record.get("geo")));
		GenericRecord traffic = (GenericRecord) ((List<?>) record.get(traff_field)).get(0);
		assertEquals(Arrays.asList(100L, 1000L), new ArrayList<Object>((Collection<?>) traffic.get("bitraffic")));
	}

	@Test
	public void testUserRecord() {
		UserWritable user = new UserWritable();
		user.setDomain("d1");
		user.setMeta("g1", "u1", DATE);
		user.setGeo("France");
		user.setAppTraffic("dropbox", 100L, 1000L);
		checkRecord(user.toParquetGroup(), "id", "u1", "apps_traff");
		// devices, uploaded_size and files_used are left empty in the group, matching a user with
		// none of them set.
		assertEquals(user, UserWritable.fromParquet(group(HEAD + " required group devices { repeated binary array (UTF8); }" + FILES,
				"id", "u1", "apps_traff", "dropbox", "devices", "uploaded_size", "files_used")));
	}

	@Test
	public void testAppRecord() {
		AppWritable app = new AppWritable();
		app.setDomain("d1");
		app.setMeta("g1", "dropbox", DATE);
		app.setGeo("France");
		app.setUserTraffic("u1", 100L, 1000L);
		GenericRecord record = app.toParquetGroup();
		checkRecord(record, "name", "dropbox", "users_traff");
		// The app record is also validated against its Avro SCHEMA.
		assertTrue(GenericData.get().validate(AppWritable.SCHEMA, record));
		assertEquals(app, AppWritable.fromParquet(group(HEAD + " required group devices { repeated binary array (UTF8); }"
				+ " required group users_traff { repeated group array { required binary user (UTF8); required group bitraffic { repeated int96 array; } } }",
				"name", "dropbox", "users_traff", "u1", "devices")));
	}

	@Test
	public void testDeviceRecord() {
		DevWritable dev = new DevWritable();
		dev.setDomain("d1");
		dev.setMeta("g1", "dev-a", DATE);
		// An empty type still gives the required binary type field a value on both sides.
		dev.setType("");
		dev.setGeo("France");
		dev.setAppTraffic("dropbox", 100L, 1000L);
		checkRecord(dev.toParquetGroup(), "id", "dev-a", "apps_traff");
		Group group = group(HEAD + " required binary type (UTF8);" + FILES, "id", "dev-a", "apps_traff", "dropbox", "uploaded_size", "files_used");
		// Added by hand, since group fills only the shared fields.
		group.add("type", "");
		assertEquals(dev, DevWritable.fromParquet(group));
	}
}
