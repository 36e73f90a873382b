package com.ralbevel.wallpaper.reggae;

import android.widget.Toast;

/**
 * Removes dialog 3, undoes the orientation lock and shows a long toast, using audio as the Context.
 */
final class Audio353913UnableToGetInfoRunnable implements Runnable
{
	final Audio353913 audio;

	Audio353913UnableToGetInfoRunnable(Audio353913 audio)
    {
    	this.audio = audio;
    }

	@Override
	public void run()
	{
        audio.removeDialog(3);
        audio.restoreOrientation();
        Toast.makeText(audio, R.string.unable_to_get_track_info,
        	Toast.LENGTH_LONG).show();
	}
}
