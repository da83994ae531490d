/*
 * Static helpers that query the app's environment. They walk a view tree up to its hosting
 * activity, read the default time zone's short name, read version, installer and update-time data
 * from the package manager, check a permission held by this process and copy text to the
 * clipboard. The methods share no state. Most of them catch failures and return a fallback (null,
 * "", 0, -1 or false) instead of throwing.
 */
package com.talmevex.adsdk.base.common.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import java.util.Locale;
import java.util.TimeZone;

public final class ActivityUtils
{
    /**
     * Attempts to find an activity from within the current View's context
     *
     * @return null if no activity can be found, else the discovered activity
     */
    public static Activity getActivity(View v)
    {
        // The walk stops after 10,000 steps. When a parent is not a View, v becomes null, the next
        // getContext throws, and the catch turns that into a null result.
        for (int i = 0; i < 10000; i++)
        {
            try
            {
                Context context = v.getContext();
                if (context instanceof Activity)
                {
                    return (Activity) context;
                }
                else
                {
                    ViewParent vp = v.getParent();
                    v = (vp instanceof View) ? (View) vp : null;
                }
            }
            catch (Exception ignored)
            {
                return null;
            }
        }
        return null;
    }
    /**
     * Get the current time zone as an abbreviated name, such as EDT
     */
    public static String getTimeZoneName()
    {
        try
        {
            // Daylight time is checked against the current moment, so the short name matches the
            // offset in effect now. Locale.ENGLISH keeps the abbreviation independent of the
            // device language.
            return TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(new java.util.Date()), TimeZone.SHORT, Locale.ENGLISH);
        }
        catch (java.lang.AssertionError ex)
        {
            return "";
        }
    }

    /**
     * 获取应用程序版本名称信息
     *
     * @param context
     * @return 当前应用的版本名称
     */
    public static synchronized String getVersionName(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // A null or empty versionName both come back as "".
            return TextUtils.isEmpty(packageInfo.versionName) ? "" : packageInfo.versionName;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public static boolean hasPermission(Context context, String permission)
    {
        // The check runs against this process's own pid and uid, so it reports what the running
        // app itself holds.
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static synchronized int getVersionCode(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
            // Any failure to read the package info reports version code 0.
            return 0;
        }
    }

    /**
     * Returns one of three values. It gives 1 when package info comes back and 0 when the lookup
     * throws, for example for a name the package manager doesn't know. It gives -1 for a null
     * context or null info.
     */
    public static int checkPackageInstalled(Context context, String packageName)
    {
        if (context == null)
        {
            return -1;
        }
        PackageInfo pi = null;
        try
        {
            pi = context.getPackageManager().getPackageInfo(packageName, 256);
        }
        catch (Exception e)
        {
            return 0;
        }
        return pi != null ? 1 : -1;
    }

    /**
     * Returns the package name of the installer of the given package, or an empty string.
     */
    public static String getInstallerPackage(Context context, String packageName)
    {
        if (context == null || TextUtils.isEmpty(packageName))
        {
            return "";
        }

        String installerPackage = "";
        try
        {
            // On API 30 (R) and later the installer comes from getInstallSourceInfo; earlier
            // versions use getInstallerPackageName. Either can return null, which is mapped to ""
            // below. Exceptions are swallowed, leaving the initial "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                installerPackage = context.getPackageManager().getInstallSourceInfo(packageName).getInstallingPackageName();
            }
            else
            {
                installerPackage = context.getPackageManager().getInstallerPackageName(packageName);
            }
        }
        catch (Exception e)
        {
        }
        if (installerPackage == null)
        {
            installerPackage = "";
        }
        return installerPackage;
    }

    /**
     * 检查包更新时间
     */
    public static long getLastUpdateTime(Context context, String packageName)
    {
        // An empty or null name returns 0 without a lookup. An unknown package also gives 0,
        // because NameNotFoundException leaves updateTime at its initial value.
        if (TextUtils.isEmpty(packageName))
        {
            return 0;
        }
        long updateTime = 0;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            updateTime = packageInfo.lastUpdateTime;
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }
        return updateTime;
    }

    /**
     * Copies a given string to the clipboard
     *
     * @param context of the application or running activity
     * @param text    to be copied
     * @return if the text got copied to the clipboard
     */
    public static boolean copyToClipboard(Context context, String text)
    {
        try
        {
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is plain text under a fixed label. Any failure on the way, such as a null
            // service, makes the method return false.
            ClipData clip = ClipData.newPlainText("Label", text);
            clipboard.setPrimaryClip(clip);
            return true;
        }
        catch (Exception ignored)
        {
            return false;
        }
    }
}
