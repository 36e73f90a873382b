package com.ralbevel.wallpaper.reggae;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an AudioItem off the main thread and reports to its listener on the main thread. An asset
 * track is ready at once. A URL track is fetched: an audio answer is downloaded to the cache
 * folder and gives the Track; an HTML page or an HTTP error status gives its page.
 */
final class TrackLoader extends Thread
{
	interface TrackLoadListener
	{
		void onTrackLoaded(Track track);

		/**
		 * type -1: the server answered with an HTML page; -2: no connection, html is null; -3: an
		 * HTTP error status, html is its error page (null when it has none).
		 */
		void onLoadError(String html, int type);
	}

	private final Context context;
	private final AudioItem item;
	private final TrackLoadListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	TrackLoader(Context context, AudioItem item, TrackLoadListener listener)
	{
		this.context = context;
		this.item = item;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		if (!AudioItem.TRACK_TYPE_URL.equals(item.trackType))
		{
			reportTrack(new Track(item, null));
			return;
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(item.fileName).openConnection();
			if (connection.getResponseCode() >= 400)
				reportError(readPage(connection.getErrorStream()), -3);
			else if (String.valueOf(connection.getContentType()).contains("html"))
				reportError(readPage(connection.getInputStream()), -1);
			else
			{
				// One file per URL, replaced when the track is loaded again.
				File file = new File(context.getCacheDir(),
					"Audio353913_" + Integer.toHexString(item.fileName.hashCode()));
				copy(connection.getInputStream(), new FileOutputStream(file));
				reportTrack(new Track(item, file));
			}
		}
		catch (IOException e)
		{
			reportError(null, -2);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private static void copy(InputStream input, OutputStream output) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1)
				output.write(buffer, 0, count);
		}
		finally
		{
			input.close();
			output.close();
		}
	}

	private static String readPage(InputStream input) throws IOException
	{
		if (input == null)
			return null;
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		copy(input, page);
		return page.toString("UTF-8");
	}

	private void reportError(final String html, final int type)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onLoadError(html, type);
			}
		});
	}

	private void reportTrack(final Track track)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onTrackLoaded(track);
			}
		});
	}
}
