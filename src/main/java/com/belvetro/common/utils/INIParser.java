package com.belvetro.common.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a plain INI file: "[section]" headers and "key = value" lines. Blank lines and lines
 * starting with '#' or ';' are skipped, and keys and values are trimmed.
 */
public class INIParser {
	private Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

	public INIParser(String path) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(path));
		try {
			Map<String, String> section = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
					continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					String name = line.substring(1, line.length() - 1).trim();
					section = sections.get(name);
					if (section == null) {
						section = new HashMap<String, String>();
						sections.put(name, section);
					}
				} else if (section != null && line.indexOf('=') > 0) {
					int pos = line.indexOf('=');
					section.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Returns null when the section or the key is not there.
	 */
	public String getString(String section, String key) {
		Map<String, String> values = sections.get(section);
		return values == null ? null : values.get(key);
	}
}
