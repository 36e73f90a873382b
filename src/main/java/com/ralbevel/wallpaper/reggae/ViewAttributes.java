package com.ralbevel.wallpaper.reggae;

/**
 * The styleables that the app's custom views read, under the names those views use.
 */
final class ViewAttributes
{
    private ViewAttributes()
    {
    }

    static final class Styleable
    {
        /** fit (0), heightRatio (1), parentViewId (2), widthRatio (3). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable()
        {
        }
    }
}
