/*
 * Static holder for the external-storage root and the server addresses, which stay empty strings
 * until assigned.
 */
package com.prirotor.shenmo.update;

import android.content.Context;
import android.os.Environment;

/**
 * 存储路径和服务器地址（地址由 MainActivity.getPlatformInfo 从 configs.xml 填入）
 */
public class Api {
	public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
	public static String UPDATE_SERVICE = "";
	public static String UPDATE_SERVICE2 = "";
	public static String LOG_SERVICE = "";

	/**
	 * 下载目录，以 "/" 结尾
	 */
	public static String getUpdateDir(Context context) {
		// Nests the app's dataDir path under the storage root: /sdcard plus /data/data/pkg gives
		// /sdcard/data/data/pkg/update/.
		return SDCARD_PATH + context.getApplicationInfo().dataDir + "/update/";
	}
}
