/*
 * Downloads an update APK in the background, resuming from a byte offset saved in the default
 * SharedPreferences under the download URL, then offers to install it. doInBackground checks the
 * saved offset against the file on disk and the expected size, gets a ranged HTTP stream from
 * openInputStream, and appends to the file with a RandomAccessFile. Progress goes to a horizontal
 * ProgressDialog, which onPreExecute creates only when a dialog context is given. The integer
 * result (0 complete, 1 short, 2 no connection, 3 I/O error, -1 cancelled) decides which toast or
 * install prompt onPostExecute shows.
 */
package com.prirotor.shenmo.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.prirotor.shenmo.duoku.R;
import com.prirotor.shenmo.util.APKUtil;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.NetworkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

public class DownloadApkTask extends AsyncTask<SoftwareInfo, Integer, Integer> {
	final String TAG = "DownloadTaskUtil";
	/**
	 * Expected byte count from SoftwareInfo.getSize(). It serves as the progress maximum, the end
	 * of the Range header and the completion check.
	 */
	private long updateTotalSize;
	private Context context;
	private Context dialogcontex;
	private SoftwareInfo softwareInfo;
	private SharedPreferences defaultSharedPre;
	private ProgressDialog progressDialog;
	/**
	 * Set as a side effect of openInputStream, so the finally block in doInBackground can
	 * disconnect it.
	 */
	private HttpURLConnection httpConnection;

	public DownloadApkTask(Context context, Context dialogcontex) {
		this.context = context;
		this.dialogcontex = dialogcontex;
		defaultSharedPre = PreferenceManager.getDefaultSharedPreferences(context);
		softwareInfo = new SoftwareInfo();
	}

	protected Integer doInBackground(SoftwareInfo... params) {
		InputStream in = null;
		byte[] buffer = new byte[1024 * 4];
		int readsize = 0;
		int connectCount = 0;

		softwareInfo = params[0];
		// Resume offset keyed by the download URL; 0 when nothing has been stored yet.
		long currentSize = defaultSharedPre.getLong(softwareInfo.getDownloadUrl(), 0l);
		updateTotalSize = softwareInfo.getSize();
		if (progressDialog != null) {
			progressDialog.setMax((int) updateTotalSize);
		}
		LogUtil.LogDebug("sp-down currentSize " + currentSize);
		File updateDir = new File(Api.getUpdateDir(context));
		String softwareName = softwareInfo.getName();
		File updateFile = new File(updateDir.getPath(), softwareName + ".apk");
		// Already complete: the stored offset and the file length both equal the expected size, so
		// no request is made. For example, 5000000, 5000000 and 5000000 returns 0 at once.
		if (updateTotalSize == currentSize && updateFile.length() == updateTotalSize) {
			return 0;
		}
		// Restart from zero when the stored offset disagrees with the file or exceeds the total.
		// For example, a stored 3000 against a file of 2048 bytes deletes the file.
		if (updateFile.length() != currentSize || currentSize > updateTotalSize) {
			currentSize = 0;
			updateFile.delete();
		}
		LogUtil.LogDebug("updateFile " + updateFile.toString());
		LogUtil.LogDebug("updateFile size " + updateFile.length());
		if (!updateDir.exists()) {
			updateDir.mkdirs();
		}
		if (!updateFile.exists()) {
			try {
				updateFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		RandomAccessFile fos = null;
		try {
			LogUtil.LogDebug(softwareInfo.getDownloadUrl());
			in = openInputStream(httpConnection, in, currentSize, updateTotalSize, connectCount, softwareInfo.getDownloadUrl());
			if (in == null) {
				return 2;
			}
			// "rwd" writes each content update synchronously, so the offset saved later matches
			// what is on the storage.
			fos = new RandomAccessFile(updateFile, "rwd");
			// Seeking to currentSize appends new bytes after the data that was kept.
			fos.seek(currentSize);
			long lasttime = System.currentTimeMillis();
			do {
				readsize = in.read(buffer);
				if (readsize <= 0) {
					break;
				}
				fos.write(buffer, 0, readsize);
				currentSize += readsize;
				long currenttime = System.currentTimeMillis();
				// Progress is published at most once per second; a second value of 1 marks the
				// final update.
				if (currenttime - lasttime >= 1000) {
					publishProgress((int) currentSize, 0);
					lasttime = currenttime;
				}
				// Cancellation is checked after each chunk of up to 4 KB. The offset is saved so
				// the next run resumes there.
				if (isCancelled()) {
					defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
					publishProgress((int) currentSize, 1);
					return -1;
				}
			} while (true);

			// At end of stream, 0 only when the exact size was reached. A short file leaves the
			// old offset stored, so the next run sees a mismatch and starts over.
			int result = currentSize == updateTotalSize ? 0 : 1;
			publishProgress((int) currentSize, 1);
			return result;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// keep the resume point at the end of what was written
			defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
			publishProgress((int) currentSize, 1);
			return 3;
		} catch (IOException e) {
			e.printStackTrace();
			defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
			publishProgress((int) currentSize, 1);
			return 3;
		} finally {
			buffer = null;
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}

	}

	/**
	 * Opens the connection through NetworkUtil and stores it in the field. It asks for bytes
	 * currentSize through updateTotalSize-1, so 4096 and 10000 give "bytes=4096-9999". It returns
	 * the stream for status 200 to 302, and null otherwise or on any exception.
	 */
	public InputStream openInputStream(HttpURLConnection httpConnection, InputStream in, long currentSize, long updateTotalSize, int connectCount,
			String downloadurl) {
		try {
			HttpURLConnection httpURLConnection = this.httpConnection = NetworkUtil.getHttpURLConnection(context, downloadurl, false, null);
			httpURLConnection.setRequestProperty("Range", "bytes=" + currentSize + "-" + (updateTotalSize - 1));
			LogUtil.LogInfo(TAG + " httpConnection:" + currentSize);
			LogUtil.LogDebug("updateTotalSize " + updateTotalSize);
			InputStream in1 = httpURLConnection.getInputStream();
			int code = httpURLConnection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// 服务器忽略Range时发来整个文件，先跳过已下载的部分
				for (long n; currentSize > 0 && (n = in1.skip(currentSize)) > 0; currentSize -= n) {
				}
			}
			// 206 Partial Content falls inside this range, as does a plain 200 after skipping.
			if (code >= 200 && code <= 302) {
				return in1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		cancel(true);
		// Listeners for this action get a SoftwareInfo whose info text says the download was
		// cancelled.
		Intent i = new Intent("shenmo.update.data.check");
		SoftwareInfo softwareInfo = new SoftwareInfo();
		softwareInfo.setInfo(context.getString(R.string.cancel_downAPK));
		i.putExtra("software", softwareInfo);
		context.sendBroadcast(i);
		super.onCancelled();
	}

	protected void onPreExecute() {
		super.onPreExecute();
		if (dialogcontex != null) {
			createProgressDialog();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (dialogcontex != null) {
			// The dialog exists only when dialogcontex was non-null, matching onPreExecute.
			progressDialog.dismiss();
		}
		if (result == 0) {
			// Storing the full size as the offset lets the next run take the early return 0
			// without downloading.
			defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), updateTotalSize).commit();
			Toast.makeText(context, softwareInfo.getName() + context.getString(R.string.down_finish), Toast.LENGTH_SHORT).show();
			try {
				new AlertDialog.Builder(context).setTitle(R.string.down_title).setMessage(R.string.down_msg)
						.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// YES starts the install intent for the same file name that
								// doInBackground wrote.
								Intent i = APKUtil.startInstall(Api.getUpdateDir(context) + softwareInfo.getName() + ".apk");
								context.startActivity(i);
							}
						}).setNeutralButton(R.string.NO, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// NO broadcasts a cancelled-install notice in the same form that
								// onCancelled uses.
								Intent i = new Intent("shenmo.update.data.check");
								SoftwareInfo softwareInfo = new SoftwareInfo();
								softwareInfo.setInfo(context.getString(R.string.cancel_installAPK));
								i.putExtra("software", softwareInfo);
								context.sendBroadcast(i);
							}
						}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (result == 2) {
			Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
		} else if (result == 3) {
			Toast.makeText(context, R.string.data_read_error, Toast.LENGTH_SHORT).show();
		} else if (result == 1) {
			Toast.makeText(context, R.string.data_read_error, Toast.LENGTH_SHORT).show();
		}
		LogUtil.LogVerbose("END Task" + softwareInfo.getName());
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (dialogcontex != null) {
			// values[0] is the number of bytes downloaded so far, against the maximum set in
			// doInBackground.
			progressDialog.setProgress(values[0]);
		}
	}

	public void createProgressDialog() {
		progressDialog = new ProgressDialog(dialogcontex);
		progressDialog.setTitle(context.getResources().getString(R.string.downloading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		WindowManager.LayoutParams lp2 = progressDialog.getWindow().getAttributes();
		lp2.alpha = 1.0f;
		progressDialog.getWindow().setAttributes(lp2);
		// Touching outside the dialog must not dismiss it; only the cancel button stops the
		// download.
		progressDialog.setCanceledOnTouchOutside(false);
		// The cancel button dismisses the dialog and calls cancel(true). The worker loop then sees
		// isCancelled(), saves the offset and returns -1.
		progressDialog.setButton2(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				cancel(true);
			}
		});
		progressDialog.show();
	}

}
