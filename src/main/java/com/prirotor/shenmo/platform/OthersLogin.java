/*
 * Connects the Baidu game SDK to the Cocos2d-x game through static state. initSDK must run first:
 * it configures and initializes the SDK, sets INIT_FLAG on success, and registers listeners for
 * account switches and session loss. login stores the uid and access token. It then either opens
 * GameActivity or, when the game already runs, calls native script 19. getSdkInfo later packs uid,
 * token and Configs values into a JSON string. payView starts a payment and reports results
 * through payCallBack to script 26, and releaseObjects stops services and downloads before killing
 * the process.
 */
package com.prirotor.shenmo.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.gamesdk.IResponse;
import com.baidu.gamesdk.OnGameExitListener;
import com.baidu.platformsdk.PayOrderInfo;
import com.prirotor.shenmo.GameActivity;
import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.log.LogService;
import com.prirotor.shenmo.update.Configs;
import com.prirotor.shenmo.update.DownloadApkService;
import com.prirotor.shenmo.update.DownloadDataTask;
import com.prirotor.shenmo.update.DownloadLowResService;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.PhoneInfoUtil;
import com.prirotor.shenmo.util.PreferenceUtil;

import org.cocos2dx.lib.Cocos2dxHelper;

public class OthersLogin {
    public static Context myContext;
	/**
	 * Set only by a successful init callback; userCenter reruns initSDK while it is false.
	 */
	public static boolean INIT_FLAG = false;
	public static int LOGIN_FLAG = 1;
	public static String LOGIN_CODE = "10000";
	public static String[] userInfo = null;
	public static boolean isLogined = false;
	/**
	 * Hold the uid and token from the last login or account switch. They stay null until then, and
	 * getSdkInfo would then write the text null.
	 */
	private static String UID;
	private static String SID;

	public static void initSDK(final Context context) {
		// Reset first so that a failed init leaves the flag false.
		INIT_FLAG = false;
		// Logged with 0 here and with 1 after success, so the two entries bracket initialization.
		MainActivity.sendcollectLog(MainActivity.openSDK, "0");
		BDGameSDKSetting mBDGameSDKSetting = new BDGameSDKSetting();
		mBDGameSDKSetting.setAppID(0);  //百度游戏平台的AppID
		mBDGameSDKSetting.setAppKey("YOUR_APP_KEY"); //百度游戏平台的AppKey
		mBDGameSDKSetting.setDomain(BDGameSDKSetting.Domain.RELEASE);
		mBDGameSDKSetting.setOrientation(BDGameSDKSetting.Orientation.LANDSCAPE);
		BDGameSDK.oldDKSdkSetting("YOUR_OLD_APP_ID","YOUR_OLD_APP_KEY");
		// Result 0 sets the flag, fetches announcements and logs success. Any other code only
		// shows a toast.
		BDGameSDK.init((Activity) context, mBDGameSDKSetting, new IResponse<Void>() {
			@Override
			public void onResponse(int resultCode, String resultDesc, Void extraData) {
				switch (resultCode) {
				case 0:
					INIT_FLAG = true;
					//初始化成功
					BDGameSDK.getAnnouncementInfo((Activity) context);
					MainActivity.sendcollectLog(MainActivity.openSDK, "1");
					((MainActivity)MainActivity.context).checkMemory();
					break;
				default:
					//初始化失败
					Toast.makeText(context, "启动失败", Toast.LENGTH_LONG).show();
					break;
				}
			}
		});
		BDGameSDK.setSuspendWindowChangeAccountListener((Activity) context, new IResponse<Void>() {
			@Override
			public void onResponse(int resultCode, String resultDesc,Void extraData) {
				switch (resultCode) {
				case 0:
					//切换账号成功
					// Stores the new account's uid and token so getSdkInfo reports them, then
					// calls script 19 with empty arguments, as session loss and relogin also do.
					SID = BDGameSDK.getLoginAccessToken();
					UID = BDGameSDK.getLoginUid();
					Cocos2dxHelper.nativePlatformInvokeScript(19, "", "");
					break;
				}
			}
		});
		// Only result 0 counts as an expired session here. The user sees a toast and the game gets
		// script 19.
		BDGameSDK
		.setSessionInvalidListener(new IResponse<Void>() {
			@Override
			public void onResponse(int resultCode,
					String resultDesc, Void extraData) {
                if (resultCode == 0){
                    //session 失效、需要重新登录
                    Toast.makeText(context, "账号登陆异常，请重新登录", Toast.LENGTH_LONG).show();
                    Cocos2dxHelper.nativePlatformInvokeScript(19, "", "");
                }
			}
		});
	}

	public static void showFloatView(Activity activity)
	{
		BDGameSDK.showFloatView(activity);
	}

	public static void login(final Context context) {
        LogUtil.LogDebug("start login!");
		// 登录成功会以登录的回调方式返回access_token和uid等信息
		if (BDGameSDK.isLogined()) {
            LogUtil.LogDebug("yijingcao dfa login!");
		}
		BDGameSDK.login(new IResponse<Void>() {
			@Override
			public void onResponse(int resultCode, String resultDesc,Void extraData) {
				switch (resultCode) {
				case 0:
					// 用户登录成功
					// 获取access_token和uid
					isLogined = true;
					SID = BDGameSDK.getLoginAccessToken();
					UID = BDGameSDK.getLoginUid();
                    LogUtil.LogDebug("登录成功：");
					// A null GameActivity.context means the game screen is not up. The first login
					// opens it and finishes MainActivity, while a later login only notifies the
					// running game.
					if(GameActivity.context==null){
						MainActivity.sendcollectLog(MainActivity.loginGame, "0");
						Intent myIntent = new Intent();
						myIntent.setClass(context, GameActivity.class);  
						context.startActivity(myIntent);
						MainActivity.context.finish();
					}else{
						LogUtil.LogDebug("重新登录成功：");
						Cocos2dxHelper.nativePlatformInvokeScript(19, "", "");
					}
					break;
				// -20 is treated as a cancelled login. Script 19 runs only when the game screen
				// exists, so cancelling at startup does nothing.
				case -20:
                    LogUtil.LogDebug("取消登录：");
					if(GameActivity.context!=null){
						Cocos2dxHelper.nativePlatformInvokeScript(19, "", "");
					}
					break;
				default:
                    LogUtil.LogDebug("登录失败：");
					break;
				}
			}
		});
	}

	public static void exitLogin(final Context context) {
        LogUtil.LogDebug("退出游戏!");
		releaseObjects(context);
	}

	public static void payCallBack(final Context context, String num, String state, String order,
			String extern) {
		// Joins role id, amount, status text, order and extra with commas, e.g.
		// "r1,600,取消支付,o9,desc", as the first argument of script 26.
		String back = PhoneInfoUtil.getRoleIdTo(context)+","+num+","+state+","+order+","+extern;
        LogUtil.LogDebug(" back:=    " + back);
		 Cocos2dxHelper.nativePlatformInvokeScript(26,
		 back, "");
	}

	public static void payView(final Context context, String str) {
		try {
            LogUtil.LogDebug("Information of payment is " + str);
			// Expects five fields: ratio, product name, order serial, price in cents and cp uid.
			// For example, "10;Gems;o9;600;u1" gives ratio 10 and 600 cents. Too few fields or a
			// non-number throws, and the catch only prints, so no payment starts.
			final String[] fields = str.split(";");
			PayOrderInfo payOrderInfo = new PayOrderInfo();
			payOrderInfo.setCooperatorOrderSerial(fields[2]);
			payOrderInfo.setProductName(fields[1]);
			payOrderInfo.setTotalPriceCent(Integer.parseInt(fields[3]));
			payOrderInfo.setRatio(Integer.parseInt(fields[0]));
			payOrderInfo.setExtInfo("");
			payOrderInfo.setCpUid(fields[4]);
			BDGameSDK.pay(payOrderInfo, null, new IResponse<PayOrderInfo>() {
				@Override
				public void onResponse(int resultCode, String resultDesc,
						PayOrderInfo extraData) {
					// Codes 0, -31, -32 and -30 each map to a status text sent with the request's
					// price and order. Other codes report nothing.
					switch (resultCode) {
					case 0:
						payCallBack(context, fields[3], "支付成功", fields[2], resultDesc);
						break;
                        case -31:
                            payCallBack(context, fields[3], "支付失败", fields[2], resultDesc);
                            break;
                        case -32:
                            payCallBack(context, fields[3], "订单已经提交，支付结果未知", fields[2], resultDesc);
                            break;
                        case -30:
                            payCallBack(context, fields[3], "取消支付", fields[2], resultDesc);
                            break;
                        default:
                            break;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Initializes the SDK only if it is not initialized yet; otherwise does nothing.
	 */
	public static void userCenter(Context context) {
		if (!INIT_FLAG) {
			initSDK(context);
		}
	}

	public static void inviteFriends(Context context) {

	}

	public static void releaseObjects(Context context) {
        // All cleanup runs inside the SDK's exit callback, so nothing happens until onGameExit is
        // called.
        BDGameSDK.gameExit((Activity) context, new OnGameExitListener() {

            @Override
            public void onGameExit() {

                LogUtil.LogDebug("--正常退出游戏");
                if (GameActivity.context != null) {
                    LogService.destroy_flag = false;
                    ((GameActivity) GameActivity.context).stopLogService();
                }
                // Cancellation flags are set and both activities finished before killProcess,
                // which ends all work after it.
                GameActivity.normal_exit = true;
                DownloadApkService.cancelled = true;
                DownloadLowResService.cancelled = true;
                if (DownloadDataTask.instance != null) {
                    DownloadDataTask.instance.cancel(false);
                }
                if (MainActivity.context != null) {
                    MainActivity.context.finish();
                }
                if (GameActivity.context != null) {
                    GameActivity.context.finish();
                }

                android.os.Process.killProcess(android.os.Process.myPid());
            }

        });
	}

	public static String getSdkInfo(Context context){
		// Reads the stored version with "0" as default. The dots are stripped for resversion, so
		// "1.2.3" becomes "123".
		String myVersionName = PreferenceUtil.getDefaultSharedPreferences(context).getString("currentversion", "0").trim();
		int myVersionCode = PhoneInfoUtil.getVersionCode(context);
		// Fetches platform info when channelid_sub is null or empty, before its value is appended
		// below.
		if(Configs.getChannelid_sub()==null || "".equals(Configs.getChannelid_sub())){
			MainActivity.getPlatformInfo(GameActivity.context, 2);
		}
		StringBuilder parambuilder = new StringBuilder("");
		parambuilder.append("{");
		parambuilder.append("\"uid\":\""+UID+"\",");
		parambuilder.append("\"sid\":\""+SID+"\",");
		// These Configs values are appended unquoted as raw JSON values, unlike uid, sid and the
		// version fields.
		parambuilder.append("\"sdkid\":"+Configs.getSdkid()+",");
		parambuilder.append("\"cpid\":"+Configs.getCpid()+",");
		parambuilder.append("\"gameid\":"+Configs.getGameid()+",");
		parambuilder.append("\"channelid_sub\":"+Configs.getChannelid_sub()+",");
		parambuilder.append("\"channelid\":"+Configs.getChannelid()+",");
		parambuilder.append("\"logintype\":1,");
		parambuilder.append("\"cpkey\":\"3.6.0\",");
        parambuilder.append("\"resversion\":\""+myVersionName.replace(".","")+"\",");
		parambuilder.append("\"versioncode\":\""+myVersionCode+"\",");
		parambuilder.append("\"isNewResClient\":\""+1+"\",");
		parambuilder.append("\"releaseversion\":\""+Configs.getReleaseVersion()+"\",");
		parambuilder.append("\"3rdSDKInfo\":\"\"");
		parambuilder.append("}");
		String sdkInfo = parambuilder.toString();
		// 日志中隐藏会话令牌
        LogUtil.LogDebug("传递的信息："+(SID == null || SID.isEmpty() ? sdkInfo : sdkInfo.replace(SID, "***")));
		return sdkInfo;
	}
}
