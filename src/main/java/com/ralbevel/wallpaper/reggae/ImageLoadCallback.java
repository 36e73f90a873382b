package com.ralbevel.wallpaper.reggae;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Puts a loaded image into its view on the main thread, unless the view has since been bound to
 * another image (its tag names the path it waits for).
 */
public class ImageLoadCallback
{
    private final ImageView imageView;
    private final String path;

    public ImageLoadCallback(ImageView imageView, String path)
    {
        this.imageView = imageView;
        this.path = path;
    }

    public void imageLoaded(final BitmapDrawable drawable)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                if (path.equals(imageView.getTag()))
                {
                    imageView.setImageDrawable(drawable);
                    imageView.setTag(null);
                }
            }
        });
    }
}
