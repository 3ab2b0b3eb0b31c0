/*
 * Checks that names holding backslashes, double quotes and a control character come back unchanged
 * after toJson and parsing with Gson.
 */
package com.belvetro.common.utils;

import static org.junit.Assert.assertEquals;

import com.belvetro.common.transform.device.DevWritable;
import com.belvetro.common.transform.file.FileWritable;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class JsonCharEscapeTest {

	@Test
	public void testFileNameSurvivesToJson() {
		// C:\tmp\"q" then a tab then book.xls: two backslashes, two quotes and one control
		// character.
		String name = "C:\\tmp\\\"q\"\tbook.xls";
		FileWritable file = new FileWritable();
		file.setName(name);
		file.setType("xls");
		file.setTransactionInfo("upload", "box \"pro\"", "FRA", "dev-a");
		JsonObject json = new JsonParser().parse(file.toJson()).getAsJsonObject();
		assertEquals(name, json.get("name").getAsString());
		// The app name inside the upload array must be escaped too.
		assertEquals("box \"pro\"", json.getAsJsonArray("upload").get(0).getAsJsonObject().get("app_name").getAsString());
	}

	@Test
	public void testLoginNameSurvivesToJson() {
		// A backslash and quotes in a login name, which ends up in the login_names array.
		String name = "CORP\\\"bob\"";
		DevWritable dev = new DevWritable();
		dev.setLoginName(name);
		JsonObject json = new JsonParser().parse(dev.toJson()).getAsJsonObject();
		assertEquals(name, json.getAsJsonArray("login_names").get(0).getAsString());
	}
}
