/*
 * Three static wrappers that check Constants.ENABLE_LOG on every call. log writes at debug level,
 * err at error level with the Throwable, and errline at error level with only the message.
 */
package com.torletro.roma.utils;

import android.util.Log;

import com.torletro.roma.templateManager.Constants;

/**
 * Writes the library's messages to android.util.Log while Constants.ENABLE_LOG is true.
 */
public class LogService {

	public static void log(String tag, String msg) {
		if (Constants.ENABLE_LOG) {
			Log.d(tag, msg);
		}
	}

	public static void err(String tag, String msg, Throwable t) {
		if (Constants.ENABLE_LOG) {
			Log.e(tag, msg, t);
		}
	}

	public static void errline(String tag, String msg) {
		if (Constants.ENABLE_LOG) {
			Log.e(tag, msg);
		}
	}
}
