/*
 * True when both are the same reference or both null, or when a.equals(b) holds.
 */
package com.alnolia.radio;

/**
 * Null-safe equality.
 */
public final class EqualsUtils {
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
