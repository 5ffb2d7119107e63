/*
 * Base class for the Robolectric tests. Before each test it resets every static flag the app uses
 * and creates a fresh www folder and Host. Helpers write files into www (update.conf, zips), start
 * extra local HTTP servers, write an updated configs.xml, and read screen text and preferences.
 * After each test it sets the flags to their finished values, runs pending main-looper work and
 * stops the extra servers.
 */
package com.prirotor.shenmo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.gamesdk.BDGameSDK;
import com.prirotor.shenmo.duoku.R;
import com.prirotor.shenmo.log.LogService;
import com.prirotor.shenmo.log.MyLog;
import com.prirotor.shenmo.platform.OthersLogin;
import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.update.DownloadApkService;
import com.prirotor.shenmo.update.DownloadDataTask;
import com.prirotor.shenmo.update.DownloadLowResService;
import com.prirotor.shenmo.update.VersionCheck;
import com.prirotor.shenmo.util.PreferenceUtil;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts from a fresh process's statics, with the stand-in server serving www. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Equal to VersionCheck.UPDATE_DIR, so files served under it are found at the paths the app
	 * requests.
	 */
	static final String UPDATE = "/shenmo/android/update/";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected File www;
	protected Host host;
	/**
	 * Servers started by otherServer; settle stops each one after the test.
	 */
	private final List<HttpServer> others = new ArrayList<>();

	/**
	 * Static fields survive from one test to the next in the same JVM. Each flag is therefore set
	 * to the value a fresh process starts with; a flag left out would carry one test's state into
	 * the next. For example, payResult -31 is what GameTest's first payment sees, and that payment
	 * is reported as 支付失败.
	 */
	@Before
	public void freshProcess() throws IOException {
		MainActivity.context = null;
		MainActivity.loanding_finish_flag = false;
		MainActivity.isFirstOpenGame = true;
		MainActivity.openNoticeState = 0;
		MainActivity.getNoticeInf = "";
		MainActivity.lastLogState = "";
		GameActivity.context = null;
		GameActivity.normal_exit = false;
		OthersLogin.INIT_FLAG = false;
		OthersLogin.isLogined = false;
		LogService.create_flag = false;
		LogService.destroy_flag = false;
		VersionCheck.CURRENT_STATUS = 0;
		DownloadDataTask.instance = null;
		DownloadApkService.cancelled = false;
		DownloadApkService.softwareInfo = null;
		DownloadLowResService.cancelled = false;
		BDGameSDK.initResult = 0;
		BDGameSDK.payResult = -31;
		Cocos2dxHelper.calls.clear();
		GameServer.logs.clear();
		MyLog.clearLog();
		// Created under the TemporaryFolder rule, so every test starts with an empty folder.
		www = folder.newFolder("www");
		host = new Host(www);
	}

	/** Lets the waiting threads of this test's screens run out here, not in the next test. */
	@After
	public void settle() throws InterruptedException {
		// The flags are set to their finished values. The thread then sleeps 1.2 s and idles the
		// main looper, so work posted in the meantime runs before the next test's reset.
		MainActivity.openNoticeState = 0;
		MainActivity.loanding_finish_flag = true;
		OthersLogin.INIT_FLAG = true;
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		for (HttpServer other : others) {
			// A delay of 0 stops the server at once, without waiting for open exchanges.
			other.stop(0);
		}
	}

	/**
	 * Another server, one that ignores Range: after delay ms it answers every path with body; when cut,
	 * it drops the connection after the body instead of ending the reply. Gives its address.
	 */
	protected String otherServer(long delay, byte[] body, boolean cut) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				// If interrupted, the handler returns without sending any reply.
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				return;
			}
			// Length 0 selects chunked encoding, so a reply that is never ended leaves the client
			// with an unterminated body. A plain reply declares the exact body length.
			exchange.sendResponseHeaders(200, cut ? 0 : body.length);
			exchange.getResponseBody().write(body);
			exchange.getResponseBody().flush();
			if (cut) {
				// Throwing before close makes the server drop the exchange, which cuts the
				// connection after the body bytes.
				throw new IOException("dropped");
			}
			exchange.close();
		});
		server.start();
		others.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** An updated configs.xml with from replaced by to, kept since this install's time is saved. */
	protected static void updatedConfigs(String from, String to) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
		PreferenceUtil.getDefaultEditor(app).putLong("lastupdatetime", installed).commit();
		String configs = new String(Files.readAllBytes(new File("src/main/assets/configs.xml").toPath()), "UTF-8");
		File updated = new File(Api.SDCARD_PATH + app.getApplicationInfo().dataDir + "/assets/configs.xml");
		updated.getParentFile().mkdirs();
		Files.write(updated.toPath(), configs.replace(from, to).getBytes("UTF-8"));
	}

	/**
	 * path is relative to www; missing parent folders are created, and an existing file is
	 * overwritten.
	 */
	protected void serve(String path, byte[] data) throws IOException {
		File file = new File(www, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	protected void serve(String path, String text, String charset) throws IOException {
		serve(path, text.getBytes(Charset.forName(charset)));
	}

	protected void serveUpdate(String conf) throws IOException {
		serve(UPDATE + "update.conf", conf, "UTF-8");
	}

	/** A zip of name, content (String or byte[]), name, content ... */
	protected static byte[] zip(Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) entries[i]));
			zip.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes("UTF-8"));
		}
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * path is appended directly to the data directory, so it must start with "/".
	 */
	protected File dataFile(String path) {
		return new File(MainActivity.context.getApplicationInfo().dataDir + path);
	}

	/**
	 * The same directory PhoneInfoUtil searches first for update images.
	 */
	protected File resource(String path) {
		return new File(Api.SDCARD_PATH + MainActivity.context.getApplicationInfo().dataDir + "/assets/" + path);
	}

	/**
	 * "" when the key is absent.
	 */
	protected static String pref(String key) {
		return PreferenceUtil.getDefaultSharedPreferences(MainActivity.context).getString(key, "");
	}

	protected boolean gameOpens() throws InterruptedException {
		// True once a GameActivity has been created, or false after 15 s.
		return host.waitFor(() -> GameActivity.context != null, 15000);
	}

	protected static String shown(int id) {
		return ((TextView) MainActivity.context.findViewById(id)).getText().toString();
	}

	protected static String text(int id) {
		return MainActivity.context.getString(id);
	}

	/**
	 * The TextView is captured from the current MainActivity, then polled for up to 15 s until its
	 * text equals the string resource id.
	 */
	protected boolean updateInfoIs(int id) throws InterruptedException {
		TextView updateInfo = MainActivity.context.findViewById(R.id.textView_updateinfo);
		return host.waitFor(() -> updateInfo.getText().toString().equals(text(id)), 15000);
	}
}
