/*
 * Decides the next update step on a background thread. It reads update.conf from the main update
 * server and falls back to the backup server if that fails. It then picks one outcome in priority
 * order: a newer APK, low-resolution resources when the release version is 1, a newer resource
 * patch, or nothing. Each outcome is announced through sendCheck as a shenmo.update.data.check
 * broadcast. Downloads start either as services or as tasks posted to the main looper, and the
 * static CURRENT_STATUS records which download branch (1 or 2) was taken.
 */
package com.prirotor.shenmo.update;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.prirotor.shenmo.duoku.R;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.NetworkUtil;
import com.prirotor.shenmo.util.PhoneInfoUtil;
import com.prirotor.shenmo.util.PreferenceUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Properties;

/**
 * 向更新服务器（失败时向备用服务器）读取 UPDATE_DIR + "update.conf"，决定下一步，结果以
 * shenmo.update.data.check 广播给 MainActivity。
 */
public class VersionCheck {
	// 1 下载极速版资源，2 下载补丁
	public static int CURRENT_STATUS = 0;
	/**
	 * Appended to the server address both for update.conf and for every listed file, so the config
	 * and its files sit in one directory.
	 */
	public static final String UPDATE_DIR = "/shenmo/android/update/";
	private Context context;
	/**
	 * Bound to the main looper so the download tasks are created and started on the main thread,
	 * not on the worker thread that runs checkVersion.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public VersionCheck(Context context) {
		this.context = context;
	}

	/**
	 * Returns at once; each call starts its own thread, so two calls run two independent checks.
	 */
	public void startVersionCheck() {
		new Thread(new Runnable() {
			public void run() {
				checkVersion();
			}
		}).start();
	}

	/**
	 * When the main server fails, server and backup swap, so every URL built afterwards points
	 * first at whichever server answered. Example: if UPDATE_SERVICE fails and UPDATE_SERVICE2
	 * answers, downloadUrl uses UPDATE_SERVICE2 and downloadUrl_back uses UPDATE_SERVICE.
	 */
	private void checkVersion() {
		String server = Api.UPDATE_SERVICE;
		String backup = Api.UPDATE_SERVICE2;
		Properties update = readUpdateInfo(server);
		if (update == null) {
			server = Api.UPDATE_SERVICE2;
			backup = Api.UPDATE_SERVICE;
			update = readUpdateInfo(server);
		}
		// Both servers failed: only the failure text is broadcast, and CURRENT_STATUS is left
		// unchanged.
		if (update == null) {
			sendCheck(context.getString(R.string.checkUpdateVersion_fail));
			return;
		}
		String resversion = update.getProperty("resversion", "0").trim();
		String currentversion = PreferenceUtil.getDefaultSharedPreferences(context)
				.getString("currentversion", "0").trim();
		// Built before the branches but used only by the low-resolution branch; a missing lowres
		// key gives an empty array.
		SoftwareInfo[] lowres = files(update.getProperty("lowres", ""), server, backup);
		// A missing apkversion counts as 0, which is never greater than the installed version
		// code. A non-numeric value throws NumberFormatException, which is not caught here.
		if (Integer.parseInt(update.getProperty("apkversion", "0").trim()) > PhoneInfoUtil.getVersionCode(context)) {
			String apkname = update.getProperty("apkname").trim();
			// The requested file is apkname plus ".apk"; the name is then set back to apkname
			// without the extension.
			final SoftwareInfo apk = files(apkname + ".apk", server, backup)[0];
			apk.setName(apkname);
			sendCheck(context.getString(R.string.start_downAPK));
			// Only the exact value "1" forces the download. In that case the file info is handed
			// over through the static DownloadApkService.softwareInfo, which is set before the
			// service is started.
			if ("1".equals(update.getProperty("apkforce", "0").trim())) {
				DownloadApkService.softwareInfo = apk;
				context.startService(new Intent(context, DownloadApkService.class));
			} else {
				// The size of the file at the main URL is fetched here on the worker thread,
				// before the task is posted to the main thread.
				apk.setSize(DownloadApkService.getUrlFileSize(context, apk.getDownloadUrl()));
				handler.post(new Runnable() {
					public void run() {
						new DownloadApkTask(context, context).execute(apk);
					}
				});
			}
		} else if (Configs.getReleaseVersion() == 1 && lowres.length > 0) {
			CURRENT_STATUS = 1;
			sendCheck("下载极速版资源");
			context.startService(new Intent(context, DownloadLowResService.class).putExtra("software", lowres));
		} else if (compareVersion(resversion, currentversion) > 0) {
			CURRENT_STATUS = 2;
			// The new version is stored as tempversion before the patch download starts;
			// currentversion is not changed here.
			PreferenceUtil.getDefaultEditor(context).putString("tempversion", resversion).commit();
			sendCheck(context.getString(R.string.start_downUpdate));
			final SoftwareInfo[] patches = files(update.getProperty("patch", ""), server, backup);
			handler.post(new Runnable() {
				public void run() {
					new DownloadDataTask(context).execute(patches);
				}
			});
		} else {
			sendCheck(context.getString(R.string.alreadyNew));
		}
	}

	/**
	 * 读取 server 上的 update.conf，读不到时为 null
	 */
	private Properties readUpdateInfo(String server) {
		try {
			HttpURLConnection connect = NetworkUtil.getHttpURLConnection(context,
					server + UPDATE_DIR + "update.conf", false, null);
			int responsecode = connect.getResponseCode();
			if (responsecode >= 200 && responsecode <= 302) {
				Properties update = new Properties();
				// Loading from a StringReader parses the text as characters already decoded from
				// UTF-8, rather than letting Properties read a byte stream.
				update.load(new StringReader(NetworkUtil.read(connect.getInputStream(), "UTF-8")));
				return update;
			}
		} catch (IOException e) {
			LogUtil.LogDebug("checkVersion " + server + " " + e.getMessage());
		}
		return null;
	}

	/**
	 * 逗号分隔的文件名，各带主、备两个下载地址
	 */
	private static SoftwareInfo[] files(String names, String server, String backup) {
		String[] list = names.trim().length() == 0 ? new String[0] : names.split(",");
		SoftwareInfo[] files = new SoftwareInfo[list.length];
		for (int i = 0; i < list.length; i++) {
			files[i] = new SoftwareInfo();
			files[i].setName(list[i].trim());
			files[i].setDownloadUrl(server + UPDATE_DIR + list[i].trim());
			files[i].setDownloadUrl_back(backup + UPDATE_DIR + list[i].trim());
		}
		return files;
	}

	/**
	 * 按点分的数字比较两个版本号，a 新于 b 时大于 0
	 */
	static int compareVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	/**
	 * Only the text is filled in; the other broadcast fields are empty strings and 0.
	 */
	private void sendCheck(String info) {
		DownloadDataTask.broadcast(context, "shenmo.update.data.check", info, "", "", 0);
	}
}
