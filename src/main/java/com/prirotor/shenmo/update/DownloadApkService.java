/*
 * Downloads the update APK in the background with resume, shows progress in an ongoing
 * notification and asks the user to install when done. onStart posts the notification and starts a
 * worker thread that runs startDownload. That method takes the resume offset from preferences
 * keyed by the primary URL, picks the primary or backup URL by probing its size, requests the
 * remaining byte range and appends it to the file. Results go to the handler on the main thread:
 * what 1 updates the notification, what 2 handles the final result code, and what 0 tears down
 * after a cancel. softwareInfo must be set before the service starts.
 */
package com.prirotor.shenmo.update;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.duoku.R;
import com.prirotor.shenmo.util.APKUtil;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.NetworkUtil;
import com.prirotor.shenmo.util.PreferenceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

public class DownloadApkService extends Service {
    private SharedPreferences defaultSharedPre;
    private static final int NOTIFY_ID = 0;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    /**
     * Size of the file on the server as returned by getUrlFileSize; it is 0 when the probe failed
     * on both URLs.
     */
    private long updateTotalSize;
    /**
     * Bytes already in the local file. It is restored from preferences at start and saved back on
     * cancel, failure, completion and destroy, so a later run resumes from here.
     */
    private long currentSize = 0;
    /**
     * Must be assigned before the service starts; both the worker thread and the handler read the
     * name and URLs from it.
     */
    public static SoftwareInfo softwareInfo;
    /**
     * Polled by the download loop after each chunk. onDestroy sets it, and startDownload clears it
     * at the start of each run.
     */
    public static volatile boolean cancelled;
    /**
     * Held in a field so that the loop and the failure path can disconnect the connection opened
     * in openInputStream.
     */
    private HttpURLConnection httpConnection;

    private Context mContext = this;

    private Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            // what 0 means cancel cleanup, what 1 carries a progress percent in arg1, and what 2
            // carries the final result code in arg1 using the resultFlag codes of startDownload.
            switch (msg.what) {
                case 0:
                    mNotificationManager.cancel(NOTIFY_ID);
                    stopSelf();
                    break;
                case 1: {
                    int rate = msg.arg1;
                    // Below 100 only the custom view's text and bar change. At 100 the custom view
                    // is dropped, and the notification becomes a self-dismissing entry that opens
                    // MainActivity with completed=yes.
                    if (rate < 100) {
                        RemoteViews contentview = mNotification.contentView;
                        contentview.setTextViewText(R.id.rate, rate + "%");
                        contentview.setProgressBar(R.id.progress, 100, rate, false);
                    } else {
                        // 下载完毕后变换通知形式
                        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                        mNotification.contentView = null;
                        Intent intent = new Intent(mContext, MainActivity.class);
                        intent.putExtra("completed", "yes");
                        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        mNotification.setLatestEventInfo(mContext,
                                mContext.getString(R.string.down_finish),
                                mContext.getString(R.string.down_tips), contentIntent);
                    }
                    mNotificationManager.notify(NOTIFY_ID, mNotification);
                    // Reaching 100 stops the service, which runs onDestroy. Messages already
                    // queued on this handler are still delivered afterwards.
                    if (rate >= 100) {
                        stopSelf();
                    }
                }
                    break;
                case 2: {
                    int result = msg.arg1;
                    LogUtil.LogDebug("result = " + result);
                    if (result == 0) {
                        // Stores the full size under the URL key. A later run then finds the saved
                        // offset and the file length both equal to the size, and goes straight to
                        // the install prompt without downloading again.
                        defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(),updateTotalSize).commit();
                        Toast.makeText(MainActivity.context, softwareInfo.getName() + mContext.getString(R.string.down_finish), Toast.LENGTH_SHORT).show();
                        mNotificationManager.cancel(NOTIFY_ID);
                        try {
                            // A dialog needs an activity window, so it is built on
                            // MainActivity.context. If showing it throws, the service just stops.
                            new AlertDialog.Builder(MainActivity.context).setTitle(R.string.down_title).setMessage(R.string.down_msg)
                                    .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The path must match the file that startDownload
                                            // wrote: the update directory, then the name, then
                                            // .apk.
                                            Intent intent = APKUtil.startInstall(Api.getUpdateDir(MainActivity.context) + softwareInfo.getName() + ".apk");
                                            MainActivity.context.startActivity(intent);
                                            stopSelf();
                                        }
                                    }).setNeutralButton(R.string.NO, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining installs nothing; it sends a check broadcast whose
                                    // info is the cancel-install text.
                                    Intent intent = new Intent("shenmo.update.data.check");
                                    SoftwareInfo info = new SoftwareInfo();
                                    info.setInfo(mContext.getString(R.string.cancel_installAPK));
                                    intent.putExtra("software", info);
                                    MainActivity.context.sendBroadcast(intent);
                                    stopSelf();
                                }
                            }).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            stopSelf();
                        }
                    } else if (result == 2) {
                        Toast.makeText(MainActivity.context, R.string.connect_error, Toast.LENGTH_SHORT).show();
                        stopSelf();
                    } else if (result == 3) {
                        Toast.makeText(MainActivity.context, R.string.data_read_error, Toast.LENGTH_SHORT).show();
                        stopSelf();
                    } else if (result == 1) {
                        Toast.makeText(MainActivity.context, R.string.data_read_error, Toast.LENGTH_SHORT).show();
                        stopSelf();
                    }
                }
                    break;
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.LogDebug("DownloadService onCreate");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without MainActivity.context there is nowhere to show toasts or the dialog, so the
        // service stops. defaultSharedPre stays null, and onStart and onDestroy test it to tell
        // that the service never started.
        if (MainActivity.context == null) {
            stopSelf();
        } else {
            defaultSharedPre = PreferenceUtil.getDefaultSharedPreferences(MainActivity.context);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        LogUtil.LogDebug("DownloadService onStart");
        if (defaultSharedPre == null) {// onCreate 时没有 MainActivity，服务已停止
            return;
        }
        int icon = R.drawable.icon; // icon from resources
        CharSequence tickerText = mContext.getString(R.string.startDownload); // ticker-text
        long when = System.currentTimeMillis(); // notification time
        mNotification = new Notification(icon, tickerText, when);
        // The ongoing flag keeps the notification from being swiped away until the handler
        // switches it to auto-cancel at 100%.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;

        // 应用的名字
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
                R.layout.download_notification_layout);
        // fileName
        contentView.setTextViewText(R.id.fileName, mContext.getString(R.string.app_name) + mContext.getString(R.string.download));
        mNotification.contentView = contentView;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.contentIntent = contentIntent;
        // Posted before the worker starts, because every what 1 message dereferences
        // mNotification.
        mNotificationManager.notify(NOTIFY_ID, mNotification);

        // 开始下载
        new Thread() {
            public void run() {
                startDownload();
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        LogUtil.LogDebug("DownloadService onDestroy");
        // The transfer loop sees this flag after its current chunk and stops.
        cancelled = true;
        if (defaultSharedPre != null) {
            // Saves the offset reached so that the next start can resume. The worker then saves
            // its own value again when it sees the cancel.
            defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(),currentSize).commit();
        }
        super.onDestroy();
    }

    private void startDownload() {
        cancelled = false;
        LogUtil.LogDebug("DownloadService startDownload");
        int resultFlag = -1;// 0完成、1未下载完整、2连接失败、3IO异常、-1用户取消
        InputStream in = null;
        byte[] buffer = new byte[4096];
        int len = 0;
        int connectTime = 0;
        // The offset is keyed by the primary URL even when the backup URL is used, so both URLs
        // share one saved offset.
        currentSize = defaultSharedPre.getLong(softwareInfo.getDownloadUrl(), 0);

        File updatedir = new File(Api.getUpdateDir(MainActivity.context));
        String softwareName = softwareInfo.getName();
        final File updateFile = new File(updatedir.getPath(), softwareName + ".apk");

        // 连接优选的链接，如果不成功再通过备用链接下载文件
        String downloadurl = softwareInfo.getDownloadUrl();
        // A size of 0 stands for any probe failure, so the backup URL is probed once and its
        // result is kept even if that is 0 too.
        long temp = getUrlFileSize(this, downloadurl);
        if (temp == 0) {
            downloadurl = softwareInfo.getDownloadUrl_back();
            LogUtil.LogDebug("use backup url " + downloadurl);
            temp = getUrlFileSize(this, downloadurl);
        }
        softwareInfo.setSize(temp);
        updateTotalSize = softwareInfo.getSize();
        // Already complete: when the saved offset and the file length both equal the server size,
        // for example 5242880 each, result 0 is posted without opening a download connection.
        if (updateTotalSize == currentSize && updateFile.length() == updateTotalSize) {
            resultFlag = 0;
            Message message = handler.obtainMessage();
            message.what = 2;
            message.arg1 = resultFlag;
            handler.sendMessage(message);
            mNotificationManager.cancel(NOTIFY_ID);
        } else {
            // The saved offset is kept only if it matches the file on disk and does not exceed the
            // server size. Otherwise the partial file is deleted and the download starts again
            // from 0; for example, a saved 3000000 with a 2990000-byte file restarts.
            if (updateFile.length() != currentSize || currentSize > updateTotalSize) {
                currentSize = 0;
                updateFile.delete();
            }
            LogUtil.LogDebug("updateFile " + updateFile.toString());
            LogUtil.LogDebug("updateFile size " + updateFile.length());
            if (!updatedir.exists()) {
                updatedir.mkdirs();
            }
            if (!updateFile.exists()) {
                try {
                    updateFile.createNewFile();// 新建文件
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            RandomAccessFile fileOut = null;
            try {
                LogUtil.LogDebug("downloadUrl = " + downloadurl);
                in = openInputStream(httpConnection, in, currentSize, updateTotalSize, connectTime, downloadurl);
                updateTotalSize = softwareInfo.getSize();
                LogUtil.LogDebug("sp-down currentSize " + currentSize);
                // Null means no usable connection. Result 2 is posted and the method returns, so
                // neither the failure cleanup below nor the final progress update runs.
                if (in == null) {
                    resultFlag = 2;
                    Message message = handler.obtainMessage();
                    message.what = 2;
                    message.arg1 = resultFlag;
                    handler.sendMessage(message);
                    return;
                }
                // rwd writes each update of the content synchronously to the device. Seeking to
                // currentSize appends after the bytes kept from an earlier run.
                fileOut = new RandomAccessFile(updateFile, "rwd");
                fileOut.seek(currentSize);
                LogUtil.LogDebug("!isCancelled currentSize Start: " + currentSize + " updateTotalSize:" + updateTotalSize);
                long currentTime = System.currentTimeMillis();
                long begTime = currentTime;
                // The loop ends when read returns -1 at end of stream, or 0.
                while ((len = in.read(buffer)) > 0) {
                    fileOut.write(buffer, 0, len);
                    currentSize += len;
                    currentTime = System.currentTimeMillis();
                    // 每隔一定时间更新进度条
                    if (currentTime - begTime >= 1000) {
                        updateProgress("", currentSize, "softwareName", "finish");
                        begTime = currentTime;
                    }
                    // The flag is checked after each chunk is written, so at most one 4096-byte
                    // buffer follows a cancel. On cancel the offset is saved, the streams and
                    // connection are closed, and result -1 is posted before the loop breaks.
                    if (!cancelled) {
                        continue;
                    }
                    defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
                    updateProgress("", currentSize, "softwareName", "finish");
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                    resultFlag = -1;// 用户取消
                    Message message = handler.obtainMessage();
                    message.what = 2;
                    message.arg1 = resultFlag;
                    handler.sendMessage(message);
                    break;
                }
                // Comparing the byte count with the total tells a full download apart from one
                // that ended early; a cancel seen at this point still wins over a short count.
                if (currentSize == updateTotalSize) {
                    // 下载完成
                    resultFlag = 0;
                } else if (cancelled) {
                    // 用户取消
                    resultFlag = -1;
                } else {
                    // 连接断开
                    resultFlag = 1;
                }
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                resultFlag = 3;// IO异常
            } catch (IOException e) {
                e.printStackTrace();
                resultFlag = 3;// IO异常
            }
            // 失败时保存已写入的进度，关闭连接和文件
            if (resultFlag == 2 || resultFlag == 3) {
                defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
                try {
                    in.close();
                    if (fileOut != null) {
                        fileOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                httpConnection.disconnect();
            }

            // 交由ui 类处理
            updateProgress("", currentSize, "softwareName", "finish");

            // Queued after the progress message, so the handler processes it second. After a
            // cancel this is the second result -1 message, and the handler has no branch for -1.
            Message message = handler.obtainMessage();
            message.what = 2;
            message.arg1 = resultFlag;
            handler.sendMessage(message);
            // After a cancel, what 0 removes the notification and stops the service.
            if (cancelled) {
                message = handler.obtainMessage();
                message.what = 0;
                handler.sendMessage(message);
                return;
            }
        }
    }

    /**
     * Opens a ranged GET from currentSize to the last byte and returns the body stream. It returns
     * null, after disconnecting, on any exception or on a status outside 200 to 302. The
     * connection is also stored in the field for startDownload. The httpConnection and in
     * arguments are overwritten, and changes to currentSize stay local to this method.
     */
    public InputStream openInputStream(HttpURLConnection httpConnection, InputStream in, long currentSize, long updateTotalSize, int connectTime, String downloadurl) {
        try {
            this.httpConnection = httpConnection = NetworkUtil.getHttpURLConnection(MainActivity.context, downloadurl, false, null);
            // The range is inclusive: with currentSize 1000 and a total of 5000 it asks for
            // bytes=1000-4999, the remaining 4000 bytes.
            httpConnection.setRequestProperty("Range", "bytes=" + currentSize + "-" + (updateTotalSize - 1));
            LogUtil.LogInfo("httpConnection:" + currentSize);
            LogUtil.LogDebug("updateTotalSize " + updateTotalSize);
            in = httpConnection.getInputStream();
            int response = httpConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                // 服务器忽略Range时发来整个文件，先跳过已下载的部分
                for (long n; currentSize > 0 && (n = in.skip(currentSize)) > 0; currentSize -= n) {
                }
            }
            // Any status from 200 to 302 counts as success, including 206 Partial Content.
            if (response >= 200 && response <= 302) {
                return in;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (httpConnection != null) {
            httpConnection.disconnect();
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 获取URL的文件大小
     *
     * @param urls
     * @return
     */
    public static long getUrlFileSize(Context context, String urls) {
        HttpURLConnection urlCon = null;
        try {
            urlCon = NetworkUtil.getHttpURLConnection(context, urls, false, null);
            if (urlCon == null) {
                return 0;
            }
            urlCon.connect();
            int responsecode = urlCon.getResponseCode();
            if (responsecode >= 200 && responsecode <= 302) {
                return Long.parseLong(urlCon.getHeaderField("Content-Length"));
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (urlCon != null) {
                urlCon.disconnect();
                urlCon = null;
            }
        }
    }

    /**
     * Reports progress two ways: a what 1 message for the notification and a
     * shenmo.update.data.downloadapk broadcast for the UI, whose name comes from softwareInfo. The
     * percent uses long arithmetic, currentSize*100/total; for example, 2621440 of 5242880 gives
     * 50. With a total of 0 no percent is computed or sent to the handler.
     */
    public void updateProgress(String key, long currentSize, String softwareName, String info) {
        LogUtil.LogDebug("updateProgress down apk");
        Intent intent = new Intent("shenmo.update.data.downloadapk");
        SoftwareInfo Info = new SoftwareInfo();
        Info.setIndex(key);
        Info.setName(softwareInfo.getName());
        if (updateTotalSize > 0) {
            int progress = (int) (currentSize * 100 / updateTotalSize);
            Info.setProgressSize(progress);
            Message message = handler.obtainMessage();
            message.what = 1;
            message.arg1 = progress;
            handler.sendMessage(message);
        }
        Info.setInfo(info);
        intent.putExtra("software", Info);
        sendBroadcast(intent);
    }

}
