/*
 * Downloads a list of patch archives one after another into the update directory, then unpacks
 * them, reporting each step as a SoftwareInfo broadcast. The AsyncTask runs this with its own
 * cancel state. DownloadLowResService runs the same static downloadAndUnpack with its own action
 * and flag. Each file is tried on its primary URL and then its backup, and the first file that
 * fails on both stops the run before any unpacking.
 */
package com.prirotor.shenmo.update;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 补丁更新：下载补丁包（shenmo.update.data.download），再解压到资源目录（shenmo.update.data.decompress.patch）。
 */
public class DownloadDataTask extends AsyncTask<SoftwareInfo, Integer, Boolean> {
	/**
	 * The constructor assigns every new task here, so this holds the most recently created task.
	 */
	public static DownloadDataTask instance = null;
	private Context context;

	public DownloadDataTask(Context context) {
		this.context = context;
		instance = this;
	}

	@Override
	protected Boolean doInBackground(SoftwareInfo... files) {
		return downloadAndUnpack(context, "shenmo.update.data.download", files, () -> isCancelled());
	}

	@Override
	protected void onCancelled() {
		// 取消补丁包的下载
		broadcast(context, "shenmo.update.data.check", "取消补丁更新", "", "", 0);
	}

	/**
	 * 依次下载 files 到下载目录（失败时用备用地址），进度以 action 广播；全部下载完后解压。
	 * cancelled 为 true 时停下，不再广播。
	 */
	static boolean downloadAndUnpack(Context context, String action, SoftwareInfo[] files, BooleanSupplier cancelled) {
		new File(Api.getUpdateDir(context)).mkdirs();
		for (int i = 0; i < files.length; i++) {
			String index = (i + 1) + "/" + files.length;
			File file = new File(Api.getUpdateDir(context) + files[i].getName());
			// Evaluation order matters: the backup URL is tried only when the primary failed and
			// no cancel was requested, and a cancel never produces a fail broadcast.
			if (!download(context, action, files[i].getDownloadUrl(), file, index, cancelled)
					&& (cancelled.getAsBoolean()
							|| !download(context, action, files[i].getDownloadUrl_back(), file, index, cancelled))) {
				if (!cancelled.getAsBoolean()) {
					broadcast(context, action, "fail", index, files[i].getName(), 0);
				}
				return false;
			}
		}
		broadcast(context, action, "success", "", "", 100);
		return unpack(context, files, cancelled);
	}

	private static boolean download(Context context, String action, String url, File file, String index,
			BooleanSupplier cancelled) {
		try {
			HttpURLConnection connect = NetworkUtil.getHttpURLConnection(context, url, false, null);
			if (connect.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			long total = connect.getContentLength();
			InputStream in = connect.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			long done = 0;
			int len;
			int lastProgress = -1;
			try {
				while ((len = in.read(buffer)) > 0) {
					// Checked before each chunk is written. Returning inside try still closes both
					// streams in finally.
					if (cancelled.getAsBoolean()) {
						return false;
					}
					out.write(buffer, 0, len);
					done += len;
					// The percent is done*100/total, so 8192 of 16384 bytes gives 50; with an
					// unknown length of -1 it stays 0. A broadcast goes out only when the percent
					// changes.
					int progress = total > 0 ? (int) (done * 100 / total) : 0;
					if (progress != lastProgress) {
						broadcast(context, action, "progress", index, file.getName(), progress);
						lastProgress = progress;
					}
				}
			} finally {
				in.close();
				out.close();
			}
			// Without a Content-Length any complete read counts as success. Otherwise the byte
			// count must match exactly, so a short body returns false and leads to the backup URL.
			return total < 0 || done == total;
		} catch (IOException e) {
			LogUtil.LogDebug("download " + url + " " + e.getMessage());
			return false;
		}
	}

	/**
	 * 解压到 SDCARD_PATH + dataDir + "/assets/"；libhellocpp.so 放到 dataDir + "/mylibs/"，GameActivity 先加载它。
	 */
	private static boolean unpack(Context context, SoftwareInfo[] files, BooleanSupplier cancelled) {
		String action = "shenmo.update.data.decompress.patch";
		String dataDir = context.getApplicationInfo().dataDir;
		boolean allDone = true;
		for (int i = 0; i < files.length; i++) {
			String index = (i + 1) + "/" + files.length;
			broadcast(context, action, "start", index, files[i].getName(), 0);
			try {
				ZipFile zip = new ZipFile(Api.getUpdateDir(context) + files[i].getName());
				int count = 0;
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements() && !cancelled.getAsBoolean();) {
					ZipEntry entry = e.nextElement();
					// An entry ending in libhellocpp.so goes to one fixed path under dataDir
					// whatever its folder in the archive. Every other entry keeps its archive path
					// under the external-storage assets directory.
					File out = new File(entry.getName().endsWith("libhellocpp.so") ? dataDir + "/mylibs/libhellocpp.so"
							: Api.SDCARD_PATH + dataDir + "/assets/" + entry.getName());
					// A directory entry counts as done if the folder exists afterwards, since
					// mkdirs returns false when it already did.
					boolean ok = entry.isDirectory() ? out.mkdirs() || out.isDirectory() : copy(zip.getInputStream(entry), out);
					allDone &= ok;
					broadcast(context, action, String.valueOf(ok), index, entry.getName(), 0);
					// The percent counts the entries handled so far; for example, entry 3 of 12
					// gives 25.
					broadcast(context, action, "filemember", index, entry.getName(), ++count * 100 / zip.size());
				}
				zip.close();
			} catch (IOException e) {
				LogUtil.LogDebug("unpack " + files[i].getName() + " " + e.getMessage());
				allDone = false;
			}
			// A cancel also ends the entry loop, so the method returns false here without a final
			// broadcast.
			if (cancelled.getAsBoolean()) {
				return false;
			}
		}
		broadcast(context, action, allDone ? "success" : "fail", "", "", 100);
		return allDone;
	}

	private static boolean copy(InputStream in, File file) {
		try {
			// Parent folders are created here because an entry's directory entry may be absent or
			// come after it.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			LogUtil.LogDebug("copy " + file + " " + e.getMessage());
			return false;
		}
	}

	/**
	 * 以 action 广播一条更新步骤给 MainActivity 的 UpdateReceiver
	 */
	static void broadcast(Context context, String action, String info, String index, String name, int progress) {
		// Receivers read the step from info, the position from index (such as 2/3), the file name,
		// and a progress value from 0 to 100.
		SoftwareInfo softwareInfo = new SoftwareInfo();
		softwareInfo.setInfo(info);
		softwareInfo.setIndex(index);
		softwareInfo.setName(name);
		softwareInfo.setProgressSize(progress);
		context.sendBroadcast(new Intent(action).putExtra("software", softwareInfo));
	}
}
