/*
 * Enumerates the three profiling categories: user, app and file.
 */
package com.belvetro.common.utils;

public enum LogType {
 	USER,
 	APP,
 	FILE
}
