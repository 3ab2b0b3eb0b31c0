/*
 * Writes a small INI text to a temp file and checks that INIParser keeps each section's keys apart
 * and gives null for missing ones.
 */
package com.belvetro.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class INIParserTest {

	@Test
	public void testReadsEachSectionsOwnKeys() throws Exception {
		File cfg = File.createTempFile("profiling", ".cfg");
		// Covers a '#' line, a ';' line, a blank line, a key without spaces around '=' and a
		// padded line; host appears in both sections.
		Files.write(cfg.toPath(), ("# settings\n[elasticsearch]\nhost = 10.0.0.1\n\n; port\ntcpport=9300\n"
				+ "[mysql]\n  host =  db.local  \nport = 3306\n").getBytes("UTF-8"));
		INIParser parser = new INIParser(cfg.getPath());
		assertEquals("10.0.0.1", parser.getString("elasticsearch", "host"));
		assertEquals("9300", parser.getString("elasticsearch", "tcpport"));
		assertEquals("db.local", parser.getString("mysql", "host"));
		assertEquals("3306", parser.getString("mysql", "port"));
		// tcpport exists only under elasticsearch, and redis is no section at all.
		assertNull(parser.getString("mysql", "tcpport"));
		assertNull(parser.getString("redis", "host"));
	}
}
