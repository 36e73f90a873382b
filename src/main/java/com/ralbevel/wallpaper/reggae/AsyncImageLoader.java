/*
 * Keeps one loader for the whole process, built on the application context, so it holds no
 * activity. loadDrawable answers from the cache on the caller's thread, and on a miss queues the
 * decode on a single worker thread. Decodes therefore run one at a time, in the order they were
 * requested. The cache is shared by callers and the worker; a decoded drawable goes into it before
 * the callback runs.
 */
package com.ralbevel.wallpaper.reggae;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes asset images off the main thread and keeps the decoded drawables in a memory cache.
 */
public final class AsyncImageLoader
{
    private static AsyncImageLoader instance;

    private final AssetManager assets;
    private final Resources resources;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The budget is in bytes because sizeOf counts bytes: with a 256 MB heap limit, the cache
     * keeps up to 32 MB of bitmaps and then evicts the least recently used.
     */
    private final LruCache<String, BitmapDrawable> cache =
        new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value)
            {
                // A 1000×1000 ARGB_8888 bitmap counts as 4,000,000 bytes against the budget.
                return value.getBitmap().getByteCount();
            }
        };

    private AsyncImageLoader(Context context)
    {
        assets = context.getAssets();
        resources = context.getResources();
    }

    public static synchronized AsyncImageLoader getInstance(Context context)
    {
        // The context of the first call only supplies the application context; later calls get the
        // same loader whatever context they pass.
        if (instance == null)
            instance = new AsyncImageLoader(context.getApplicationContext());
        return instance;
    }

    /**
     * Returns the cached drawable at once. Otherwise returns null, decodes the asset on a worker
     * thread and hands the result to the callback; a decode failure is not reported.
     */
    public BitmapDrawable loadDrawable(final String assetPath, final ImageLoadCallback callback)
    {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null)
            return cached;
        // Two calls for the same path before the first decode ends queue two decodes, and the
        // second put replaces the first drawable.
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                try (InputStream stream = assets.open(assetPath))
                {
                    BitmapDrawable drawable = new BitmapDrawable(resources, stream);
                    // The bitmap is null when the stream does not decode, and then nothing is
                    // cached and the callback is never called.
                    if (drawable.getBitmap() != null)
                    {
                        cache.put(assetPath, drawable);
                        // Runs on the worker thread, not the main thread.
                        callback.imageLoaded(drawable);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
        return null;
    }
}
