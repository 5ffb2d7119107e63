/*
 * Builds an intent that opens an APK file with the system's package installer; the caller must
 * start it.
 */
package com.prirotor.shenmo.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class APKUtil {

	/**
	 * 安装 path 处 APK 的 Intent
	 */
	public static Intent startInstall(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// NEW_TASK allows the intent to be started from a context that is not an activity, such as
		// a service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
