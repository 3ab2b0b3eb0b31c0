package com.belvetro.common.utils;

/**
 * Escapes text for the inside of a JSON string. Callers write the surrounding quotes themselves.
 */
public class JsonCharEscape {

	/**
	 * Backslash and double quote get a backslash; control characters become \\uXXXX.
	 */
	public static String quote(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
