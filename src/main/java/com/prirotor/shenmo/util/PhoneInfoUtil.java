/*
 * Reads device and app facts: images (from the update directory first), IMEI, model, screen size,
 * total memory and CPU from /proc, version name and code, and a role id saved by the game engine.
 * The failures these methods catch give "", null or 0 instead of an exception: a denied IMEI read,
 * a missing package, an unreadable /proc file and a missing asset image.
 */
package com.prirotor.shenmo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.prirotor.shenmo.update.Api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhoneInfoUtil {

	/**
	 * 读取图片：fromUpdate 为 true 时先找更新目录（SDCARD_PATH + dataDir + "/assets/"），再找安装包里的 assets
	 */
	public static Bitmap getImageFormAssetsFile(Context context, String fileName, boolean fromUpdate) {
		// The same path the tests write an updated configs.xml to: SDCARD_PATH, then the app data
		// directory, then "/assets/".
		File file = new File(Api.SDCARD_PATH + context.getApplicationInfo().dataDir + "/assets/" + fileName);
		// With fromUpdate false, the update copy is ignored even if it exists. If the update copy
		// cannot be decoded, decodeFile returns null, and the assets are not tried.
		if (fromUpdate && file.exists()) {
			return BitmapFactory.decodeFile(file.getPath());
		}
		try {
			InputStream is = context.getAssets().open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			LogUtil.LogDebug("no image " + fileName);
			return null;
		}
	}

	public static String getCurrentTime() {
		// 24-hour clock with seconds, in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String getIMEICode(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// String.valueOf turns a null device id into the text "null"; only a SecurityException
			// gives "".
			return String.valueOf(tm.getDeviceId());
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static String getWeithAndHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width and height in pixels joined by "*", for example "720*1280".
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getMemoryTOLAL() {
		// Example: a line "MemTotal:  1024 kB" gives "1024 kB".
		return readProcLine("/proc/meminfo", "MemTotal");
	}

	public static String getCPUModel() {
		String hardware = readProcLine("/proc/cpuinfo", "Hardware");
		// The Hardware line is used first; the "model name" line is used when Hardware is missing
		// or empty.
		return hardware.length() > 0 ? hardware : readProcLine("/proc/cpuinfo", "model name");
	}

	/**
	 * /proc 文件中以 key 开头那一行冒号后的值，没有时为空串
	 */
	private static String readProcLine(String path, String key) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (line.startsWith(key)) {
						return line.substring(line.indexOf(':') + 1).trim();
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			LogUtil.LogDebug(e.getMessage());
		}
		return "";
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// 0 when package info is missing, so VersionCheck then treats any apkversion above 0 as
		// newer.
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 游戏脚本存下的角色 id（引擎的 UserDefault 存在 Cocos2dxPrefsFile 里）
	 */
	public static String getRoleIdTo(Context context) {
		// "" when the game has not saved a role id yet.
		return context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString("roleid", "");
	}
}
