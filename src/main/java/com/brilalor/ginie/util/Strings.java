package com.brilalor.ginie.util;

/**
 * String helpers.
 */
public class Strings {
	/**
	 * Returns s, or "" for null.
	 */
	public static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
