package com.ralbevel.wallpaper.reggae;

/**
 * Status of Audio353913_PlaylistManager. It is stored by name in the manager's shared preferences,
 * so the names must stay as they are.
 */
enum PlaylistState
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
