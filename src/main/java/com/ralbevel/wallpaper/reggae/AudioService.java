package com.ralbevel.wallpaper.reggae;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the track that the audio screen hands it, in the foreground with a notification that names
 * the playlist and the track. The screen binds it, and it starts itself while a track plays;
 * Audio353913_PlaylistManager tells it which playlist was loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener
{
	private static final String CHANNEL_ID = "Audio353913";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Set from the playlist manager's worker thread.
	 */
	private static volatile Playlist playlist = null;

	static void onPlaylistLoaded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	final class AudioBinder extends Binder
	{
		AudioService getService()
		{
			return AudioService.this;
		}
	}

	private final IBinder binder = new AudioBinder();
	private MediaPlayer player;
	private boolean prepared;

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		if (player != null)
			player.release();
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		stopForeground(true);
		stopSelf();
	}

	/**
	 * The length of the track that plays, in milliseconds; 0 when none is ready.
	 */
	int getDuration()
	{
		return prepared ? player.getDuration() : 0;
	}

	/**
	 * Plays track from its start in place of the one before. A track that cannot be opened is
	 * logged and leaves the player stopped.
	 */
	void play(Track track)
	{
		if (player == null)
		{
			player = new MediaPlayer();
			player.setOnCompletionListener(this);
		}
		player.reset();
		prepared = false;
		try
		{
			if (track.file != null)
				player.setDataSource(track.file.getPath());
			else
			{
				AssetFileDescriptor descriptor = getAssets().openFd(track.item.fileName);
				player.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			}
			player.prepare();
			prepared = true;
			player.start();
			// Started as well as bound, so that the track plays on when the screen unbinds.
			startService(new Intent(this, AudioService.class));
			startForeground(NOTIFICATION_ID, createNotification(track));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private Notification createNotification(Track track)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name),
					NotificationManager.IMPORTANCE_LOW));
		Playlist current = playlist;
		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(current != null ? current.title : null)
			.setContentText(track.item.title)
			.build();
	}
}
