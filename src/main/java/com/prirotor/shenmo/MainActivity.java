/*
 * Drives the game's launch screen: onCreate loads channel configuration, schedules the alarm
 * service, sends a first-run statistics record, initialises the third-party SDK, plays a splash
 * sequence and registers a receiver for update broadcasts. UpdateReceiver reacts to version-check,
 * download and patch-decompression results by updating the progress widgets, and eventually calls
 * startGameActivity. That method waits on the splash flag, the SDK init flag and the notice state
 * before starting the third-party login. An announcement is fetched on a background thread and is
 * coordinated with the update flow through the static openNoticeState (0 idle or closed, 1
 * fetching, 3 fetched and waiting, 2 shown) and the noticeWanted field. Worker threads change
 * widgets only by posting to the handler.
 */
package com.prirotor.shenmo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.prirotor.shenmo.duoku.R;
import com.prirotor.shenmo.log.LogService;
import com.prirotor.shenmo.log.MyLog;
import com.prirotor.shenmo.notifiy.AlarmAction;
import com.prirotor.shenmo.notifiy.AlertService;
import com.prirotor.shenmo.packetExec.HttpConnGame;
import com.prirotor.shenmo.platform.OthersLogin;
import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.update.Configs;
import com.prirotor.shenmo.update.DownloadApkService;
import com.prirotor.shenmo.update.DownloadDataTask;
import com.prirotor.shenmo.update.DownloadLowResService;
import com.prirotor.shenmo.update.MemoryStatusUtil;
import com.prirotor.shenmo.update.SoftwareInfo;
import com.prirotor.shenmo.update.VersionCheck;
import com.prirotor.shenmo.util.AndroidSaxXml;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.NetworkUtil;
import com.prirotor.shenmo.util.PhoneInfoUtil;
import com.prirotor.shenmo.util.PreferenceUtil;
import com.prirotor.shenmo.util.WordUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Static members are shared with other classes and with the worker threads started here, and they
 * keep their values for as long as the process lives, across activity instances.
 */
public class MainActivity extends Activity {
	/**
	 * Assigned in onCreate before any helper runs; the static log helpers and the worker threads
	 * read it, so they must not run before that assignment.
	 */
	public static Activity context = null;// mainActivity
	/**
	 * Cleared when the splash thread starts and set once it has posted the cover page, about 6
	 * seconds later; startGameActivity polls it every 500 ms.
	 */
	public static boolean loanding_finish_flag = false;// mainActivity
	// MainActivity（第一个）的状态类型
	public static int firstOpen = 1;// 游戏第一次启动
	public static int downloadVersion = 2;// 游戏第一次启动之后，更新游戏
	public static int openSDK = 3;// 打开第三方登录
	public static int loginGame = 4;// 登录游戏
	public static int exitlogin = 5;// 退出游戏

	// 状态做成互斥的
	public static String lastLogState = "";
	// 是否第一次开游戏
	public static boolean isFirstOpenGame = true;
	/**
	 * 1 is set when the fetch starts, or when the receiver moves a waiting notice back; 3 means
	 * the notice was fetched and its thread is waiting for the update result; 2 means the notice
	 * is on screen; 0 means there is nothing to wait for.
	 */
	public static int openNoticeState = 0; // 当前应用通知的状态值

	/**
	 * Trimmed text decoded as gb2312. It stays empty until a fetch succeeds, and showNoticeView
	 * treats empty text as no notice.
	 */
	public static String getNoticeInf = ""; // 从服务器得到的应用通知信息

	private Bitmap checkupdateImage;// 首页封面图片
	private ImageView checkupdateView;// 首页封面图片控件
	private ProgressBar checkupdateProgress;// MainActivity
	private ProgressBar downloadProgress;// MainActivity
	private TextView updateInfo, textView_filemember;// MainActivity检测更新的显示信息
	/**
	 * Registered for the five update actions in onCreate and unregistered in onDestroy.
	 */
	private UpdateReceiver receiver = new UpdateReceiver();
	private IntentFilter filter = new IntentFilter();
	/**
	 * Request code for the storage-settings screen; onActivityResult reruns checkMemory only when
	 * this code comes back.
	 */
	private int REQUST_CODE = 10;
	/**
	 * Set in onResume once the SDK is ready. A tap on the main view starts login only while this
	 * is true, and the tap resets it, so one tap triggers one login.
	 */
	private boolean toLoginView = false;
	/**
	 * Cleared in onPause, so the tap-to-login prompt in onResume appears only when the activity
	 * returns after having been paused.
	 */
	private boolean isFirstBoot = true;

	private FrameLayout mainView;
	private ViewFlipper viewFlipper; // 广告容器
	ProgressDialog pd;
	Button closeNoticeBtn;
	private RelativeLayout noticeView;// 应用通知界面
	/**
	 * Set by the receiver when a patch or APK download starts; once it is true, the fetch thread
	 * skips state 3 and shows the notice directly.
	 */
	private boolean noticeWanted = false;// 公告取回前更新已开始，取回后直接显示

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogService.create_flag = false;
		context = this;
		// 打开游戏
		this.startAlarm();
		// Must run before sendFirstStartLog, because it sets Api.LOG_SERVICE, which the log thread
		// posts to, and it also sets the update URLs.
		getPlatformInfo(this, 1);
		AlarmAction.sendEnterFlag(this, this.getIntent());
		// 记录第一次开游戏
		sendFirstStartLog();

		// Posted rather than called, so SDK initialisation runs on the main thread after onCreate
		// returns; startGameActivity later waits for OthersLogin.INIT_FLAG.
		handler.post(new Runnable() {
			@Override
			public void run() {// 加载第三方的SDK接口
				OthersLogin.initSDK(context);
			}
		});
		// Order matters: seletMainView sets the content view that findViews searches, and loading
		// drives the viewFlipper that findViews assigns.
		seletMainView();
		findViews();
		loading();
		// Each of these action strings is handled by its own branch in UpdateReceiver.onReceive.
		filter.addAction("shenmo.update.data.check");
		filter.addAction("shenmo.update.data.download");
		filter.addAction("shenmo.update.data.downloadapk");
		filter.addAction("shenmo.update.data.downloadLowRes");
		filter.addAction("shenmo.update.data.decompress.patch");
		registerReceiver(receiver, filter);

		// 加载应用通知信息
		getNoticeInfoBySendURL();
	}

	/**
	 * 从服务器获取应用通知信息
	 */
	public void getNoticeInfoBySendURL() {
		// The notice layer starts hidden; only showNoticeView makes it visible.
		noticeView = (RelativeLayout) this
				.findViewById(R.id.RelativeLayout_notice);
		noticeView.setVisibility(View.GONE);

		// With an empty notice URL no thread starts and openNoticeState is left as it is, so
		// startGameActivity has nothing to wait for unless the value was already set.
		if (Configs.getNoticeurl().length() != 0) {
			new Thread(new Runnable() {
				public void run() {
					// The list holds one URL, built from the configured base plus a fixed path;
					// the loop returns at the first server that answers.
					List<String> urlList = new ArrayList<String>();
					String checkupdate_url = Configs.getNoticeurl()
							+ "/shenmo/android/notice/notice.conf";
					urlList.add(checkupdate_url);
					openNoticeState = 1; // 开始查询
					// 依次向地址列表中的服务器发送请求
					for (String url : urlList) {
						try {
							HttpURLConnection connect = NetworkUtil
									.getHttpURLConnection(MainActivity.context,
											url, false, null);
							int responsecode = connect.getResponseCode();
							// Codes 200 through 302 inclusive count as success, so 301 and 302
							// also reach the read. Any other code or an exception moves on, and
							// the loop ends with state 0.
							if (responsecode >= 200 && responsecode <= 302) {
								getNoticeInf = NetworkUtil.read(
										connect.getInputStream(), "gb2312")
										.trim();
								connect.disconnect();
								// 更新检查已有结果时不再等待：不显示时状态已为0，显示时noticeWanted为true
								if (openNoticeState == 1 && !noticeWanted) {
									openNoticeState = 3;// 远程连接成功查询结束
								}

								// 等待状态改变后再显示
								while (openNoticeState == 3) {
									System.gc();
									LogUtil.LogDebug("waiting for getNoticeInf!");
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								// Message 6 is sent whatever the state is after the wait. In the
								// handler, showNoticeView displays the notice only when the state
								// is 1, and state 0 produces no notice.
								Message msg = new Message();
								msg.arg1 = 6;
								handler.sendMessage(msg);
								return;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					openNoticeState = 0; // 没有取到公告
				}
			}).start();
		}
	}

	/**
	 * Runs on the main thread through handler message 6. It displays the notice only when text
	 * exists and openNoticeState is 1, which means a download has started. It then sets state 2,
	 * which holds startGameActivity until the close button resets the state to 0.
	 */
	public void showNoticeView() {
		if (getNoticeInf.length() == 0 || openNoticeState != 1) {
			openNoticeState = 0;
			return;
		} else {
			// For example, "T<;>Body<;><p>a.png" splits into ["T", "Body", "<p>a.png"]: the title,
			// the message and one attachment.
			String spitInfo[] = getNoticeInf.split("<;>"); // [标题；
															// 通知信息内容；图片位置；文档位置]
			if (spitInfo.length <= 1) {
				openNoticeState = 0;
				return;
			}

			openNoticeState = 2;
			String title = spitInfo[0];
			String msg = spitInfo[1];
			noticeView.setVisibility(View.VISIBLE);
			// The close button stays hidden here. startGameActivity reveals it once the game is
			// ready, and since it is assigned only on this path, a non-null value tells that
			// method a notice is showing.
			closeNoticeBtn = (Button) findViewById(R.id.login_btn);
			closeNoticeBtn.setVisibility(View.GONE);
			closeNoticeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 退出当前应用通知界面
					openNoticeState = 0;
					// Brings back the progress widgets that were hidden when the close button was
					// revealed.
					MainActivity.this.noticeView.setVisibility(View.GONE);
					checkupdateProgress.setVisibility(View.VISIBLE);
					updateInfo.setVisibility(View.VISIBLE);
					updateInfo.setText(R.string.init_res);
				}
			});

			// TextView显示通知信息内容
			TextView msgTextView = (TextView) findViewById(R.id.TextView_noticeMsg);
			msgTextView.setMovementMethod(new ScrollingMovementMethod());// 滚动事件
			// One WordUtil is reused: each setWordUtil call replaces the text before
			// getSpannableStringWord converts it, first for the body and then for the title.
			WordUtil wordUtil = new WordUtil();
			wordUtil.setWordUtil(msg);
			SpannableString msp = wordUtil.getSpannableStringWord();
			msgTextView.setText(msp);

			// TextView显示标题信息
			TextView titleTextView = (TextView) findViewById(R.id.TextView_noticeTitle);
			wordUtil.setWordUtil(title);
			SpannableString spantitle = wordUtil.getSpannableStringWord();
			titleTextView.setText(spantitle);

			// ImageView显示图片
			int i = 2;
			String downloadUrls[];
			// Parts from index 2 onward are optional attachments. An entry containing <p> names an
			// image after the marker, so "<p>a.png" splits into ["", "a.png"] and index 1 is the
			// name passed to getImageFormAssetsFile.
			for (; i < spitInfo.length; i++) {
				if (spitInfo[i].indexOf("<p>") != -1) {
					downloadUrls = spitInfo[i].split("<p>");
					ImageView showNoticeImage = (ImageView) findViewById(R.id.showNoticeImage);
					LogUtil.LogDebug("downloadUrls[1] = " + downloadUrls[1]);
					Bitmap bitmap = PhoneInfoUtil.getImageFormAssetsFile(
							MainActivity.context, downloadUrls[1], true);
					// A null bitmap leaves the image view unchanged.
					if (null != bitmap) {
						showNoticeImage.setImageBitmap(bitmap);
						showNoticeImage.invalidate();
					}
				} else if (spitInfo[i].indexOf("<m>") != -1) {
					// 文档显示，暂时未做
					downloadUrls = spitInfo[i].split("<m>");
				}

			}
		}
	}

	/**
	 * 记录玩家第一次开游戏
	 *
	 */
	public static void sendFirstStartLog() {
		// Two preference keys are checked: the plain "isSendLog" key and one suffixed with the
		// channel id; only the suffixed key is written. If either is already set, isFirstOpenGame
		// becomes false, and every later sendcollectLog call in this process sends nothing.
		try {
			int isSendLog = PreferenceUtil.getDefaultSharedPreferences(context)
					.getInt("isSendLog", 0);
			int mainID = PreferenceUtil.getDefaultSharedPreferences(context)
					.getInt("isSendLog" + Configs.getChannelid(), 0);

			LogUtil.LogDebug("isSendLog  =" + isSendLog + " mainID=" + mainID);
			if (isSendLog == 0 && mainID == 0 && isFirstOpenGame) {
				LogUtil.LogDebug("sendFirstStartLog");
				PreferenceUtil.getDefaultSharedPreferences(context).edit()
						.putInt("isSendLog" + Configs.getChannelid(), 1)
						.commit();
				// 不做登录界面统计
				sendcollectLog(firstOpen, "");
			} else {
				isFirstOpenGame = false;
			}
		} catch (Exception e) {
			LogUtil.LogDebug(e.getMessage());
		}
	}

	/**
	 * 执行发送log到服务器，如果在开游戏第一次执行，保存log统计状态值，因为统计玩家第一步开游戏，如果在其他的地方执行发送log，不会保存统计状态值
	 *
	 */
	public static void sendcollectLog(final int index, final String state) {
		try {
			// Records go out only while isFirstOpenGame is true. Each call starts its own thread,
			// so records can finish in any order, and lastLogState holds whichever one finished
			// last.
			if (isFirstOpenGame) {
				new Thread(new Runnable() {
					public void run() {
						try {
							// Builds one pipe-separated line: time, step tag, 1001, index,
							// sub-channel id, IMEI, model, screen size, internal and external
							// totals, memory and CPU, then state with no trailing pipe.
							StringBuffer sb = new StringBuffer();
							sb.append(PhoneInfoUtil.getCurrentTime()).append(
									"|");
							sb.append("new_account_step").append("|");// 新手流程步骤标志
																		// 和 登录步骤标志
							// 1001表示当前的标志是前面步骤，1002登录步骤
							sb.append("1001").append("|");
							// 对于统计新手流程，存index表示当前第几步，存state上一步的结果
							// 对于统计登录模块，存index表示什么时间登录，存state上一步的取消或登录的平台类型
							sb.append(index).append("|");
							sb.append(Configs.getChannelid_sub()).append("|");
							sb.append(PhoneInfoUtil.getIMEICode(context))
									.append("|");
							sb.append(PhoneInfoUtil.getPhoneModel())
									.append("|");
							sb.append(PhoneInfoUtil.getWeithAndHeight(context))
									.append("|");
							sb.append(
									MemoryStatusUtil.getTotalInternalMemorySize())
									.append("|");
							sb.append(
									MemoryStatusUtil.getTotalExternalMemorySize())
									.append("|");
							sb.append(PhoneInfoUtil.getMemoryTOLAL()).append(
									"|");
							sb.append(PhoneInfoUtil.getCPUModel()).append("|");
							sb.append(state);

							// Sent to Api.LOG_SERVICE, which getPlatformInfo must have set
							// earlier.
							HttpConnGame httpConnGame = new HttpConnGame(
									Api.LOG_SERVICE, sb.toString());
							httpConnGame.sendRequest();
							LogUtil.LogDebug("send date 4" + sb.toString());

							// 记录这一次的log,包括属性值，供登录和取消后立即发一次log时用，保存统计的最后状态
							lastLogState = index + "_" + state;
						} catch (Exception e) {
							LogUtil.LogDebug(e.getMessage());
						}
					}
				}).start();
			}
		} catch (Exception e) {
			LogUtil.LogDebug(e.getMessage());
		}
	}

	/**
	 * 初始化闹钟
	 */
	public void startAlarm() {
		// 记录本次打开app时间
		AlarmAction.setLastBootTime(context);
		// 设置下一个闹钟
		Intent sender = new Intent(this, AlertService.class);
		// The boot action asks AlertService to schedule the next alarm; the open time was stored
		// just before.
		sender.setAction("service.action.boot");
		startService(sender);
	}

	/**
	 * 获取渠道配置信息
	 *
	 * @param context
	 * @param flag
	 */
	@SuppressLint("NewApi")
	public static void getPlatformInfo(Context context, int flag) {
		LogUtil.LogDebug("getPlatformInfo flag = " + flag);
		AssetManager manager = context.getAssets();
		String dataDir = context.getApplicationInfo().dataDir;
		// Location of the copied assets: the SD-card path prefix, plus the app's data directory,
		// plus /assets/.
		String firstLoadingDir = Api.SDCARD_PATH + dataDir + "/assets/";
		long saveUpdateTime = PreferenceUtil.getDefaultSharedPreferences(
				context).getLong("lastupdatetime", 0);
		long lastUpdateTime = 0;
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			lastUpdateTime = packInfo.lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A saved time of 0 (first run), or one that differs from the package's lastUpdateTime
		// because the APK was installed over, deletes the copied configs.xml so that the bundled
		// copy is read; the new time is then stored.
		if (saveUpdateTime == 0 || saveUpdateTime != lastUpdateTime) {
			// 删除上次覆蓋安裝前的configs.xml文件
			File f = new File(firstLoadingDir + "configs.xml");
			if (f.exists()) {
				f.delete();
			}
			PreferenceUtil.getDefaultEditor(context).putLong("lastupdatetime", lastUpdateTime).commit();
		}

		try {
			String configsPath = firstLoadingDir + "configs.xml";
			File file = new File(configsPath);
			InputStream is = null;
			// Prefers the copied configs.xml and falls back to the one in the APK assets.
			if (file.exists()) {
				is = new FileInputStream(file);
			} else {
				is = manager.open("configs.xml");
			}
			// Parse errors are caught below and only printed, so the URL assignments after this
			// try block still run with whatever Configs holds.
			AndroidSaxXml.readXML(is);

			// 渠道号，更新包
			String releaseStr = PreferenceUtil.getDefaultSharedPreferences(
					context).getString("releaseversion", "0").trim();
			// "0" is the default and means no override. Any other stored value must parse as an
			// int, or the generic catch absorbs the NumberFormatException.
			if (!"0".equals(releaseStr)) {
				Configs.setReleaseVersion(Integer.parseInt(releaseStr));
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 初始化URL
		Api.UPDATE_SERVICE = Configs.getUpdateURL();
		Api.UPDATE_SERVICE2 = Configs.getUpdateURL2();
		Api.LOG_SERVICE = Configs.getLogURL();

		// 建立路径
		File file = new File(Api.SDCARD_PATH + context.getApplicationInfo().dataDir);
		// Creates the base directory under the SD-card path if it is missing.
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 初始化界面的视图
	 */
	public void seletMainView() {
		// The root FrameLayout wraps the inflated loading layout. It starts non-clickable, so taps
		// during the splash and the updates do nothing, and onPause later makes it tappable to
		// start login.
		mainView = new FrameLayout(this);
		mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		View loading = LayoutInflater.from(this).inflate(R.layout.loading, null);
		mainView.addView(loading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(mainView);
		mainView.setClickable(false);

	}

	/**
	 * 获取视图中的控件
	 */
	public void findViews() {
		viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper);
		viewFlipper.setInAnimation(this, R.anim.alphain); // 为ViewFlipper指定切换动画
		viewFlipper.setOutAnimation(this, R.anim.alphaout);
		// Starts on child 0; loading then shows 0, 1, 0 and finally 2.
		viewFlipper.setDisplayedChild(0);

		checkupdateView = (ImageView) findViewById(R.id.checkupdatImageView);
		String dataDir = context.getApplicationInfo().dataDir;
		String firstLoadingDir = Api.SDCARD_PATH + dataDir + "/assets/";

		try {
			// A toppic.jpg in the copied assets folder overrides the bundled image; an IOException
			// only logs and leaves the view without an image.
			String imagePath = firstLoadingDir + "toppic.jpg";
			File file = new File(imagePath);
			if (file.exists()) {
				checkupdateImage = BitmapFactory.decodeFile(imagePath);
			} else {
				checkupdateImage = BitmapFactory.decodeStream(getResources()
						.getAssets().open("toppic.jpg"));
			}
			checkupdateView.setImageBitmap(checkupdateImage);
		} catch (IOException e) {
			LogUtil.LogDebug("error when set toppic.jpg");
			LogUtil.LogDebug(e.getMessage());
		}

		checkupdateProgress = (ProgressBar) findViewById(R.id.progressBar_updatecheck);
		downloadProgress = (ProgressBar) findViewById(R.id.progressBar_download);
		updateInfo = (TextView) findViewById(R.id.textView_updateinfo);
		updateInfo.setTextColor(Color.CYAN);
		textView_filemember = (TextView) findViewById(R.id.textView_filemember);
		textView_filemember.setTextColor(Color.BLACK);
	}

	/**
	 * 播放首页闪屏切换
	 */
	public void loading() {
		// The worker thread sleeps between posts so the UI thread stays free: about 2 seconds per
		// page, so the cover page appears after about 6 seconds.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loanding_finish_flag = false;
				try {// 展示第一个界面
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// 退出一个动画， 再进入一个动画
				handler.post(new Runnable() {
					@Override
					public void run() {
						viewFlipper.setDisplayedChild(1);
					}
				});

				try { // 展示第二个界面
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// 退出一个动画，再进入一个动画
				handler.post(new Runnable() {
					public void run() {
						viewFlipper.setDisplayedChild(0);
					}
				});

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 动画播放完
				handler.post(new Runnable() { // 展示封面界面后取消动画，在线程里面跟新控件
					public void run() {
						// The animations are cleared so the switch to the cover page, child 2,
						// happens at once.
						viewFlipper.setInAnimation(null);
						viewFlipper.setOutAnimation(null);
						viewFlipper.setDisplayedChild(2);
					}
				});

				// 首页加载完成
				loanding_finish_flag = true;
			}
		}).start();
	}

	/**
	 * 唤醒网络，网络一睡眠，就将网络开启
	 */
	public void awokeNetwork() {
		// Runs the network wake-up on a worker thread against the update server URL, which
		// getPlatformInfo must already have set.
		new Thread(new Runnable() {
			@Override
			public void run() {

				NetworkUtil.awokeNetwork(Api.UPDATE_SERVICE, context);
			}
		}).start();
	}

	/**
	 * 检测SDcard状态
	 */
	public void checkMemory() {
		// 检测SDcard
		LogUtil.LogDebug("SDCARD_PATH = " + Api.SDCARD_PATH);
		// Checks in order: internal space below 40 in MemoryStatusUtil's unit, then missing
		// external storage, then external space below 40. The low-space dialogs still let the user
		// go on to the version check, while missing external storage only offers to quit. When
		// both checks pass, the version check starts at once.
		if (!MemoryStatusUtil.isInternalSizeEnough(40)) {
			AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(
					R.string.SDCARD_tips_title).setMessage(
					R.string.SDCARD_tips2);
			b.setPositiveButton(R.string.commit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int whichButton) {
							new VersionCheck(context).startVersionCheck();
						}
					}).show();
			return;
		} else if (!MemoryStatusUtil.externalMemoryAvailable()) {
			AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(
					R.string.error_tips).setMessage(R.string.SDCARD_tips3);
			b.setPositiveButton(R.string.quitTitle,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int whichButton) {
							GameActivity.normal_exit = true;
							finish();
						}
					}).show();
			return;
		} else if (MemoryStatusUtil.externalMemoryAvailable()) {
			if (!MemoryStatusUtil.isExternalMemorySizeEnough(40)) {
				AlertDialog.Builder b = new AlertDialog.Builder(context)
						.setTitle(R.string.SDCARD_tips_title).setMessage(
								R.string.SDCARD_tips);
				b.setPositiveButton(R.string.commit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								new VersionCheck(context)
										.startVersionCheck();
							}
						}).show();
				return;
			}

			new VersionCheck(context).startVersionCheck();

		} else {
			AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(
					R.string.update_title)
					.setMessage(R.string.SDCARD_error);
			b.setPositiveButton(R.string.setSDCARD,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int whichButton) {
							// The result returns through onActivityResult with REQUST_CODE, which
							// reruns checkMemory.
							startActivityForResult(new Intent(
											android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS),
									REQUST_CODE);
						}
					}).setNeutralButton(R.string.quitTitle,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int whichButton) {
							GameActivity.normal_exit = true;
							finish();
						}
					}).show();
			return;
		}
	}

	/**
	 * 点击首页监听
	 */
	public void setMainViewClickedListen() {
		mainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// All three conditions must hold: the SDK is ready for a tap, the user is not
				// logged in, and no notice is pending or shown (state 0). The flag and
				// clickability are cleared first, so repeated taps cannot start a second login.
				if (toLoginView && !OthersLogin.isLogined && openNoticeState == 0) {
					toLoginView = false;
					mainView.setClickable(false);
					OthersLogin.login(context);
				}
			}
		});
	}

	@Override
	protected void onResume() {

		// 判断网络是否可用,不可用时给toast提示
		ConnectivityManager con = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = con.getActiveNetworkInfo();
		// Only a warning; startup continues without a network.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			Toast.makeText(this, "请检查网络再重试！", Toast.LENGTH_LONG).show();
		}

		LogUtil.LogDebug("Main OnResume");
		// SDK ids 0, 8, 11 and 13 never get the tap-to-login prompt. For the others, the prompt
		// appears only on a resume after a pause, and only once the SDK has initialised.
		if (!isFirstBoot && Configs.getSdkid() != 0 &&  Configs.getSdkid() != 8 &&  Configs.getSdkid() != 11
				&& Configs.getSdkid() != 13 ) {
			if (OthersLogin.INIT_FLAG) {
				updateInfo.setText(getString(R.string.touchToLogin));
				toLoginView = true;
			}
		}

		// Returning with a completed third-party login closes this launch screen.
		if (OthersLogin.isLogined) {
			updateInfo.setText(getString(R.string.quitTitle));
			toLoginView = false;
			finish();
		}
		super.onResume();
		MemoryStatusUtil.checkSDcard(this);
	}

	@Override
	protected void onPause() {
		LogUtil.LogDebug("Main OnPause");
		// Marks that the first resume has passed, so the next onResume may show the tap prompt.
		isFirstBoot = false;
		// Uses the same SDK exclusions as onResume; the root view becomes tappable only once
		// OthersLogin.INIT_FLAG is set.
		if (Configs.getSdkid() != 0 && Configs.getSdkid() != 8
				&& Configs.getSdkid() != 11
				&& Configs.getSdkid() != 13) {
			if (OthersLogin.INIT_FLAG) {
				mainView.setClickable(true);
				setMainViewClickedListen();
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		mainView.removeAllViews();
		viewFlipper.removeAllViews();

		// Skips the recycle when decoding failed or the bitmap was already recycled.
		if (checkupdateImage != null && !checkupdateImage.isRecycled()) {
			checkupdateImage.recycle();
		}
		LogUtil.LogDebug("Main OnDestory");

	}

	/**
	 * 从存储设置界面返回后重新检测存储
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.LogDebug("requestCode= " + requestCode);
		LogUtil.LogDebug("resultCode=" + resultCode);
		// Only the storage-settings request reruns the storage check.
		if (requestCode == REQUST_CODE) {
			checkMemory();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 进入游戏方法
	 */
	public void startGameActivity() {
		// Runs the gating on a worker thread in this order: the splash has finished, the SDK has
		// initialised, up to about 2 seconds (10 × 200 ms) pass for a notice still in state 1 or
		// 3, then the thread waits with no limit while a notice is shown (state 2). Only after
		// that does it post the login call.
		new Thread(new Runnable() {
			public void run() {
				System.gc();
				MyLog.clearLog();

				// 等待加载完毕
				System.gc();
				// Polls every 500 ms with no upper bound.
				while (!loanding_finish_flag) {
					System.gc();
					MyLog.clearLog();
					LogUtil.LogDebug("waiting for loanding_finish_flag!");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// 等待第三方登录初始化完成
				while (!OthersLogin.INIT_FLAG) {
					System.gc();
					LogUtil.LogDebug("waiting for OthersLogin.INIT_FLAG!");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// 最多等待10次获取通知信息
				int waitTime = 0;
				// State 0 or 2 skips this loop; a fetch still running after 10 rounds is no longer
				// waited for.
				while ((openNoticeState == 1 || openNoticeState == 3) && waitTime < 10) {
					waitTime++;
					System.gc();
					LogUtil.LogDebug("waiting for getNoticeInf!");
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// 公告已显示时，游戏准备好后给出关闭按钮
				handler.post(new Runnable() {
					public void run() {
						// closeNoticeBtn is set only when showNoticeView displayed a notice, so
						// the close button is revealed and the download widgets are hidden only in
						// that case.
						if (closeNoticeBtn != null) {
							closeNoticeBtn.setVisibility(View.VISIBLE);
							downloadProgress.setVisibility(View.GONE);
							updateInfo.setVisibility(View.GONE);
						}
					}
				});

				// 等待关闭通知界面
				waitTime = 0;
				// Released when the close button sets the state to 0.
				while (openNoticeState == 2) {
					waitTime++;
					System.gc();
					LogUtil.LogDebug("waiting for close Notice!");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// 第三方登录初始化完成
				System.gc();
				MyLog.clearLog();
				// Login starts on the main thread; onResume later finishes this activity once
				// OthersLogin.isLogined is true.
				handler.post(new Runnable() {
					public void run() {
						checkupdateProgress.setVisibility(View.GONE);
						updateInfo.setText(R.string.init_success);
						OthersLogin.login(context);
					}
				});
			}
		}).start();
	}

	/**
	 * 执行游戏发送log 的业务
	 */
	public void postLog() {
		// Starts LogService explicitly by class.
		Intent i = new Intent();
		i.setClass(context, LogService.class);
		this.startService(i);
	}

	/**
	 * 设置后退事件的处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always opens the confirmation dialog and is consumed by returning true;
		// other keys get the default handling.
		boolean boolRet = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder b = new AlertDialog.Builder(this)
					.setTitle(R.string.quitTitle)
					.setMessage(R.string.quitMsg);
			b.setCancelable(false); // 点其他没用，得按钮
			b.setPositiveButton(R.string.commit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int whichButton) {
							LogUtil.LogDebug("onKeyDown to exit");
							// The exit record carries the last state sent, so it shows the step
							// reached before quitting; it is sent only while isFirstOpenGame is
							// true.
							sendcollectLog(exitlogin, lastLogState);
							OthersLogin.exitLogin(MainActivity.this);

							Intent downIntent = new Intent(context,
									DownloadApkService.class);
							// Stops both download services and also sets their cancelled flags, so
							// a download loop still running sees the request; the data task
							// receives cancel(false).
							stopService(downIntent);

							Intent downLowResIntent = new Intent(context,
									DownloadLowResService.class);
							stopService(downLowResIntent);

							DownloadApkService.cancelled = true;
							DownloadLowResService.cancelled = true;

							if (DownloadDataTask.instance != null) {
								DownloadDataTask.instance.cancel(false);
							}

							// The game activity is finished first, if one exists, and then this
							// one.
							if (GameActivity.context != null) {
								GameActivity.context.finish();
							}
							finish();
						}
					})
					.setNegativeButton(R.string.back,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {

								}
							}).create().show();
		} else {
			boolRet = super.onKeyDown(keyCode, event);
		}
		return boolRet;
	}

	/**
	 * 值为0可使activity正确地以横向显示, 值为1则不能使activity正确地以横向显示。
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-requests landscape on every configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * Created while the activity instance is constructed, so it is bound to the main thread's
	 * looper. Worker threads post UI work here, and the notice thread sends arg1 6.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
				case 6:
					// Dismisses pd, if one exists, before the notice is shown.
					if (pd != null) {
						pd.dismiss();
					}
					showNoticeView();
					break;
			}
		}
	};

	/**
	 * An inner class so it can change this activity's widgets. Each action carries a SoftwareInfo
	 * extra named "software", and its info string selects the branch.
	 */
	class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 更新
			if (intent.getAction().equals("shenmo.update.data.check")) {
				LogUtil.LogDebug("检查更新。。。");
				SoftwareInfo simpleInfo = (SoftwareInfo) intent
						.getSerializableExtra("software");
				final String info = simpleInfo.getInfo();
				// A failed check offers a retry, which restarts VersionCheck, or a quit. Quitting
				// sets state 0 so the notice thread stops waiting, and it logs the exit.
				if (info.equals(getString(R.string.checkUpdateVersion_fail))) {
					// 检测更新
					updateInfo.setText(getString(R.string.checkUpdate_fail));
					checkupdateProgress.setVisibility(View.GONE);
					AlertDialog.Builder b = new AlertDialog.Builder(context)
							.setTitle(R.string.checkingUpdate).setMessage(
									R.string.checkUpdate_title);
					b.setCancelable(false); // 点其他没用，得按钮
					b.setPositiveButton(R.string.YES,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {
									updateInfo
											.setText(getString(R.string.checkingUpdate));
									checkupdateProgress
											.setVisibility(View.VISIBLE);
									new VersionCheck(MainActivity.context)
											.startVersionCheck();
								}

							}).setNeutralButton(R.string.NO,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {
									openNoticeState = 0; // 不再等待显示公告
									sendcollectLog(exitlogin, lastLogState);
									finish();
								}
							}).show();
				} else if (info.equals(getString(R.string.alreadyNew))) {
					updateInfo.setText(getString(R.string.alreadyNew));
					checkupdateProgress.setVisibility(View.GONE);
					sendcollectLog(downloadVersion, PhoneInfoUtil
							.getVersionName(MainActivity.this)
							+ " = " + 0);
					startGameActivity();
					openNoticeState = 0;
				} else if (info.equals(getString(R.string.start_downUpdate))) {
					updateInfo.setText(info);
					checkupdateProgress.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.VISIBLE);
					sendcollectLog(downloadVersion, PhoneInfoUtil
							.getVersionName(MainActivity.this)
							+ " = " + 1);
					// 如果启动公告板
					noticeWanted = true;
					if (openNoticeState == 3){
						openNoticeState = 1;
					}
				} else if (info.equals(getString(R.string.start_downAPK))) {
					updateInfo.setText(info);
					checkupdateProgress.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.VISIBLE);
					// 如果启动公告板
					noticeWanted = true;
					if (openNoticeState == 3){
						openNoticeState = 1;
					}
				} else if (info.equals("下载极速版资源")) {// 先下载极速版，后下载补丁
					updateInfo.setText(info);
					checkupdateProgress.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.VISIBLE);
				} else if (info.equals(getString(R.string.cancel_downAPK))) {// 取消更新版本的下载
					checkupdateProgress.setVisibility(View.GONE);
					startGameActivity();
				} else if (info.equals("退出游戏")) {// 取消完整版游戏下载
					finish();
				} else if (info.equals("取消补丁更新")) {// 取消补丁包的下载
					checkupdateProgress.setVisibility(View.GONE);
					startGameActivity();
				} else if (info.equals(getString(R.string.cancel_installAPK))) {
					finish();
				}
			} else if (intent.getAction().equals("shenmo.update.data.downloadapk")) {// 下载更新
				// apk
				LogUtil.LogDebug("down apk");
				SoftwareInfo simpleInfo = (SoftwareInfo) intent
						.getSerializableExtra("software");
				// "success" or "fail", and any other value is a progress report with a percentage.
				if (simpleInfo.getInfo().equals("success")) {
					updateInfo.setText(getString(R.string.downAPK_finish));
					downloadProgress.setProgress(100);
					downloadProgress.setVisibility(View.VISIBLE);
					checkupdateProgress.setVisibility(View.GONE);
				} else if (simpleInfo.getInfo().equals("fail")) {
					// An APK failure closes this screen, whereas the low-resource failure below
					// only hides the progress bars.
					updateInfo.setText(getString(R.string.downAPK_error));
					finish();
				} else {// 其它情况代表进度
					LogUtil.LogDebug("simpleInfo.getProgressSize() "
							+ simpleInfo.getProgressSize());
					downloadProgress.setProgress(simpleInfo.getProgressSize());
					updateInfo.setText(getString(R.string.downing_newVersion)
							+ simpleInfo.getIndex() + ":"
							+ simpleInfo.getName() + ".."
							+ getString(R.string.finished)
							+ simpleInfo.getProgressSize() + "%");
				}
			} else if (intent.getAction().equals(
					"shenmo.update.data.downloadLowRes")) {// 下载极速版的补丁
				LogUtil.LogDebug("down lowRes");
				SoftwareInfo simpleInfo = (SoftwareInfo) intent
						.getSerializableExtra("software");
				if (simpleInfo.getInfo().equals("success")) {
					updateInfo.setText(getString(R.string.downAPK_finish));
					downloadProgress.setProgress(100);
					downloadProgress.setVisibility(View.VISIBLE);
					checkupdateProgress.setVisibility(View.GONE);
				} else if (simpleInfo.getInfo().equals("fail")) {
					updateInfo.setText(getString(R.string.downAPK_error));
					checkupdateProgress.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.GONE);
				} else {// 其它情况代表进度
					LogUtil.LogDebug("simpleInfo.getProgressSize() "
							+ simpleInfo.getProgressSize());
					downloadProgress.setProgress(simpleInfo.getProgressSize());
					updateInfo.setText("正在下载极速版资源"
							+ simpleInfo.getIndex() + ":"
							+ simpleInfo.getName() + ".."
							+ getString(R.string.finished)
							+ simpleInfo.getProgressSize() + "%");
				}
			} else if (intent.getAction().equals("shenmo.update.data.download")) {// 下载补丁包
				SoftwareInfo simpleInfo = (SoftwareInfo) intent
						.getSerializableExtra("software");
				if (simpleInfo.getInfo().equals("success")) {
					updateInfo.setText(getString(R.string.down_patch_finish));
					downloadProgress.setProgress(100);
					downloadProgress.setVisibility(View.VISIBLE);
					checkupdateProgress.setVisibility(View.GONE);
					// Log code 2 marks the patch as downloaded; elsewhere 0, 1 and 3 mark already
					// current, download started and decompressed.
					sendcollectLog(downloadVersion, PhoneInfoUtil
							.getVersionName(MainActivity.this)
							+ " = " + 2);
				} else if (simpleInfo.getInfo().equals("fail")) {
					updateInfo.setText(getString(R.string.down_patch_error));
					finish();
				} else {// 其它情况代表进度
					downloadProgress.setProgress(simpleInfo.getProgressSize());
					updateInfo.setText(getString(R.string.downing_patch)
							+ simpleInfo.getIndex() + ":"
							+ simpleInfo.getName());
				}

			} else if (intent.getAction().equals(
					"shenmo.update.data.decompress.patch")) {// 解压补丁包
				SoftwareInfo simpleInfo = (SoftwareInfo) intent
						.getSerializableExtra("software");
				if (simpleInfo.getInfo().equals("success")) {
					updateInfo.setText(getString(R.string.decompress_finish));
					checkupdateProgress.setVisibility(View.GONE);
					// For CURRENT_STATUS 1, release version 2 is stored in preferences and in
					// Configs, and checkMemory then runs, which starts another version check.
					if (VersionCheck.CURRENT_STATUS == 1) {

						PreferenceUtil.getDefaultEditor(context).putString(
								"releaseversion", "2").commit();
						Configs.setReleaseVersion(2);

						checkMemory();

					} else if (VersionCheck.CURRENT_STATUS == 2) {
						String tempversion = PreferenceUtil
								.getDefaultSharedPreferences(context)
								.getString("tempversion", "0").trim();
						if (!tempversion.equals("0")) {
							PreferenceUtil.getDefaultEditor(context).putString(
									"currentversion", tempversion).commit();
						}

						startGameActivity();

						sendcollectLog(downloadVersion, tempversion
								+ " = " + 3);
					}
				} else if (simpleInfo.getInfo().equals("fail")) {
					updateInfo.setText(getString(R.string.decompress_fail));
					finish();
				} else if (simpleInfo.getInfo().equals("start")) {
					updateInfo.setText(getString(R.string.decompressing)
							+ simpleInfo.getIndex() + ":" + simpleInfo.getName());
					downloadProgress.setProgress(0);
				} else if (simpleInfo.getInfo().equals("true")) {
					updateInfo.setText(getString(R.string.decompress_file)
							+ simpleInfo.getIndex() + ":" + simpleInfo.getName()
							+ getString(R.string.success));
				} else if (simpleInfo.getInfo().equals("false")) {
					updateInfo.setText(getString(R.string.decompress_file)
							+ simpleInfo.getIndex() + ":" + simpleInfo.getName()
							+ getString(R.string.fail));
				} else if (simpleInfo.getInfo().equals("filemember")) {
					downloadProgress.setProgress(simpleInfo.getProgressSize());
				}
			}

		}
	}

}
