/*
 * Handles two start actions and stops itself after each one. The boot action sets a wake-up alarm
 * for one day after the saved launch time, and that alarm starts this same service with the alert
 * action. The alert shows the reminder only if a full day has passed, so a launch in between,
 * which moves the saved time forward, suppresses it.
 */
package com.prirotor.shenmo.notifiy;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.duoku.R;

/**
 * service.action.boot：在上次启动 ALERT_DELAY 之后定一个闹钟；闹钟到时（service.action.alert）若期间没再打开游戏，
 * 显示打开 MainActivity 的提醒通知。
 */
public class AlertService extends Service {
	static final long ALERT_DELAY = 24 * 60 * 60 * 1000L;
	static final int NOTIFY_ID = 1;

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		long lastBootTime = AlarmAction.getLastBootTime(this);
		// A null intent maps to an empty action, which matches neither branch, so the service just
		// stops.
		String action = intent == null ? "" : intent.getAction();
		if ("service.action.boot".equals(action)) {
			Intent alert = new Intent(this, AlertService.class).setAction("service.action.alert");
			((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, lastBootTime + ALERT_DELAY,
					PendingIntent.getService(this, 0, alert, PendingIntent.FLAG_UPDATE_CURRENT));
		} else if ("service.action.alert".equals(action) && System.currentTimeMillis() - lastBootTime >= ALERT_DELAY) {
			Intent open = new Intent(this, MainActivity.class).putExtra(AlarmAction.FROM_ALERT, true);
			Notification notification = new Notification(R.drawable.icon, getString(R.string.alert_msg),
					System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.alert_msg),
					PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFY_ID, notification);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
