/*
 * Holds a fixed debug switch and writes debug-level lines to the Android log.
 */
package jp.co.norrafen.arcana.en.lovepledge.util;

import android.util.Log;

/**
 * デバッグログ出力用
 */
public class Logger {
	private static final boolean DEBUG = true;

	public static boolean isDebugEnabled() {
		// This returns the compile-time constant; debug does not check it.
		return DEBUG;
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
