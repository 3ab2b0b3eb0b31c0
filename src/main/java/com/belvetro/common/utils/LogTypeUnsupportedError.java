/*
 * Declares an empty public class with no members or supertype.
 */
package com.belvetro.common.utils;

public class LogTypeUnsupportedError {
}
