/*
 * Tests the daily reminder. Launching stores lastboottime and schedules an alarm exactly one day
 * later. A fired alarm posts a notification only when the last start is more than a day old, and
 * opening that notification reports an alert_enter log line.
 */
package com.prirotor.shenmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.prirotor.shenmo.util.PreferenceUtil;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class AlarmTest extends AppTest {
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) MainActivity.context.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notifications() {
		return (NotificationManager) MainActivity.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void launchSetsTheAlarmFromTheLastStart() throws Exception {
		host.launch(new Intent());
		host.pump();
		long lastBoot = PreferenceUtil.getDefaultSharedPreferences(MainActivity.context).getLong("lastboottime", 0);
		// The stored start time must be from this run, within the last 60 seconds.
		assertTrue(System.currentTimeMillis() - lastBoot < 60000);
		assertEquals(lastBoot + DAY, alarms().getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void alarmNotifiesOnlyWhenTheGameWasNotStartedSinceAndOpeningItIsReported() throws Exception {
		host.launch(new Intent());
		host.pump();
		// Half a day back is too recent, so no notification is posted; a day and a second back
		// (line below) produces one.
		host.fireAlarm(System.currentTimeMillis() - DAY / 2);
		assertEquals(0, shadowOf(notifications()).size());
		host.fireAlarm(System.currentTimeMillis() - DAY - 1000);
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The report must not exist before the notification is opened, so the later line comes
		// from the open alone.
		assertFalse(GameServer.logs.toString().contains("alert_enter"));
		host.launch(open);
		assertTrue(host.waitFor(() -> GameServer.logs.toString().contains("|alert_enter|100101|"), 5000));
	}
}
