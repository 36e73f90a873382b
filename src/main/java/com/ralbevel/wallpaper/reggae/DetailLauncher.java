/*
 * Starts a detail screen from the given activity, passing the intent on unchanged.
 */
package com.ralbevel.wallpaper.reggae;

import android.app.Activity;
import android.content.Intent;

final class DetailLauncher
{
    private DetailLauncher()
    {
    }

    static void startDetailActivity(Activity activity, Intent intent)
    {
        activity.startActivity(intent);
    }
}
