package com.ralbevel.wallpaper.reggae;

/**
 * Receives a track's details on the main thread; null details when its file has none.
 */
interface TrackInfoListener
{
	void onTrackDetailsLoaded(TrackDetails trackDetails);
}
