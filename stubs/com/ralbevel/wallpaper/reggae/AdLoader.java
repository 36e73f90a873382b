// Stand-in for the ad service, which is not rebuilt: it loads no ad and leaves the ad area empty.
package com.ralbevel.wallpaper.reggae;

import android.content.Context;
import android.widget.LinearLayout;

final class AdLoader
{
    private AdLoader()
    {
    }

    static void loadAd(Context context, LinearLayout adLayout)
    {
    }
}
