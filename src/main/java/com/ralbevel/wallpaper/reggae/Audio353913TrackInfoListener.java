/*
 * Callback run when track details arrive: it removes dialog 3 and restores orientation on audio,
 * sets the track-info title and description from the item and artist, album and year from the
 * details, then shows dialog 2.
 */
package com.ralbevel.wallpaper.reggae;

final class Audio353913TrackInfoListener implements TrackInfoListener
{
	final Audio353913 audio;
    final AudioItem item;

	Audio353913TrackInfoListener(
        Audio353913 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
	
	@Override
	public void onTrackDetailsLoaded(TrackDetails trackDetails)
	{
        audio.removeDialog(3);
        audio.restoreOrientation();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackDetails != null)
		{
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateDuration();
        audio.showDialog(2);
	}
}
