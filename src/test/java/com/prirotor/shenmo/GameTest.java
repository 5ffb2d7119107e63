/*
 * End-to-end tests of the game screen and the SDK bridge. They cover login opening GameActivity,
 * LogService running only while the game screen is resumed, SDK callbacks and pay results reaching
 * the scripts as entries in Cocos2dxHelper.calls, volume keys, the SDK info JSON, re-initialising
 * after a failed init, and the exit dialog. Most tests start from openGame or serve the same
 * one-line update.conf.
 */
package com.prirotor.shenmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.baidu.gamesdk.BDGameSDK;
import com.prirotor.shenmo.duoku.R;
import com.prirotor.shenmo.log.LogService;
import com.prirotor.shenmo.log.MyLog;
import com.prirotor.shenmo.platform.OthersLogin;
import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.update.DownloadApkService;
import com.prirotor.shenmo.update.DownloadLowResService;
import com.prirotor.shenmo.util.LogUtil;

import gameserver.GameServer;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GameTest extends AppTest {

	/**
	 * With only resversion=0 served: apkversion defaults to 0, which is not newer; lowres is
	 * empty; and compareVersion("0", "0") is 0. The check therefore ends at alreadyNew and login
	 * proceeds to the game screen.
	 */
	private GameActivity openGame() throws Exception {
		serveUpdate("resversion=0\n");
		host.launch(new Intent());
		assertTrue(gameOpens());
		return (GameActivity) GameActivity.context;
	}

	@Test
	public void loginOpensTheGameScreenWhichRunsTheLogServiceWhileResumed() throws Exception {
		openGame();
		MainActivity main = (MainActivity) MainActivity.context;
		assertTrue(OthersLogin.isLogined);
		// After login the launch screen is destroyed, leaving the game screen as the running
		// activity.
		assertTrue(main.isDestroyed());
		host.pump();
		assertTrue(LogService.create_flag);
		assertTrue(host.find(LogService.class.getName()) != null);
		// Pausing stops LogService: destroy_flag is set and Host no longer finds the service.
		host.activities.get(0).pause();
		host.pump();
		assertTrue(LogService.destroy_flag);
		assertNull(host.find(LogService.class.getName()));
	}

	@Test
	public void tapToLoginWhenThePlayerComesBack() throws Exception {
		serveUpdate("resversion=0\n");
		MainActivity main = host.launch(new Intent());
		assertTrue(updateInfoIs(R.string.alreadyNew));
		// the player leaves before the login and comes back
		host.activities.get(0).pause().resume();
		assertEquals(text(R.string.touchToLogin), shown(R.id.textView_updateinfo));
		((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
		host.pump();
		assertTrue(GameActivity.context != null);
	}

	@Test
	public void reloginCancelAccountSwitchAndLostSessionReachTheScripts() throws Exception {
		openGame();
		OthersLogin.login(GameActivity.context);
		BDGameSDK.loginListener.onResponse(-20, "cancelled", null);
		BDGameSDK.changeAccountListener.onResponse(0, "switched", null);
		BDGameSDK.sessionInvalidListener.onResponse(0, "lost", null);
		// For this sequence of a login call and three listener events, the scripts must receive
		// four "19||" calls.
		assertEquals(Arrays.asList("19||", "19||", "19||", "19||"), Cocos2dxHelper.calls);
	}

	@Test
	public void gameScreenClosesWhenInitOrLoginIsLost() throws Exception {
		// Built directly, without init, the game screen finishes with the re-init toast. With
		// INIT_FLAG set but no login, it finishes with the lost-login toast, and in neither case
		// is LogService created.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		assertTrue(game.get().isFinishing());
		assertEquals("重新初始化失败，请重新进入", ShadowToast.getTextOfLatestToast());
		OthersLogin.INIT_FLAG = true;
		game = Robolectric.buildActivity(GameActivity.class).setup();
		assertTrue(game.get().isFinishing());
		assertEquals("登录信息丢失，请重新进入", ShadowToast.getTextOfLatestToast());
		assertFalse(LogService.create_flag);
	}

	@Test
	public void volumeKeysMoveTheMusicVolume() throws Exception {
		GameActivity game = openGame();
		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		// From 5, one volume-up gives 6 and two volume-downs give 4, so each key press moves the
		// music volume by exactly one step.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void logServiceSendsTheGatheredLinesAndEmptiesThem() throws Exception {
		// Log lines are collected only in debug builds, so this test needs BuildConfig.DEBUG to be
		// true. After the send, takeLog returns "", which shows the gathered lines were emptied.
		Api.LOG_SERVICE = "http://127.0.0.1:18080/log";
		LogUtil.LogDebug("第一行");
		LogUtil.LogInfo("second line");
		Robolectric.buildService(LogService.class).create();
		assertTrue(host.waitFor(() -> GameServer.logs.contains("second line"), 5000));
		assertTrue(GameServer.logs.contains("第一行"));
		assertEquals("", MyLog.takeLog());
	}

	@Test
	public void payHandsEachResultToTheScriptsWithTheRoleId() throws Exception {
		Context context = host.launch(new Intent());
		// The role id "42" is saved where PhoneInfoUtil.getRoleIdTo reads it, and it appears first
		// in every reported line.
		context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putString("roleid", "42").commit();
		OthersLogin.payView(context, "10;gem;order1;600;cp1");
		BDGameSDK.payResult = 0;
		OthersLogin.payView(context, "10;gem;order2;600;cp1");
		BDGameSDK.payResult = -32;
		OthersLogin.payView(context, "10;gem;order3;600;cp1");
		BDGameSDK.payResult = -30;
		OthersLogin.payView(context, "10;gem;order4;600;cp1");
		BDGameSDK.payResult = -1;
		OthersLogin.payView(context, "10;gem;order5;600;cp1");
		// Each result maps to its own text: -31 to 支付失败, 0 to 支付成功 with "paid", -32 to the
		// unknown-result text, and -30 to 取消支付. Result -1 produces no call, so five payments give
		// four entries.
		assertEquals(Arrays.asList("26|42,600,支付失败,order1,unpaid|", "26|42,600,支付成功,order2,paid|",
				"26|42,600,订单已经提交，支付结果未知,order3,unpaid|", "26|42,600,取消支付,order4,unpaid|"),
				Cocos2dxHelper.calls);
	}

	@Test
	public void malformedOrderStartsNoPayment() throws Exception {
		Context context = host.launch(new Intent());
		BDGameSDK.payListener = null;
		// An order with only three fields, or a non-numeric first field, starts no payment and
		// reaches no script.
		OthersLogin.payView(context, "10;gem;order1");
		OthersLogin.payView(context, "ten;gem;order1;600;cp1");
		assertNull(BDGameSDK.payListener);
		assertTrue(Cocos2dxHelper.calls.isEmpty());
	}

	@Test
	public void sdkInfoIsValidJsonWithTheSettingsNumbers() throws Exception {
		GameActivity game = openGame();
		JSONObject info = new JSONObject(OthersLogin.getSdkInfo(game));
		assertEquals(BDGameSDK.getLoginUid(), info.getString("uid"));
		// The numbers come from configs.xml, while resversion and releaseversion are reported as
		// strings.
		assertEquals(5, info.get("sdkid"));
		assertEquals(3, info.get("cpid"));
		assertEquals(7, info.get("gameid"));
		assertEquals(1001, info.get("channelid"));
		assertEquals(100101, info.get("channelid_sub"));
		assertEquals("0", info.get("resversion"));
		assertEquals("1", info.get("releaseversion"));
	}

	@Test
	public void userCenterInitsTheSdkAgainAfterAFailedInit() throws Exception {
		// Init result -1 shows 启动失败 and leaves INIT_FLAG false. userCenter then runs init again
		// with result 0, which sets the flag and lets the version check reach alreadyNew.
		BDGameSDK.initResult = -1;
		MainActivity main = host.launch(new Intent());
		assertEquals("启动失败", ShadowToast.getTextOfLatestToast());
		assertFalse(OthersLogin.INIT_FLAG);
		BDGameSDK.initResult = 0;
		serveUpdate("resversion=0\n");
		OthersLogin.userCenter(main);
		assertTrue(OthersLogin.INIT_FLAG);
		assertTrue(updateInfoIs(R.string.alreadyNew));
	}

	@Test
	public void exitDialogBackLeavesAllAndConfirmStopsEverything() throws Exception {
		MainActivity main = host.launch(new Intent());
		// Nothing is served, so the update check fails.
		assertTrue(updateInfoIs(R.string.checkUpdate_fail));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.quitTitle), String.valueOf(shadowOf(quit).getTitle()));
		// The negative button only closes the dialog and the screen stays open.
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.pump();
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertTrue(main.isDestroyed());
		assertTrue(GameActivity.normal_exit);
		assertTrue(DownloadApkService.cancelled && DownloadLowResService.cancelled);
		assertTrue(host.waitFor(() -> GameServer.logs.toString().contains("|new_account_step|1001|5|"), 5000));
	}
}
