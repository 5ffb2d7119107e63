/*
 * Saves the launch time in default preferences, and AlertService schedules its reminder from that
 * time. Also reports to the log server when the game is opened from that reminder, which is
 * recognised by the FROM_ALERT extra that AlertService puts on the intent.
 */
package com.prirotor.shenmo.notifiy;

import android.content.Context;
import android.content.Intent;

import com.prirotor.shenmo.packetExec.HttpConnGame;
import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.update.Configs;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.PhoneInfoUtil;
import com.prirotor.shenmo.util.PreferenceUtil;

/**
 * 提醒闹钟用到的启动时间，以及从提醒通知进入游戏的统计
 */
public class AlarmAction {
	static final String LAST_BOOT_TIME = "lastboottime";
	// 提醒通知打开 MainActivity 时带的标记
	static final String FROM_ALERT = "from_alert";

	public static void setLastBootTime(Context context) {
		PreferenceUtil.getDefaultEditor(context).putLong(LAST_BOOT_TIME, System.currentTimeMillis()).commit();
	}

	static long getLastBootTime(Context context) {
		// Falls back to the current time when nothing was saved, so a missing value counts as a
		// launch just now and moves the reminder a full ALERT_DELAY away.
		return PreferenceUtil.getDefaultSharedPreferences(context).getLong(LAST_BOOT_TIME, System.currentTimeMillis());
	}

	/**
	 * 从提醒通知进入游戏时，向日志服务器报告一次
	 */
	public static void sendEnterFlag(Context context, Intent intent) {
		// Any intent without the extra, or a null intent, sends nothing, so ordinary launches are
		// never reported.
		if (intent == null || !intent.getBooleanExtra(FROM_ALERT, false)) {
			return;
		}
		final String log = PhoneInfoUtil.getCurrentTime() + "|alert_enter|" + Configs.getChannelid_sub() + "|"
				+ PhoneInfoUtil.getIMEICode(context);
		new Thread(new Runnable() {
			public void run() {
				try {
					new HttpConnGame(Api.LOG_SERVICE, log).sendRequest();
				} catch (Exception e) {
					LogUtil.LogDebug(e.getMessage());
				}
			}
		}).start();
	}
}
