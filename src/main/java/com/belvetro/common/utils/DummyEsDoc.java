/*
 * Declares an empty public class in the common utils package.
 */
package com.belvetro.common.utils;

public class DummyEsDoc {
}
