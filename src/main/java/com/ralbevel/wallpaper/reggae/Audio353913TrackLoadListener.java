/*
 * Forwards a loaded track with its item to audio.trackLoaded; on a load error it keeps the
 * returned html in audio.lastBadHtml for types -3 and -1 and ignores other types.
 */
package com.ralbevel.wallpaper.reggae;

final class Audio353913TrackLoadListener implements TrackLoader.TrackLoadListener
{
    final Audio353913 audio;
    final AudioItem item;

	Audio353913TrackLoadListener(
        Audio353913 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
	public void onTrackLoaded(Track track)
	{
		audio.trackLoaded(item, track);
	}

	@Override
	public void onLoadError(String html, int type)
	{
		switch (type)
		{
			case -3:
			case -1:
			{
				audio.lastBadHtml = html;
				break;
			}
		}
	}
}
