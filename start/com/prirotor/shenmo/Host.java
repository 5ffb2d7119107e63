package com.prirotor.shenmo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.util.PreferenceUtil;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays Android's part for the launcher under Robolectric: a mounted SD card with room, the game's
 * stand-in server on the port of configs.xml, and the services and activities that the app asks for,
 * started, stopped and finished as the system would.
 */
public class Host {
	public static final int PORT = 18080;
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	public final List<ServiceController<? extends Service>> services = new ArrayList<>();
	// what the app started that no screen of its own answers (the installer, the storage settings)
	public final List<Intent> outside = new ArrayList<>();

	public Host(File serverFolder) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sdcard = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(sdcard, 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		Api.SDCARD_PATH = sdcard.getPath();
		Application app = RuntimeEnvironment.getApplication();
		// an installed package has an install time
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
				System.currentTimeMillis();
		GameServer.start(PORT, serverFolder);
	}

	public MainActivity launch(Intent intent) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activities.add(main);
		return main.get();
	}

	/** Runs what is due on the main thread and answers the app's start, stop and finish calls. */
	public void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
			ServiceController<? extends Service> running = find(i.getComponent().getClassName());
			if (running == null) {
				running = Robolectric.buildService(serviceClass(i), i).create();
				services.add(running);
			}
			running.withIntent(i).startCommand(0, services.size());
		}
		for (Intent i = app.getNextStoppedService(); i != null; i = app.getNextStoppedService()) {
			ServiceController<? extends Service> running = find(i.getComponent().getClassName());
			if (running != null) {
				stop(running);
			}
		}
		for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
			if (shadowOf(s.get()).isStoppedBySelf()) {
				stop(s);
			}
		}
		for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(GameActivity.class.getName())) {
				activities.add(Robolectric.buildActivity(GameActivity.class, i).setup());
			} else {
				outside.add(i);
			}
		}
		for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
			if (a.get().isFinishing()) {
				activities.remove(a);
				a.pause().stop().destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the last start time, then lets the next scheduled alarm fire. */
	public void fireAlarm(long lastBoot) {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceUtil.getDefaultEditor(app).putLong("lastboottime", lastBoot).commit();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		app.startService(shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
		pump();
	}

	/** Pumps until done holds or millis pass; says whether it held. */
	public boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			pump();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	public ServiceController<? extends Service> find(String className) {
		for (ServiceController<? extends Service> s : services) {
			if (s.get().getClass().getName().equals(className)) {
				return s;
			}
		}
		return null;
	}

	private void stop(ServiceController<? extends Service> service) {
		services.remove(service);
		service.destroy();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent i) {
		try {
			return (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
