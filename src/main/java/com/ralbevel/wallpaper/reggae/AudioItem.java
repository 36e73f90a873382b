package com.ralbevel.wallpaper.reggae;

/**
 * One track of a playlist. fileName is a path under assets/Audio353913/ or an http(s) URL; the
 * track type says which of the two it is.
 */
final class AudioItem
{
	/**
	 * Track type of a URL track. Any other type, "asset" in the playlist arrays, names an asset.
	 */
	static final String TRACK_TYPE_URL = "url";

	final String fileName;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String fileName, String title, String description, String trackType)
	{
		this.fileName = fileName;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
