package com.rennoro.rigidfacetracking;

import android.util.Log;

/**
 * Logging used by the plug-in: each call writes the message to android.util.Log at its level.
 */
public class Trace {

	public static void d(String tag, String msg){
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg){
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg){
		Log.e(tag, msg);
	}
}
