package com.ralbevel.wallpaper.reggae;

final class FeatureFlags
{
    private FeatureFlags()
    {
    }

    /**
     * The app is a wallpaper gallery, so setting wallpapers stays on.
     */
    static boolean isWallpaperDisabled()
    {
        return false;
    }
}
