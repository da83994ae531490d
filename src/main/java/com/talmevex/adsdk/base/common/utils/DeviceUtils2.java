/*
 * Reports device memory and storage figures: available and total RAM in whole megabytes, and
 * whether the data partition has more than 20 MB free. It also derives an image-cache budget from
 * the large memory class. Both RAM helpers go through getMemoryInfo, which returns null on any
 * failure, so they report 0 in that case.
 */
package com.talmevex.adsdk.base.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class DeviceUtils2
{
    private static long freeStorageBytes = 0;
    private static long maxImageCacheBytes = 0;
    private static long totalMemBytes = 0;
    private static long availMemBytes = 0;

    public static long getAvailableMemory(Context context)
    {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        // bytesToUnit with MB shifts right by 20 and drops partial megabytes. Example:
        // 3,221,225,472 bytes gives 3072.
        return memoryInfo == null ? 0 : FileUtils.bytesToUnit(memoryInfo.availMem, FileUtils.MB);
    }

    public static long getTotalMemory(Context context)
    {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        return memoryInfo == null ? 0 : FileUtils.bytesToUnit(memoryInfo.totalMem, FileUtils.MB);
    }
    public static File getPicturesDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context)
    {
        try
        {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    public static boolean hasFreeStorage()
    {
        StatFs path = new StatFs(Environment.getDataDirectory().getPath());
        // 20971520 is 20 × 1024 × 1024. Free space is block size times available blocks, and the
        // comparison is strict.
        return path.getBlockSizeLong() * path.getAvailableBlocksLong() > 20971520; // 20 MB
    }
    public static int getMaxImageCacheSize(Context context)
    {
        try
        {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int largeMemoryClassInMb = activityManager.getLargeMemoryClass();
            // The budget is one eighth of the large memory class, with integer division done in
            // megabytes first. Example: 100 MB gives 100 / 8 = 12, so 12,582,912 bytes; 512 MB
            // gives 64 MB, which is then capped at 15 MB.
            long cacheBytes = ((long) largeMemoryClassInMb / 8) * 1024 * 1024;
            if (cacheBytes > 15728640)
            {
                return 15728640; // cap at 15 MB
            }
            return (int) cacheBytes;
        }
        catch (Exception ignored) { }

        // Any failure falls back to the same 15 MB cap.
        return 15728640; // 15 MB
    }
}
