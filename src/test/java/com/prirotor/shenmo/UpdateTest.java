/*
 * Robolectric tests of the launcher's update path, run against a local HTTP server on port 18080.
 * Each test first sets what the server answers (update config lines such as resversion, patch,
 * lowres and apkversion, plus zip or apk bodies), then launches MainActivity through host. It then
 * drives the main looper until the screen, preferences or files reach the expected state. The
 * service tests hand their input through the static DownloadApkService.softwareInfo before
 * starting the service, and several checks read the static MainActivity.context and
 * GameActivity.context.
 */
package com.prirotor.shenmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.prirotor.shenmo.duoku.R;
import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.update.DownloadApkService;
import com.prirotor.shenmo.update.DownloadApkTask;
import com.prirotor.shenmo.update.SoftwareInfo;
import com.prirotor.shenmo.util.PreferenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class UpdateTest extends AppTest {

	@Test
	public void noticeShowsWhileThePatchDownloadsAndClosesOnceTheGameIsReady() throws Exception {
		// The notice fields are split by "<;>" and encoded as gb2312; the message's <b> markup
		// must not reach the shown text, as the message check below expects "请稍候".
		serve("/shenmo/android/notice/notice.conf", "公告<;>请<b>稍候</b><;><p>toppic.jpg", "gb2312");
		serveUpdate("resversion=1.0.1\npatch=p.zip\n");
		serve(UPDATE + "p.zip", zip("res/a.txt", "a"));
		host.launch(new Intent());
		View notice = MainActivity.context.findViewById(R.id.RelativeLayout_notice);
		View close = MainActivity.context.findViewById(R.id.login_btn);
		// one task at a time, so the close button's own task cannot run in the same step as the notice's
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The sleep gives the background download threads time to run between single main-looper
		// tasks; after 10 seconds without the notice, the assertion fails the test.
		for (long end = System.currentTimeMillis() + 10000; notice.getVisibility() != View.VISIBLE;) {
			assertTrue(System.currentTimeMillis() < end);
			main.runOneTask();
			Thread.sleep(5);
		}
		assertEquals("公告", shown(R.id.TextView_noticeTitle));
		assertEquals("请稍候", shown(R.id.TextView_noticeMsg));
		assertEquals(View.GONE, close.getVisibility());
		// The close button stays GONE while the patch downloads and must become VISIBLE within 15
		// seconds.
		assertTrue(host.waitFor(() -> close.getVisibility() == View.VISIBLE, 15000));
		close.performClick();
		assertEquals(View.GONE, notice.getVisibility());
		assertTrue(gameOpens());
	}

	@Test
	public void noticeFetchedAfterThePatchStartedStillShows() throws Exception {
		String notice = otherServer(2000, "公告<;>请稍候".getBytes("gb2312"), false);
		// The notice URL in the configs is moved from the main server to the second server, so the
		// notice arrives on its own path, apart from the patch.
		updatedConfigs("<noticeurl>http://127.0.0.1:18080", "<noticeurl>" + notice);
		serveUpdate("resversion=1.0.1\npatch=p.zip\n");
		serve(UPDATE + "p.zip", zip("res/a.txt", "a"));
		host.launch(new Intent());
		View board = MainActivity.context.findViewById(R.id.RelativeLayout_notice);
		assertTrue(host.waitFor(() -> board.getVisibility() == View.VISIBLE, 10000));
		assertEquals("公告", shown(R.id.TextView_noticeTitle));
	}

	@Test
	public void withoutANoticeTapToLoginWorksWhileThePatchDownloads() throws Exception {
		serveUpdate("resversion=1.0.1\npatch=p.zip\n");
		serve(UPDATE + "p.zip", zip("res/a.txt", "a"));
		MainActivity main = host.launch(new Intent());
		// tempversion reaching 1.0.1 shows that the check has taken the new version while the
		// patch is still underway.
		assertTrue(host.waitFor(() -> "1.0.1".equals(pref("tempversion")), 10000));
		// the player leaves and comes back, then taps before the patch is done
		host.activities.get(0).pause().resume();
		((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
		host.pump();
		assertTrue(GameActivity.context != null);
	}

	@Test
	public void patchIsUnpackedWithTheLibraryInMylibsThenVersionSavedAndLoginFollows() throws Exception {
		// The native library is read from the build output so that the copy placed under /mylibs
		// can be compared byte for byte.
		byte[] lib = Files.readAllBytes(new File("target/native/libhellocpp.so").toPath());
		serveUpdate("resversion=1.0.1\npatch=p1.zip,p2.zip\n");
		serve(UPDATE + "p1.zip", zip("res/a.txt", "a", "res/b.txt", "b"));
		serve(UPDATE + "p2.zip", zip("libhellocpp.so", lib));
		host.launch(new Intent());
		assertTrue(gameOpens());
		assertEquals("1.0.1", pref("currentversion"));
		assertEquals("b", new String(Files.readAllBytes(resource("res/b.txt").toPath())));
		assertArrayEquals(lib, Files.readAllBytes(dataFile("/mylibs/libhellocpp.so").toPath()));
	}

	@Test
	public void brokenArchiveEndsInFail() throws Exception {
		serveUpdate("resversion=1.0.1\npatch=p.zip\n");
		serve(UPDATE + "p.zip", "not a zip".getBytes());
		MainActivity main = host.launch(new Intent());
		assertTrue(updateInfoIs(R.string.decompress_fail));
		assertTrue(main.isFinishing());
		assertEquals("", pref("currentversion"));
	}

	@Test
	public void checkFailureOffersRetry() throws Exception {
		host.launch(new Intent());
		assertTrue(updateInfoIs(R.string.checkUpdate_fail));
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		serveUpdate("resversion=0\n");
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// up to date goes on to login at once when the loading is done, so its text may show for one step only
		assertTrue(gameOpens());
	}

	@Test
	public void backupUpdateServerIsAskedWhenTheFirstFails() throws Exception {
		// Nothing answers on port 1, so reaching alreadyNew proves that the backup URL was asked.
		updatedConfigs("<updateurl>http://127.0.0.1:18080", "<updateurl>http://127.0.0.1:1");
		serveUpdate("resversion=0\n");
		host.launch(new Intent());
		assertTrue(updateInfoIs(R.string.alreadyNew));
	}

	@Test
	public void liteClientFetchesItsResourcesBecomesFullAndChecksAgain() throws Exception {
		serveUpdate("resversion=0\nlowres=low.zip\n");
		serve(UPDATE + "low.zip", zip("res/low.txt", "low"));
		host.launch(new Intent());
		assertTrue(updateInfoIs(R.string.alreadyNew));
		assertEquals("2", pref("releaseversion"));
		assertTrue(resource("res/low.txt").exists());
	}

	@Test
	public void requiredApkIsDownloadedByTheServiceAndOfferedForInstall() throws Exception {
		serveUpdate("apkversion=2\napkname=new\napkforce=1\n");
		serve(UPDATE + "new.apk", "apk bytes".getBytes());
		host.launch(new Intent());
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& text(R.string.down_title).equals(shadowTitle()), 10000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
		assertTrue(host.outside.get(0).getDataString().endsWith("/update/new.apk"));
	}

	/**
	 * The file is all 7s except one 1 at offset 60000, past the 50000 bytes already on disk. An
	 * offset slip in the resumed part therefore breaks the comparison.
	 */
	@Test
	public void apkServiceFallsBackToTheBackupUrlAndResumesWithRange() throws Exception {
		byte[] apk = new byte[100000];
		Arrays.fill(apk, (byte) 7);
		apk[60000] = 1;
		serve("/game.apk", apk);
		host.launch(new Intent());
		SoftwareInfo info = new SoftwareInfo();
		info.setName("game");
		info.setDownloadUrl("http://127.0.0.1:1/game.apk");
		info.setDownloadUrl_back("http://127.0.0.1:18080/game.apk");
		File part = new File(Api.getUpdateDir(MainActivity.context), "game.apk");
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), Arrays.copyOf(apk, 50000));
		// The bytes already downloaded are stored under the download URL as the preference key,
		// the same key the task test reads back.
		PreferenceUtil.getDefaultEditor(MainActivity.context).putLong(info.getDownloadUrl(), 50000).commit();
		DownloadApkService.softwareInfo = info;
		MainActivity.context.startService(new Intent(MainActivity.context, DownloadApkService.class));
		assertTrue(host.waitFor(() -> text(R.string.down_title).equals(shadowTitle()), 10000));
		assertArrayEquals(apk, Files.readAllBytes(part.toPath()));
	}

	@Test
	public void apkTaskKeepsWhatItGotWhenTheConnectionDrops() throws Exception {
		SoftwareInfo info = new SoftwareInfo();
		info.setName("game");
		info.setDownloadUrl(otherServer(0, new byte[60000], true) + "/game.apk");
		info.setSize(100000);
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(3, (int) new DownloadApkTask(app, null).execute(info).get());
		File part = new File(Api.getUpdateDir(app), "game.apk");
		assertEquals(60000, part.length());
		assertEquals(part.length(), PreferenceUtil.getDefaultSharedPreferences(app).getLong(info.getDownloadUrl(), 0));
	}

	@Test
	public void apkServiceStartedWithoutTheMainScreenStopsQuietly() throws Exception {
		DownloadApkService.softwareInfo = new SoftwareInfo();
		Context app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, DownloadApkService.class));
		host.pump();
		assertNull(host.find(DownloadApkService.class.getName()));
	}

	@Test
	public void optionalApkCancelledGoesOnIntoTheGame() throws Exception {
		serveUpdate("apkversion=2\napkname=big\napkforce=0\n");
		// 32 << 20 is 33,554,432 bytes, so the progress dialog should still be up when its
		// negative button is tapped.
		serve(UPDATE + "big.apk", new byte[32 << 20]);
		host.launch(new Intent());
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 10000));
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(gameOpens());
	}

	/**
	 * String.valueOf turns a null title into "null" instead of throwing, so the equals checks
	 * simply fail.
	 */
	private static String shadowTitle() {
		return String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}
}
