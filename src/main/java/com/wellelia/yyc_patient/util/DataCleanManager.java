/*
 * Measures and clears the app's internal cache directory, plus its external one when external
 * storage is mounted. Both public methods walk the directories recursively through the private
 * helpers; sizes are summed in bytes and then turned into a short text with two decimals.
 */
package com.wellelia.yyc_patient.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 应用缓存（内部缓存目录和外部缓存目录）的大小与清除
 */
public class DataCleanManager {

    /**
     * @return 缓存大小，如"0K"、"12.35K"、"1.20M"
     */
    public static String getTotalCacheSize(Context context) throws Exception {
        // Both directories are added before formatting, so the text reflects their combined size.
        long cacheSize = getFolderSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(cacheSize);
    }

    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    /**
     * 删除目录下的所有文件（保留目录本身）
     */
    private static void deleteDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        // Children are emptied before each entry is deleted, because a directory must be empty for
        // File.delete to succeed.
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDir(file);
            }
            file.delete();
        }
    }

    private static long getFolderSize(File file) {
        long size = 0;
        // Only existence is checked; a size is returned for directory contents, while a plain file
        // passed here is not counted.
        if (file == null || !file.exists()) {
            return 0;
        }
        File[] files = file.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                size += getFolderSize(f);
            } else {
                size += f.length();
            }
        }
        return size;
    }

    private static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        // Anything under 1024 bytes reports "0K".
        if (kiloByte < 1) {
            return "0K";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // 12646 bytes is 12.349 KB, which rounds half up to "12.35K".
            return new BigDecimal(kiloByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            // 1258291 bytes is 1228.8 KB, or 1.2 MB, shown as "1.20M" because the scale is fixed
            // at two digits.
            return new BigDecimal(megaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
        }
        return new BigDecimal(gigaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "G";
    }
}
