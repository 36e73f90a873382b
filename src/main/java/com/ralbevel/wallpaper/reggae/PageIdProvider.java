package com.ralbevel.wallpaper.reggae;

import android.content.Context;

final class PageIdProvider
{
    private PageIdProvider()
    {
    }

    /**
     * A screen's page id is the number its class name ends with (Gallery152186 gives 152186), or
     * -1 when there is none.
     */
    static int getPageId(Context context)
    {
        String digits = context.getClass().getSimpleName().replaceAll("^.*?(\\d*)$", "$1");
        return digits.isEmpty() ? -1 : Integer.parseInt(digits);
    }
}
