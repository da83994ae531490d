/*
 * Looks up colours, drawables, dimensions, strings and layouts through two layers of fallback.
 * Each public method tries the caller's context first, then a package context for the application,
 * which initPackageContext tries to create only once. Within each layer, a private helper tries
 * the lookup, calls SplitCompat.install on failure and tries once more. The second failure
 * propagates to the public method, which swallows it and returns 0, null or "". getStringForLocale
 * stands apart: it makes a configuration context for the requested locale, with no fallback.
 */
package com.talmevex.adsdk.base.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.play.core.splitcompat.SplitCompat;

import java.util.Locale;

public final class ResourceUtils
{
    private static Context appContext;
    /**
     * True means creating the package context has not been tried yet. It is cleared before the
     * first attempt, so a failed attempt is never repeated and appContext stays null.
     */
    private static boolean contextLoaded = true;

    private static void initPackageContext(Context context)
    {
        if (contextLoaded)
        {
            contextLoaded = false;
            try
            {
                Context actualContext = context.getApplicationContext();
                String contextPkg = actualContext.getPackageName();
                // A NameNotFoundException leaves appContext null, and getResourceContext then
                // returns the application context instead.
                appContext = actualContext.createPackageContext(contextPkg, 0);
            }
            catch (PackageManager.NameNotFoundException ignored)
            {
            }
        }
    }

    private static Context getResourceContext(Context context)
    {
        initPackageContext(context);
        // When the one-time attempt has already run and appContext is set, this returns it without
        // touching the given context.
        return (appContext != null) ? appContext : context.getApplicationContext();
    }

    /**
     * The first failure is ignored, SplitCompat.install runs, and the second lookup is unguarded,
     * so its exception reaches the caller. The drawable, dimension, string and inflate helpers
     * below follow the same shape.
     */
    private static int getColorCompat(Context context, int resId)
    {
        try
        {
            return context.getResources().getColor(resId);
        }
        catch (Exception ignored) { }

        try
        {
            // Catching Throwable means even a linkage error from the install does not prevent the
            // retry.
            SplitCompat.install(context);
        }
        catch (Throwable ignored) { }
        return context.getResources().getColor(resId);
    }

    private static Drawable getDrawableCompat(Context context, int resId)
    {
        try
        {
            return context.getResources().getDrawable(resId);
        }
        catch (Exception ignored) { }

        try
        {
            SplitCompat.install(context);
        }
        catch (Throwable ignored) { }
        return context.getResources().getDrawable(resId);
    }

    private static int getDimensionPixelSizeCompat(Context context, int resId)
    {
        try
        {
            return context.getResources().getDimensionPixelSize(resId);
        }
        catch (Exception ignored) { }

        try
        {
            SplitCompat.install(context);
        }
        catch (Throwable ignored) { }
        return context.getResources().getDimensionPixelSize(resId);
    }

    private static String getStringWithSplitCompat(Context context, int resId, Object... args)
    {
        try
        {
            // Without arguments the plain getString is used, so an empty varargs array never
            // reaches the formatting overload.
            if (args == null || args.length <= 0) {return context.getString(resId);}
            return context.getString(resId, args);
        }
        catch (Exception ignored) { }

        try
        {
            SplitCompat.install(context);
        }
        catch (Throwable ignored) { }
        if (args == null || args.length <= 0) {return context.getString(resId);}
        return context.getString(resId, args);
    }

    private static View inflateWithSplitCompat(Context context, int resId, ViewGroup root, boolean attachToRoot)
    {
        try
        {
            return LayoutInflater.from(context).inflate(resId, root, attachToRoot);
        }
        catch (Exception ignored) { }

        try
        {
            SplitCompat.install(context);
        }
        catch (Throwable ignored) { }
        return LayoutInflater.from(context).inflate(resId, root, attachToRoot);
    }

    /**
     * If the caller's context fails on both tries, the lookup is repeated against the resource
     * context. If that also fails, the result is 0.
     */
    public static int getColor2(Context context, int resId)
    {
        try
        {
            return getColorCompat(context, resId);
        }
        catch (Exception ignored) { }

        try
        {
            return getColorCompat(getResourceContext(context), resId);
        }
        catch (Exception ignored) { }
        return 0;
    }

    public static Drawable getDrawable2(Context context, int resId)
    {
        // Only this method and the two after it check for a null context; here a null context
        // returns null early.
        if (context == null)
        {
            return null;
        }

        try
        {
            return getDrawableCompat(context, resId);
        }
        catch (Exception ignored) { }

        try
        {
            return getDrawableCompat(getResourceContext(context), resId);
        }
        catch (Exception ignored) { }
        return null;
    }

    public static int getDimensionPixelSize2(Context context, int resId)
    {
        try
        {
            return getDimensionPixelSizeCompat(context, resId);
        }
        catch (Exception ignored) { }

        try
        {
            return getDimensionPixelSizeCompat(getResourceContext(context), resId);
        }
        catch (Exception ignored) { }
        return 0;
    }

    public static String getStringWithArgs(Context context, int resId, Object... args)
    {
        try
        {
            return getStringWithSplitCompat(context, resId, args);
        }
        catch (Exception ignored) { }

        try
        {
            return getStringWithSplitCompat(getResourceContext(context), resId, args);
        }
        catch (Exception ignored) { }
        return "";
    }

    /**
     * 获取指定语言的对应值
     */
    public static String getStringForLocale(Context context, int resId, Locale locale)
    {
        if (context == null)
        {
            return null;
        }

        Resources res = context.getResources();
        if (res == null)
        {
            return null;
        }

        CharSequence resource = null;
        // The configuration is copied so the context's own resources keep their locale; only the
        // copy gets the new one.
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(locale);
        Context localizedContext = context.createConfigurationContext(conf);
        // An unknown id makes getText throw NotFoundException, which is not caught here.
        resource = localizedContext.getResources().getText(resId);
        return resource != null ? resource.toString() : null;
    }

    public static View inflateView(Context context, int resId, ViewGroup root, boolean attachToRoot)
    {
        View view = null;
        if (context != null)
        {
            try
            {
                view = inflateWithSplitCompat(context, resId, root, attachToRoot);
            }
            catch (Exception ignored) { }
        }

        // The resource context is tried when context was null or the first inflate failed. With a
        // null context this succeeds only if an earlier call already created appContext; otherwise
        // getResourceContext throws, the exception is caught, and null is returned.
        if (view == null)
        {
            try
            {
                view = inflateWithSplitCompat(getResourceContext(context), resId, root, attachToRoot);
            }
            catch (Exception ignored) { }
        }
        return view;
    }
}
