package com.ralbevel.wallpaper.reggae;

/**
 * Details read from a track's file. Any of them may be null when the file does not name it.
 */
final class TrackDetails
{
	final String artist;
	final String album;
	final String year;

	TrackDetails(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
