/*
 * Stand-in for the platform SDK's entry point (sign-in, billing, ads, analytics), with only the members
 * that the launcher calls. Sign-in signs the player in with a new uid and token; billing answers unpaid
 * (-31) unless a test sets payResult; init answers initResult (success unless a test sets it). Every
 * listener it is handed is kept, so that a run can play the SDK's side (account switched, session lost).
 */
package com.baidu.gamesdk;

import android.app.Activity;
import android.app.Application;

import com.baidu.platformsdk.PayOrderInfo;

import java.util.UUID;

public class BDGameSDK {
	public static int initResult = 0;
	public static int payResult = -31;
	public static IResponse<Void> initListener;
	public static IResponse<Void> loginListener;
	public static IResponse<Void> changeAccountListener;
	public static IResponse<Void> sessionInvalidListener;
	public static IResponse<PayOrderInfo> payListener;
	public static OnGameExitListener exitListener;
	private static String uid;
	private static String accessToken;

	static void say(String what) {
		System.out.println("[platform SDK] " + what);
	}

	public static void initApplication(Application application) {
		say("application set up");
	}

	public static void oldDKSdkSetting(String appId, String appKey) {
	}

	public static void init(Activity activity, BDGameSDKSetting setting, IResponse<Void> listener) {
		initListener = listener;
		say("init: " + initResult);
		listener.onResponse(initResult, initResult == 0 ? "init success" : "init failed", null);
	}

	public static void getAnnouncementInfo(Activity activity) {
	}

	public static void setSuspendWindowChangeAccountListener(Activity activity, IResponse<Void> listener) {
		changeAccountListener = listener;
	}

	public static void setSessionInvalidListener(IResponse<Void> listener) {
		sessionInvalidListener = listener;
	}

	public static void showFloatView(Activity activity) {
		say("float view shown");
	}

	public static boolean isLogined() {
		return uid != null;
	}

	public static void login(IResponse<Void> listener) {
		loginListener = listener;
		uid = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 100000000L));
		accessToken = UUID.randomUUID().toString();
		say("signed in as uid " + uid);
		listener.onResponse(0, "login success", null);
	}

	public static String getLoginUid() {
		return uid;
	}

	public static String getLoginAccessToken() {
		return accessToken;
	}

	public static void pay(PayOrderInfo order, String notifyUrl, IResponse<PayOrderInfo> listener) {
		payListener = listener;
		say("pay " + order + ": " + payResult);
		listener.onResponse(payResult, payResult == 0 ? "paid" : "unpaid", order);
	}

	public static void gameExit(Activity activity, OnGameExitListener listener) {
		exitListener = listener;
		say("exit confirmed");
		listener.onGameExit();
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
