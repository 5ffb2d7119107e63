/*
 * Starts a worker thread that downloads and unpacks the SoftwareInfo array from the intent,
 * reports under its own action, and stops the service when finished. The static cancelled flag is
 * the cancel signal for the run. It is cleared on every start, and if it is set when the run ends,
 * a check broadcast with an exit message is sent.
 */
package com.prirotor.shenmo.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 极速版客户端的资源：下载并解压 intent 里的 SoftwareInfo[]（与 DownloadDataTask 共用同一段代码）。
 */
public class DownloadLowResService extends Service {
	public static boolean cancelled = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		cancelled = false;
		final SoftwareInfo[] files = (SoftwareInfo[]) intent.getSerializableExtra("software");
		new Thread(new Runnable() {
			public void run() {
				DownloadDataTask.downloadAndUnpack(DownloadLowResService.this, "shenmo.update.data.downloadLowRes",
						files, () -> cancelled);
				if (cancelled) {
					// 取消完整版游戏下载
					DownloadDataTask.broadcast(DownloadLowResService.this, "shenmo.update.data.check", "退出游戏", "", "", 0);
				}
				stopSelf();
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
