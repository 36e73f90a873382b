package com.ralbevel.wallpaper.reggae;

import android.content.Context;
import android.content.Intent;

/**
 * Asks the running system which ways of setting a wallpaper it offers. The alternative setter is
 * the system's own wallpaper picker.
 */
final class WallpaperSupport
{
    private WallpaperSupport()
    {
    }

    /**
     * True when an app takes images through ACTION_ATTACH_DATA ("Set as").
     */
    static boolean canUseSetAsIntent()
    {
        return resolves(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    static boolean hasAlternativeSetter()
    {
        return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    static void setWithAlternative(Context context)
    {
        Intent picker = new Intent(Intent.ACTION_SET_WALLPAPER);
        picker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(picker);
    }

    private static boolean resolves(Intent intent)
    {
        Context context = currentApplication();
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * The callers hand in no Context, so the process's application is asked for (ActivityThread is
     * not part of the public SDK, hence reflection).
     */
    private static Context currentApplication()
    {
        try
        {
            return (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            return null;
        }
    }
}
