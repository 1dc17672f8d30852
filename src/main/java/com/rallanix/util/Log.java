/*
 * Forwards messages to android.util.Log at verbose, debug or error level, all under the one fixed
 * LOGTAG tag.
 */
package com.rallanix.util;

public class Log {
	public static final String LOGTAG = "zyj";
	private static final boolean DEBUG = true;

	public static void v(final String msg) {
		android.util.Log.v(LOGTAG, msg);
	}

	public static void d(final String msg) {
		android.util.Log.d(LOGTAG, msg);
	}

	public static void e(final String msg) {
		android.util.Log.e(LOGTAG, msg);
	}
}
