package com.prirotor.shenmo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.prirotor.shenmo.duoku.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the launcher as Android would (GameApplication, MainActivity, then GameActivity when it
 * is asked for) against the stand-in server serving -Dfolder (default stubs/www/sample), and prints what
 * the screen shows. The player answers each dialog with -Danswer (yes: its positive button, no: the other
 * one) and closes the notice when its button shows.
 *
 *   mvn -B -q test -Dtest=StartGame [-Dfolder=DIR] [-Danswer=no]
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	private final Map<String, String> shown = new HashMap<>();
	private Dialog dialog;
	private int toasts;
	private int notifications;
	private long lastSaid = System.currentTimeMillis();

	@Test
	public void start() throws Exception {
		boolean yes = !"no".equals(System.getProperty("answer"));
		Host host = new Host(new File(System.getProperty("folder", "stubs/www/sample")));
		host.launch(new Intent(Intent.ACTION_MAIN));
		long gameShown = 0;
		for (long end = System.currentTimeMillis() + 180000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			host.pump();
			if (MainActivity.context != null && !MainActivity.context.isDestroyed()) {
				mainScreen();
			}
			dialogs(yes);
			if (GameActivity.context != null && gameShown == 0) {
				say("screen", "game screen");
				gameShown = System.currentTimeMillis();
			}
			for (Intent i : host.outside) {
				say("android", "opens " + i.getAction() + " " + i.getDataString());
			}
			host.outside.clear();
			if (host.activities.isEmpty() || gameShown > 0 && System.currentTimeMillis() - gameShown > 7000
					|| System.currentTimeMillis() - lastSaid > 15000) {
				break;
			}
		}
		say("start", host.activities.isEmpty() ? "all screens closed" : "done");
	}

	private void mainScreen() {
		MainActivity main = (MainActivity) MainActivity.context;
		int child = ((ViewFlipper) main.findViewById(R.id.ViewFlipper)).getDisplayedChild();
		change("flipper", child == 2 ? "cover (toppic.jpg)" : "splash picture " + (child + 1));
		change("updateinfo", text(main, R.id.textView_updateinfo));
		View notice = main.findViewById(R.id.RelativeLayout_notice);
		change("notice", notice.getVisibility() == View.VISIBLE ? "notice: " + text(main, R.id.TextView_noticeTitle)
				+ " / " + text(main, R.id.TextView_noticeMsg) : "");
		Button close = main.findViewById(R.id.login_btn);
		if (notice.getVisibility() == View.VISIBLE && close.getVisibility() == View.VISIBLE) {
			say("player", "taps " + close.getText());
			close.performClick();
		}
	}

	private void dialogs(boolean answer) {
		Dialog latest = ShadowDialog.getLatestDialog();
		if (latest != null && latest != dialog && latest.isShowing()) {
			dialog = latest;
			// the player gives up on a dialog after twice
			boolean yes = answer && shown.merge(String.valueOf(Shadows.shadowOf(latest).getTitle()), "x", String::concat).length() < 3;
			say("dialog", Shadows.shadowOf(latest).getTitle() + (latest instanceof AlertDialog
					? " / " + Shadows.shadowOf((AlertDialog) latest).getMessage() : ""));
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
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			say("toast", ShadowToast.getTextOfLatestToast());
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

	private void say(String who, String what) {
		System.out.println("[" + who + "] " + what);
		lastSaid = System.currentTimeMillis();
	}
}
