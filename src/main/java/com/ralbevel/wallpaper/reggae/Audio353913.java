/*
 * Registers its playlist receiver before it asks the manager to load, so the reply cannot arrive
 * unheard. It binds AudioService in onCreate and unbinds it in onDestroy, and each use of the
 * service checks that the binding has arrived. The package-private trackInfo fields are read by
 * updateTrackInfo, which builds the text of dialog 2. showTrackInfo locks the orientation and
 * reads metadata on a plain thread. It then hands a runnable to the main thread;
 * restoreOrientation undoes the lock.
 */
package com.ralbevel.wallpaper.reggae;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

/**
 * The audio screen: lists the tracks of the current playlist, plays a tapped track through
 * AudioService and shows a long-pressed track's info (dialog 2, after the progress dialog 3).
 * With no current playlist it asks Audio353913_PlaylistManager to load the saved one, and when
 * there is none, to expand it from the playlist arrays and save it.
 */
public class Audio353913 extends AndromoActivity
{
	/**
	 * Prefix of the three actions the receiver filters on, taken from the manager so that both
	 * sides use the same names.
	 */
	private static final String BROADCAST_PREFIX =
		Audio353913_PlaylistManager.getActionPrefix() + "broadcast.";
	private static final String PLAYLIST_FILE_NAME = "Audio353913_playlist";
	private static final String PLAYLIST_ID = "Audio353913";

	/**
	 * Shared by all instances; isReachable keeps no state.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	/**
	 * The page that the server of a URL track answered with instead of audio.
	 */
	String lastBadHtml;
	/**
	 * Cleared when dialog 2 is dismissed.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * Read when dialog 2 is first created; updateTrackInfo rewrites it and also updates a dialog
	 * that already exists.
	 */
	private String trackInfoMessage = "";
	private AlertDialog trackInfoDialog;
	/**
	 * The requested orientation from before showTrackInfo locked it; restoreOrientation puts it
	 * back.
	 */
	private int savedOrientation;
	/**
	 * Set by showTracks in the same order as the list's titles, so a list position indexes it
	 * directly.
	 */
	private List<AudioItem> items;
	private ListView trackList;
	private TextView durationView;
	/**
	 * Null until the binding connects and after a disconnect.
	 */
	private AudioService audioService;

	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Any other binder leaves audioService null.
			if (binder instanceof AudioService.AudioBinder)
				audioService = ((AudioService.AudioBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The filter holds only three actions, so the else branch handles PLAYLIST_LOADED and
			// PLAYLIST_EXPANDED.
			if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				// Nothing saved yet: an empty playlist gives the id and title, and the manager
				// fills it from the arrays.
				Audio353913_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
					PLAYLIST_ID, getString(R.string.Audio353913_activity_title)).build());
				// Uses the same file name as the load request in onCreate.
				startService(Audio353913_PlaylistManager.createExpandIntent(Audio353913.this,
					PLAYLIST_FILE_NAME, R.array.Audio353913_files, R.array.Audio353913_titles,
					R.array.Audio353913_descriptions, R.array.Audio353913_track_types, true));
			}
			else
				showTracks();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio353913_activity_title);
		durationView = findViewById(R.id.duration);
		trackList = findViewById(R.id.tracks);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list has no adapter, and so no rows to tap, until showTracks has set items.
				AudioItem item = items.get(position);
				new TrackLoader(Audio353913.this, item,
					new Audio353913TrackLoadListener(Audio353913.this, item)).start();
			}
		});
		trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				showTrackInfo(items.get(position));
				return true;
			}
		});
		// Binding is asynchronous, so a tap just after launch can find audioService still null.
		bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
		filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
		filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
		// The manager's broadcasts carry this category, and a filter must name each category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The current playlist lives in the manager, so a recreated screen shows it without a new
		// load.
		if (Audio353913_PlaylistManager.getCurrentPlaylist() != null)
			showTracks();
		else
			startService(Audio353913_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
	}

	@Override
	public void onDestroy()
	{
		// Undoes the registration and the binding made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioConnection);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// Built once by showDialog(2) and reused afterwards, so later text comes only
				// through updateTrackInfo.
				trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setMessage(trackInfoMessage).setPositiveButton(android.R.string.ok, null)
					.create();
				trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				return trackInfoDialog;
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	void restoreOrientation()
	{
		setRequestedOrientation(savedOrientation);
	}

	void trackLoaded(AudioItem item, Track track)
	{
		// When the service is not bound yet, nothing plays, but the duration view is still
		// refreshed.
		if (audioService != null)
			audioService.play(track);
		updateDuration();
	}

	/**
	 * Shows the length of the track that AudioService plays, or nothing.
	 */
	void updateDuration()
	{
		int duration = audioService != null ? audioService.getDuration() : 0;
		// The duration is in milliseconds: 185000 becomes 185 seconds, shown as "03:05"; zero or
		// an unbound service clears the view.
		durationView.setText(duration > 0 ? DateUtils.formatElapsedTime(duration / 1000) : "");
	}

	/**
	 * Sets dialog 2's text from the trackInfo fields, leaving out the empty ones.
	 */
	void updateTrackInfo()
	{
		// With only a title and a year set, the result is two formatted lines; trim drops the
		// final newline.
		StringBuilder message = new StringBuilder();
		appendTrackInfo(message, R.string.track_info_title, trackInfoTitle);
		appendTrackInfo(message, R.string.track_info_artist, trackInfoArtist);
		appendTrackInfo(message, R.string.track_info_album, trackInfoAlbum);
		appendTrackInfo(message, R.string.track_info_year, trackInfoYear);
		appendTrackInfo(message, R.string.track_info_shoutcast, trackInfoShoutcast);
		appendTrackInfo(message, R.string.track_info_description, trackInfoDescription);
		trackInfoMessage = message.toString().trim();
		if (trackInfoDialog != null)
			trackInfoDialog.setMessage(trackInfoMessage);
	}

	private void appendTrackInfo(StringBuilder message, int formatId, String value)
	{
		if (value != null && value.length() > 0)
			message.append(getString(formatId, value)).append('\n');
	}

	/**
	 * Null when the file names no artist, album or year.
	 */
	private TrackDetails readTrackDetails(AudioItem item) throws IOException
	{
		AssetFileDescriptor descriptor = getAssets().openFd(item.fileName);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length select the asset within the descriptor that openFd returns.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
				descriptor.getLength());
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (artist == null && album == null && year == null)
				return null;
			return new TrackDetails(artist, album, year);
		}
		finally
		{
			// Runs on both return paths and on a throw, so the retriever and the descriptor are
			// always released.
			retriever.release();
			descriptor.close();
		}
	}

	private void showTracks()
	{
		items = Audio353913_PlaylistManager.getCurrentPlaylist().items;
		String[] titles = new String[items.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = items.get(i).title;
		trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
			titles));
	}

	/**
	 * Locks the orientation while the progress dialog shows, so the screen is not recreated under
	 * the reading thread.
	 */
	private void showTrackInfo(final AudioItem item)
	{
		savedOrientation = getRequestedOrientation();
		// Locks to the current orientation: landscape stays landscape, and any other value becomes
		// portrait.
		setRequestedOrientation(getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The progress dialog is shown before the thread starts, so it is up before any result
		// runnable can run.
		showDialog(3);
		new Thread()
		{
			@Override
			public void run()
			{
				Runnable show;
				// URL tracks skip the local metadata read.
				if (AudioItem.TRACK_TYPE_URL.equals(item.trackType))
					show = new Audio353913ShowTrackInfoRunnable(Audio353913.this, item);
				else
				{
					try
					{
						// May be null; the listener then receives null.
						final TrackDetails trackDetails = readTrackDetails(item);
						show = new Runnable()
						{
							@Override
							public void run()
							{
								new Audio353913TrackInfoListener(Audio353913.this, item)
									.onTrackDetailsLoaded(trackDetails);
							}
						};
					}
					catch (IOException | RuntimeException e)
					{
						// Any failure to open or read the asset leads to the "unable to get info"
						// runnable instead of a crash on this thread.
						show = new Audio353913UnableToGetInfoRunnable(Audio353913.this);
					}
				}
				// Every outcome is delivered on the main thread.
				runOnUiThread(show);
			}
		}.start();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio353913_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// ParentHelper tries these class names in order and uses the first one that loads.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// isReachable does not use the style name.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
