/*
 * Runnable that removes dialog 3, restores orientation and refreshes the duration on audio, then
 * fills audio's track-info fields from the item alone, blanking artist, album, year and shoutcast,
 * and shows dialog 2.
 */
package com.ralbevel.wallpaper.reggae;

final class Audio353913ShowTrackInfoRunnable implements Runnable
{
	final Audio353913 audio;
    final AudioItem item;

	Audio353913ShowTrackInfoRunnable(
        Audio353913 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
	
	@Override
	public void run()
	{
        audio.removeDialog(3);
        audio.restoreOrientation();
        audio.updateDuration();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
