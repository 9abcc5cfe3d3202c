package com.velterix.common;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; every call goes out while DEBUG is on.
 */
public final class LogUtil {

	/**
	 * Public and mutable. Setting it false silences all four levels at once.
	 */
	public static boolean DEBUG = true;

	private LogUtil() {
	}

	public static void debug(String tag, String msg) {
		if (DEBUG) {
			// "" + msg logs a null message as the text "null".
			Log.d(tag, "" + msg);
		}
	}

	public static void error(String tag, String msg) {
		if (DEBUG) {
			Log.e(tag, "" + msg);
		}
	}

	public static void info(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, "" + msg);
		}
	}

	public static void verbose(String tag, String msg) {
		if (DEBUG) {
			Log.v(tag, "" + msg);
		}
	}
}
