package com.landicorp.sdcard;

import android.os.Environment;
import android.os.StatFs;

import com.landicorp.poslog.Log;

import java.io.File;

/**
 * operate SD card 操作SD卡类
 */
public class SDCard {
    /**
     * Every message from this class is logged under this tag.
     */
    private static final String TAG = "landi_tag_andcomlib_SDCard";

    /**
     * To judge whether SD card exists 判断SD卡是否挂载
     * @return   if SD card is mounted return true,whereas return false
     *           如果SD卡已挂载返回true,反之false
     */
    public boolean isSDCardMount() {
        // Only the fully mounted state counts. Other states, such as read-only, return false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * To get SD card's path  获取SD卡路径
     * @return  SD card's path   SD卡路径
     */
    public String getSDCardPath() {
        if (isSDCardMount()) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            // The path ends with a separator, so a caller can append a file name directly.
            String path = sdCardDir.getAbsolutePath() + File.separator;
            Log.i(TAG, "SDCard path:" + path);
            return path;
        }
        // Returns null when storage is not mounted, so callers must check before using the path.
        return null;
    }

    /**
     * To get the size of each block 获取每块的大小
     *
     * @return the size of each block   每块的大小
     */
    private long getBlockSize() {
        if (isSDCardMount()) {
            StatFs statFs = new StatFs(getSDCardPath());
            return statFs.getBlockSize();
        }
        return 0;
    }

    /**
     * To get the number of blocks 获取块总数
     *
     * @return the number of blocks  块总数
     */
    private long getTotalBlock() {
        if (isSDCardMount()) {
            StatFs statFs = new StatFs(getSDCardPath());
            return statFs.getBlockCount();
        }
        return 0;
    }

    /**
     * To get the number of available blocks 获取可用块总数
     *
     * @return the number of available blocks  可用块总数
     */
    private long getAvailableBlocks() {
        if (isSDCardMount()) {
            StatFs statFs = new StatFs(getSDCardPath());
            return statFs.getAvailableBlocks();
        }
        return 0;
    }

    /**
     * To get the total space of SD card 获取SD卡总空间
     *
     * @return the total space of SD card  SD卡总空间
     */
    public long getTotalSize() {
        // The result is in MiB, rounded down. For example, 1,000,000 blocks of 4096 bytes is
        // 4,096,000,000 bytes, which gives 3906. It is 0 when not mounted, because both helpers
        // return 0.
        return getTotalBlock() * getBlockSize() / 1024 / 1024;
    }

    /**
     * Get the available space of SD card 获取SD卡可用空间
     *
     * @return the available space of SD card SD卡可用空间
     */
    public long getAvailableSize() {
        // Free space in MiB, computed the same way as getTotalSize; 0 when not mounted.
        return getBlockSize() * getAvailableBlocks() / 1024 / 1024;
    }

    /*获取外置SD卡的路径 也需要检查挂载状态，然后才能确定路径是否存在*/
    public String getOutSDCardPath() {
        // Returns the raw SECONDARY_STORAGE environment value, or null when it is unset.
        return System.getenv("SECONDARY_STORAGE");
    }
}
