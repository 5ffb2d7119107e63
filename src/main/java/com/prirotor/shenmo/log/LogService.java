/*
 * Runs a background thread while the service lives that, every SEND_INTERVAL ms, empties the lines
 * buffered in MyLog and posts them to Api.LOG_SERVICE. onCreate sets running before it starts the
 * thread, and onDestroy clears it, so the loop ends after its current sleep.
 */
package com.prirotor.shenmo.log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.prirotor.shenmo.packetExec.HttpConnGame;
import com.prirotor.shenmo.update.Api;

/**
 * 运行期间，每隔 SEND_INTERVAL 把 MyLog 攒下的日志用 HttpConnGame 发往 Api.LOG_SERVICE，发完清空。
 */
public class LogService extends Service {
	public static boolean create_flag = false;
	public static boolean destroy_flag = false;
	static final long SEND_INTERVAL = 5000;
	// writeUTF 最多 65535 字节，一个汉字占 3 字节
	private static final int MAX_CHARS = 20000;
	private volatile boolean running;

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		new Thread(new Runnable() {
			public void run() {
				while (running) {
					sendLog(MyLog.takeLog());
					try {
						Thread.sleep(SEND_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}).start();
		create_flag = true;
	}

	/**
	 * Sends one request per MAX_CHARS characters. For example, 45000 characters are sent as pieces
	 * starting at 0, 20000 and 40000, and the last piece is 5000 long. A failed piece is printed
	 * and skipped while the rest still go out. An empty string sends nothing.
	 */
	static void sendLog(String log) {
		for (int start = 0; start < log.length(); start += MAX_CHARS) {
			try {
				new HttpConnGame(Api.LOG_SERVICE, log.substring(start, Math.min(log.length(), start + MAX_CHARS)))
						.sendRequest();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		running = false;
		destroy_flag = true;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
