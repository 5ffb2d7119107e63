/*
 * Writes log lines under the tag "shenmo" at three levels, but only in debug builds; in those
 * builds each line is also handed to MyLog.addLog. Release builds drop every line.
 */
package com.prirotor.shenmo.util;

import android.util.Log;

import com.prirotor.shenmo.duoku.BuildConfig;
import com.prirotor.shenmo.log.MyLog;

/**
 * 日志输出：只在 BuildConfig.DEBUG 时写，写出的每一行同时交给 MyLog 收集，由 LogService 发往日志服务器。
 */
public class LogUtil {
	private static final String TAG = "shenmo";

	public static void LogDebug(String msg) {
		write(Log.DEBUG, msg);
	}

	public static void LogInfo(String msg) {
		write(Log.INFO, msg);
	}

	public static void LogVerbose(String msg) {
		write(Log.VERBOSE, msg);
	}

	private static void write(int priority, String msg) {
		if (BuildConfig.DEBUG) {
			// String.valueOf turns a null message into the text "null" before it reaches
			// Log.println and MyLog.
			Log.println(priority, TAG, String.valueOf(msg));
			MyLog.addLog(String.valueOf(msg));
		}
	}
}
