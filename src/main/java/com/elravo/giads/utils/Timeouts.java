/*
 * Holds one public, non-final static default timeout that any code may reassign.
 */
package com.elravo.giads.utils;

public class Timeouts {
	/**
	 * Default timeout
	 */
	public static int defaultTimeoutMs = 10000;
}
