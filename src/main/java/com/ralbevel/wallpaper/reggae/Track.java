package com.ralbevel.wallpaper.reggae;

import java.io.File;

/**
 * A loaded track, ready to play: an asset track as it is, a URL track from the file that
 * TrackLoader downloaded it to.
 */
final class Track
{
	final AudioItem item;
	/**
	 * The downloaded copy of a URL track; null for an asset track.
	 */
	final File file;

	Track(AudioItem item, File file)
	{
		this.item = item;
		this.file = file;
	}
}
