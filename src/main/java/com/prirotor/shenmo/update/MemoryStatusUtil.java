/*
 * Measures free and total space on the device's data partition and on shared external storage with
 * StatFs, and turns byte counts into readable text. Each size method multiplies the block size by
 * the available or total block count, logs the product and returns bytes. The external variants
 * first check the mount state and return ERROR when it is not mounted. The capacity checks convert
 * a megabyte argument to bytes before comparing. All members are static and share no mutable
 * state.
 */
package com.prirotor.shenmo.update;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.prirotor.shenmo.util.LogUtil;

import java.io.File;
import java.text.DecimalFormat;

@SuppressWarnings("deprecation")
public class MemoryStatusUtil {
    private static final String TAG = "MemoryStatusUtil";
    /**
     * Sentinel that both external size methods return when storage is not mounted; callers must
     * check for it before treating the result as bytes.
     */
    static final int ERROR = -1;

    public static boolean externalMemoryAvailable() {
        boolean available = false;
        // Any exception while reading the state is logged and reported as unavailable rather than
        // propagated.
        try{
            available = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
        }catch(Exception e){
            LogUtil.LogDebug("Exception when execute externalMemoryAvailable function");
            return false;
        }
        return available;
    }

    /**
     * 获取机身可用存储空间大小
     *
     * @return
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        LogUtil.LogVerbose(TAG + "getAvailableInternalMemorySize=" + availableBlocks * blockSize);
        return availableBlocks * blockSize;
    }

    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        LogUtil.LogVerbose(TAG + "getTotalInternalMemorySize=" + totalBlocks * blockSize);
        return totalBlocks * blockSize;
    }

    public static long getAvailableExternalMemorySize() {
        long count;
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            LogUtil.LogVerbose(TAG + "getAvailableExternalMemorySize=" + availableBlocks * blockSize);
            count = availableBlocks * blockSize;
        } else {
            count = ERROR;
        }
        return count;
    }

    /**
     * 外置存储器是否足够大
     *
     * @param size M
     * @return true足够大、false不足
     */
    public static boolean isExternalMemorySizeEnough(int size) {
        // 1024L forces long arithmetic, so a large size cannot overflow int. An unmounted card
        // yields -1, which fails any non-negative requirement.
        return getAvailableExternalMemorySize() >= 1024L * 1024 * size;
    }

    /**
     * 机身存储器是否足够大
     *
     * @param size M
     * @return true足够大、false不足
     */
    public static boolean isInternalSizeEnough(int size) {
        return getAvailableInternalMemorySize() >= 1024L * 1024 * size;
    }

    public static long getTotalExternalMemorySize() {
        long count = ERROR;
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            LogUtil.LogVerbose(TAG + "getTotalExternalMemorySize=" + totalBlocks * blockSize);
            count = totalBlocks * blockSize;
        }
        return count;
    }

    /**
     * 对存储器的大小进行格式化
     *
     * @param size 单位字节
     * @return
     */
    public static String formatSize(long size) {
        // Divides by 1024 at most twice, truncating each time, so MiB is the largest unit and
        // values below 1024 get no suffix.
        String suffix = null;
        if (size >= 1024) {
            suffix = "KiB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MiB";
                size /= 1024;
            }
        }
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
        // Inserts a comma every three digits from the right. For example, 5,000,000,000 bytes
        // becomes 4768 MiB, and a comma at offset 1 gives "4,768MiB".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }
        if (suffix != null)
            resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    private static String formatFileSize(long filesize) {
        DecimalFormat df = new DecimalFormat("#.##");
        String fileSizeString = "";
        // Thresholds are 0.8 of a MiB and of a KiB, so a size switches to the larger unit early:
        // 900000 bytes formats as "0.86M". The "#.##" pattern keeps at most two decimals.
        if (filesize >= 838860.8) {
            fileSizeString = df.format((double) filesize / 1048576) + "M";
        } else if (filesize >= 819.2) {
            fileSizeString = df.format((double) filesize / 1024) + "K";
        } else if (filesize == 0) {
            fileSizeString = df.format((double) filesize) + "Byte";
        } else {
            fileSizeString = df.format((double) filesize) + "Bytes";
        }
        return fileSizeString;
    }

    /**
     * Exceptions are printed and swallowed, so this check never throws.
     */
    public static void checkSDcard(Activity activity) {
        try {
            String sd = Environment.getExternalStorageState();
            // The literals match the android.os.Environment state strings. A mounted state shows
            // nothing; every other state shows one long toast that names the likely cause.
            if (!"mounted".equals(sd)) {
                if ("shared".equals(sd)) {
                    Toast.makeText(activity, "请关闭USB存储再进行游戏", Toast.LENGTH_LONG).show();
                } else if ("removed".equals(sd)) {
                    Toast.makeText(activity, "请检查SD卡是否正常再进行游戏", Toast.LENGTH_LONG).show();
                } else if ("unmounted".equals(sd)) {
                    Toast.makeText(activity, "请检查SD卡是否已安装再进行游戏", Toast.LENGTH_LONG).show();
                } else if ("mounted_ro".equals(sd)) {
                    Toast.makeText(activity, "请检查SD卡是否可读写再进行游戏", Toast.LENGTH_LONG).show();
                } else if ("unmountable".equals(sd)) {
                    Toast.makeText(activity, "请检查SD卡正常再进行游戏", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, "请检查SD卡是否正常可读写状态", Toast.LENGTH_LONG).show();
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
