package com.prirotor.shenmo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.gamesdk.BDGameSDK;
import com.prirotor.shenmo.duoku.R;
import com.prirotor.shenmo.platform.OthersLogin;

import gameserver.GameServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the launcher as Android would (GameApplication, MainActivity, then GameActivity when it
 * is asked for) against the stand-in server serving -Dfolder (default stubs/www/sample), and prints what
 * the screen shows. The player answers each dialog with -Danswer (yes: its positive button, no: the other
 * one) and closes the notice when its button shows. On the game screen it plays the game's scripts (SDK
 * info, payment, user centre, exit) and the SDK's side (account switched, session lost); then a day
 * passes, the reminder's alarm fires and the player opens the game from its notification.
 *
 *   mvn -B -q test -Dtest=StartGame [-Dfolder=DIR] [-Danswer=no]
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	private final Map<String, String> shown = new HashMap<>();
	private final Map<String, Integer> taps = new HashMap<>();
	// every text that the update line of a MainActivity takes, kept until the next look
	private final List<String> updateLine = new ArrayList<>();
	private Dialog dialog;
	private int dialogs;
	private int toasts;
	private int notifications;
	private long lastSaid = System.currentTimeMillis();

	@Test
	public void start() throws Exception {
		Host host = new Host(new File(System.getProperty("folder", "stubs/www/sample")));
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new UpdateLineWatcher());
		host.launch(new Intent(Intent.ACTION_MAIN));
		if (watch(host, () -> GameActivity.context != null)) {
			say("screen", "game screen");
			watch(host, () -> false);
			playScripts();
			watch(host, () -> host.activities.isEmpty());
			// the reminder: a day passes with no start, the alarm fires, the player opens its notification
			Context app = RuntimeEnvironment.getApplication();
			say("host", "a day passes");
			host.fireAlarm(System.currentTimeMillis() - 25 * 3600000L);
			watch(host, () -> notifications > 0);
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			say("player", "taps the notification");
			host.launch(Shadows.shadowOf(Shadows.shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
			watch(host, () -> GameServer.logs.toString().contains("alert_enter"));
		}
		say("start", host.activities.isEmpty() ? "all screens closed" : "done");
	}

	/** Shows what changes on the screen and answers as the player, until done, quiet for a while, or no screen. */
	private boolean watch(Host host, BooleanSupplier done) throws InterruptedException {
		boolean yes = !"no".equals(System.getProperty("answer"));
		for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < 180000; Thread.sleep(50)) {
			host.pump();
			if (MainActivity.context != null && !MainActivity.context.isDestroyed()) {
				mainScreen();
			} else {
				showUpdateLine();
			}
			dialogs(yes);
			for (Intent i : host.outside) {
				say("android", "opens " + i.getAction() + " " + i.getDataString());
			}
			host.outside.clear();
			if (done.getAsBoolean()) {
				return true;
			}
			if (host.activities.isEmpty() || System.currentTimeMillis() - lastSaid > 5000) {
				return false;
			}
		}
		return false;
	}

	/** The game's scripts calling into the launcher, and the platform SDK's side of a session. */
	private void playScripts() {
		Activity game = GameActivity.context;
		say("from scripts", "stores roleid 10001");
		game.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putString("roleid", "10001").commit();
		say("from scripts", "getSdkInfo: " + OthersLogin.getSdkInfo(game));
		say("from scripts", "payView 10;元宝;order-1;600;cp-1");
		OthersLogin.payView(game, "10;元宝;order-1;600;cp-1");
		say("from scripts", "userCenter");
		OthersLogin.userCenter(game);
		say("platform SDK", "account switched");
		BDGameSDK.changeAccountListener.onResponse(0, "switched", null);
		say("platform SDK", "session lost");
		BDGameSDK.sessionInvalidListener.onResponse(0, "session lost", null);
		say("from scripts", "exitLogin");
		OthersLogin.exitLogin(game);
	}

	private void mainScreen() {
		MainActivity main = (MainActivity) MainActivity.context;
		int child = ((ViewFlipper) main.findViewById(R.id.ViewFlipper)).getDisplayedChild();
		change("flipper", child == 2 ? "cover (toppic.jpg)" : "splash picture " + (child + 1));
		showUpdateLine();
		View notice = main.findViewById(R.id.RelativeLayout_notice);
		change("notice", notice.getVisibility() == View.VISIBLE ? "notice: " + text(main, R.id.TextView_noticeTitle)
				+ " / " + text(main, R.id.TextView_noticeMsg) : "");
		Button close = main.findViewById(R.id.login_btn);
		if (notice.getVisibility() == View.VISIBLE && close.getVisibility() == View.VISIBLE) {
			say("player", "taps " + close.getText());
			close.performClick();
		}
	}

	private void showUpdateLine() {
		for (String text : updateLine) {
			change("updateinfo", text);
		}
		updateLine.clear();
	}

	private void dialogs(boolean answer) {
		List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
		for (; dialogs < shownDialogs.size(); dialogs++) {
			Dialog shownDialog = shownDialogs.get(dialogs);
			CharSequence message = shownDialog instanceof AlertDialog
					? Shadows.shadowOf((AlertDialog) shownDialog).getMessage() : null;
			say("dialog", Shadows.shadowOf(shownDialog).getTitle() + (TextUtils.isEmpty(message) ? "" : " / " + message));
		}
		Dialog latest = ShadowDialog.getLatestDialog();
		if (latest != null && latest != dialog && latest.isShowing()) {
			dialog = latest;
			// the player gives up on a dialog after twice
			boolean yes = answer && taps.merge(String.valueOf(Shadows.shadowOf(latest).getTitle()), 1, Integer::sum) <= 2;
			if (latest instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) latest;
				Button button = alert.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL);
				if (button == null || button.getVisibility() != View.VISIBLE) {
					button = alert.getButton(yes ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE);
				}
				if (button != null && button.getVisibility() == View.VISIBLE && !(latest instanceof android.app.ProgressDialog)) {
					say("player", "taps " + button.getText());
					button.performClick();
				}
			}
		}
		List<Toast> shownToasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shownToasts.size(); toasts++) {
			say("toast", ReflectionHelpers.getField(Shadows.shadowOf(shownToasts.get(toasts)), "text"));
		}
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Shadows.shadowOf(nm).size() != notifications) {
			notifications = Shadows.shadowOf(nm).size();
			for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
				say("notification", String.valueOf(n.tickerText));
			}
		}
	}

	private void change(String what, String now) {
		if (!now.equals(shown.put(what, now)) && now.length() > 0) {
			say("screen", now);
		}
	}

	private static String text(MainActivity main, int id) {
		TextView view = main.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** Watches the update line of each MainActivity from its creation on, so that no text it takes is missed. */
	private class UpdateLineWatcher implements Application.ActivityLifecycleCallbacks, TextWatcher {
		@Override
		public void onActivityPostCreated(Activity activity, Bundle state) {
			if (activity instanceof MainActivity) {
				TextView line = activity.findViewById(R.id.textView_updateinfo);
				shown.remove("updateinfo");
				updateLine.add(line.getText().toString());
				line.addTextChangedListener(this);
			}
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
			updateLine.add(text.toString());
		}

		public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
		public void afterTextChanged(Editable text) {}
		public void onActivityCreated(Activity activity, Bundle state) {}
		public void onActivityStarted(Activity activity) {}
		public void onActivityResumed(Activity activity) {}
		public void onActivityPaused(Activity activity) {}
		public void onActivityStopped(Activity activity) {}
		public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
		public void onActivityDestroyed(Activity activity) {}
	}

	private void say(String who, String what) {
		System.out.println("[" + who + "] " + what);
		lastSaid = System.currentTimeMillis();
	}
}
