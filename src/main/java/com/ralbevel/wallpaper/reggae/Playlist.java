package com.ralbevel.wallpaper.reggae;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistCache writes it to and loads it from an app private file;
 * PlaylistExpander builds it from the playlist arrays.
 */
final class Playlist
{
	String id;
	String title;
	String description;
	String channelURL;
	String artPathName;
	String iconPathName;
	final List<AudioItem> items = new ArrayList<AudioItem>();

	private Playlist()
	{
	}

	/**
	 * Copies the playlist that cache loaded. The context is not needed for that.
	 */
	Playlist(PlaylistCache cache, Context context)
	{
		id = cache.playlist.id;
		title = cache.playlist.title;
		description = cache.playlist.description;
		channelURL = cache.playlist.channelURL;
		artPathName = cache.playlist.artPathName;
		iconPathName = cache.playlist.iconPathName;
		items.addAll(cache.playlist.items);
	}

	/**
	 * The file holds the timestamp, the playlist's fields, the track count and each track's file
	 * name, title, description and track type. A string is a present flag and then its UTF form.
	 */
	static final class PlaylistCache
	{
		enum CacheState
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Set to CANCELLED from another thread to stop a load.
		 */
		volatile CacheState state = CacheState.PENDING;
		/**
		 * When the cache was made from a playlist, and so written; read back by load.
		 */
		long timestamp;
		private final Playlist playlist;

		PlaylistCache()
		{
			playlist = new Playlist();
		}

		PlaylistCache(Playlist playlist)
		{
			this.playlist = playlist;
			timestamp = System.currentTimeMillis();
		}

		boolean isCancelled()
		{
			return state == CacheState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file is missing, and IOException, with the state
		 * FAILED, when it cannot be read. A cancel stops reading the tracks.
		 */
		void load(Context context, String fileName) throws IOException
		{
			if (isCancelled())
				return;
			state = CacheState.RUNNING;
			DataInputStream stream = new DataInputStream(new BufferedInputStream(
				context.openFileInput(fileName)));
			try
			{
				timestamp = stream.readLong();
				playlist.id = readString(stream);
				playlist.title = readString(stream);
				playlist.description = readString(stream);
				playlist.channelURL = readString(stream);
				playlist.artPathName = readString(stream);
				playlist.iconPathName = readString(stream);
				int count = stream.readInt();
				for (int i = 0; i < count && !isCancelled(); i++)
					playlist.items.add(new AudioItem(readString(stream), readString(stream),
						readString(stream), readString(stream)));
				if (!isCancelled())
					state = CacheState.DONE;
			}
			catch (IOException e)
			{
				state = CacheState.FAILED;
				throw e;
			}
			finally
			{
				stream.close();
			}
		}

		void write(DataOutputStream stream) throws IOException
		{
			stream.writeLong(timestamp);
			writeString(stream, playlist.id);
			writeString(stream, playlist.title);
			writeString(stream, playlist.description);
			writeString(stream, playlist.channelURL);
			writeString(stream, playlist.artPathName);
			writeString(stream, playlist.iconPathName);
			stream.writeInt(playlist.items.size());
			for (AudioItem item : playlist.items)
			{
				writeString(stream, item.fileName);
				writeString(stream, item.title);
				writeString(stream, item.description);
				writeString(stream, item.trackType);
			}
		}

		private static String readString(DataInputStream stream) throws IOException
		{
			return stream.readBoolean() ? stream.readUTF() : null;
		}

		private static void writeString(DataOutputStream stream, String value) throws IOException
		{
			stream.writeBoolean(value != null);
			if (value != null)
				stream.writeUTF(value);
		}
	}

	/**
	 * Builds a playlist from parallel arrays of file names, titles, descriptions and track types.
	 * cancel() may come from another thread; a cancelled expander stays cancelled.
	 */
	static final class PlaylistExpander
	{
		enum ExpanderState
		{
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		volatile ExpanderState state = ExpanderState.PENDING;
		String description;
		String channelURL;
		String artPathName;
		String iconPathName;
		private final Playlist playlist = new Playlist();

		PlaylistExpander(String id, String title)
		{
			playlist.id = id;
			playlist.title = title;
		}

		PlaylistExpander addTracks(String[] fileNames, String[] titles, String[] descriptions,
			String[] trackTypes)
		{
			setState(ExpanderState.RUNNING);
			for (int i = 0; i < fileNames.length && !isCancelled(); i++)
				playlist.items.add(new AudioItem(fileNames[i], titles[i], descriptions[i],
					trackTypes[i]));
			return this;
		}

		Playlist build()
		{
			playlist.description = description;
			playlist.channelURL = channelURL;
			playlist.artPathName = artPathName;
			playlist.iconPathName = iconPathName;
			setState(ExpanderState.DONE);
			return playlist;
		}

		synchronized void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}

		private synchronized void setState(ExpanderState state)
		{
			if (!isCancelled())
				this.state = state;
		}
	}
}
