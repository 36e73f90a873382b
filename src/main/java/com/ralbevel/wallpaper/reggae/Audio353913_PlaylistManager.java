/*
 * Background IntentService that loads, expands and saves playlists one intent at a time and
 * reports each outcome through local broadcasts. Callers build intents with createLoadIntent or
 * createExpandIntent, and onHandleIntent runs them on the worker thread. A cancel intent is acted
 * on at once in onStartCommand, on the main thread, by setting a volatile flag and cancelling the
 * live PlaylistCache or PlaylistExpander. Progress is kept as a PlaylistState both in a field and
 * in private SharedPreferences, so the static status checks can read it from any ContextWrapper.
 * The current playlist is a static field: expand reads it, and a successful load or expand
 * replaces it.
 */
package com.ralbevel.wallpaper.reggae;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio353913_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by callers through the static accessors; expand reads it as its
	 * source playlist, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist = null;

    private static final String ACTION_PREFIX =
    	"com.ralbevel.wallpaper.reggae.Audio353913.PlaylistManager.";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    /**
     * Broadcast actions are built on the action prefix with an added broadcast segment.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.ralbevel.wallpaper.reggae.PlaylistManager.extra.";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Preference file holding the last status under PREFERENCE_STATUS_NAME; setStatus writes it
     * and getStatus reads it, so code outside the service can query progress.
     */
    private static final String PREFERENCES =
        "com.ralbevel.wallpaper.reggae.Audio353913.PlaylistManager";
    private static final String PREFERENCE_STATUS_NAME = "STATUS";

    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when the preference file or key is absent. The stored string comes from
     * PlaylistState.name() in setStatus, so valueOf maps it back; any other string would make
     * valueOf throw.
     */
    static PlaylistState getStatus(ContextWrapper context)
    {
    	PlaylistState status = PlaylistState.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
            PREFERENCES, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains(PREFERENCE_STATUS_NAME))
    		status = PlaylistState.valueOf(settings.getString(
    		    PREFERENCE_STATUS_NAME, PlaylistState.UNKNOWN.name()));
    	return status;
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistState.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus call; a status
     * written before the service stopped stays in place until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistState status = getStatus(context);
    	return status == PlaylistState.LOADING ||
    	       status == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistState status = getStatus(context);
    	return status == PlaylistState.SAVING ||
    	       status == PlaylistState.EXPANDING;
    }

    /**
     * Set in onCreate; every success and error broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so once set it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    /**
     * Kept in fields so cancellation and onDestroy can reach the work in progress; each load or
     * save replaces playlistCache and each expand replaces playlistExpander.
     */
    private volatile Playlist.PlaylistCache playlistCache;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
     * accepted; a load intent without this extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio353913_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Expands currentPlaylist from the four array resources, and saves it to fileName after
     * expanding when saveAfterExpanding is set.
     */
    static Intent createExpandIntent(Context context, String fileName, int filesResID,
        int titlesResID, int descriptionsResID, int trackTypesResID, boolean saveAfterExpanding)
    {
        Intent intent = new Intent(ACTION_EXPAND, null, context,
            Audio353913_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResID);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResID);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResID);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResID);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }
    
    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio353913_PlaylistManager()
    {
        super("Audio353913_PlaylistManager");
    }

	/**
	 * Every caller sets the status just before calling, so EXTRA_STATUS names the failing state;
	 * file name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null)
	    	intent.putExtra(EXTRA_FILENAME, fileName);
	    if (playlistID != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
	    broadcastManager.sendBroadcast(intent);
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs for each intent before it is queued, so a cancel takes effect while a long load or
        // expand is still running on the worker thread; the cancel intent is still passed to super
        // and queued, and onHandleIntent then does nothing with it.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistCache != null)
                    playlistCache.state =
                        Playlist.PlaylistCache.CacheState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
    	// A pending or running cache is cancelled unless the status is SAVING, so a save in
    	// progress is left to finish writing; the expander is cancelled only if it has not yet
    	// finished.
    	if (status != PlaylistState.SAVING && playlistCache != null &&
    	      (playlistCache.state == Playlist.PlaylistCache.CacheState.PENDING ||
    	          playlistCache.state == Playlist.PlaylistCache.CacheState.RUNNING))
    		playlistCache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
    	if (playlistExpander != null &&
    		  (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
    	          playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
    		playlistExpander.cancel();
    	super.onDestroy();
    }

    /**
     * Builds a Playlist only when the cache load was not cancelled, did not fail and is fresh
     * enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * load, or a FAILED state without an exception, sets no status here and leaves LOADING for
     * onHandleIntent to report.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        playlistCache = new Playlist.PlaylistCache();
        Playlist playlist = null;
        if (playlistCache != null)
        {
        	try
        	{
        		long	now = System.currentTimeMillis();
        		playlistCache.load(this, fileName);
            	if (!playlistCache.isCancelled() &&
            		 playlistCache.state !=
            		    Playlist.PlaylistCache.CacheState.FAILED)
            	{
        	    	long age = now - playlistCache.timestamp;
        	    	// maxAge 0 or less skips the check, and a negative age, a timestamp after now,
        	    	// counts as stale. Example: maxAge of one day and a file saved 25 hours ago
        	    	// give STALE and a null result.
        	    	if (maxAge > 0 && (age < 0 || age > maxAge))
        	    		setStatus(PlaylistState.STALE);
        	    	else
        	    	{
        	        	playlist = new Playlist(playlistCache, this);
            	        setStatus(PlaylistState.FRESH);
            	        // AudioService is given the playlist here, before onHandleIntent checks
            	        // for a cancel and broadcasts.
            	        AudioService.onPlaylistLoaded(playlist);
        	    	}
            	}
        	}
        	catch (FileNotFoundException e)
        	{
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gives NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistState.NOT_FOUND);
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        		setStatus(PlaylistState.ERROR_LOADING);
        	}
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Expand builds a new playlist from currentPlaylist's id, title and metadata plus
            // tracks from four string-array resources, then publishes it.
            if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistState.EXPANDING);
            	int filesResID = 0;
            	int titlesResID = 0;
            	int descriptionsResID = 0;
            	int trackTypesResID = 0;
            	boolean saveAfterExpanding = false;
            	// Snapshot of the static field, so the rest of the expand works on one playlist
            	// even if currentPlaylist changes meanwhile.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null)
            	{
            		String playlistID = playlist.id;
	            	filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	descriptionsResID =
	            		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	trackTypesResID =
	            		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty file name turns saving off, but a null one does not, and
	            	// savePlaylist then reports ERROR_SAVING.
	            	saveAfterExpanding = !"".equals(fileName) &&
	                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	Playlist newPlaylist = null;
	            	// Checked before any resources are read; because cancelled is never cleared,
	            	// every later expand handled by this instance also ends here.
	            	if (cancelled)
	            	{
		            	setStatus(PlaylistState.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
		            	return;
	            	}
	            	else if (playlist != null)
                    {
	            		Resources resources = getResources();
	            		if (resources != null)
	            		{
	        	            playlistExpander =
	        	                new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            		if (playlistExpander != null)
		            		{
		            			String[] fileNames =
		           			        resources.getStringArray(filesResID);
		            			String[] titles =
			            			resources.getStringArray(titlesResID);
		            			String[] descriptions =
		            				resources.getStringArray(descriptionsResID);
		            			String[] trackTypes =
		            				resources.getStringArray(trackTypesResID);
		            			// Id and title go to the constructor and the remaining metadata is
		            			// copied over, so the built playlist carries the source playlist's
		            			// identity.
		            			playlistExpander.description = playlist.description;
		            			playlistExpander.channelURL = playlist.channelURL;
		            			playlistExpander.artPathName = playlist.artPathName;
		            			playlistExpander.iconPathName = playlist.iconPathName;
		            			newPlaylist = playlistExpander.addTracks(fileNames, titles,
		       	            		descriptions, trackTypes).build();
		            		}
	            		}
	            	}
        	        // Catches a cancel that reached the expander while addTracks or build ran.
        	        if (playlistExpander != null && playlistExpander.isCancelled())
	                {
	            		setStatus(PlaylistState.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistID);
	            		return;
	                }
	            	if (newPlaylist != null)
	            	{
	            		setStatus(PlaylistState.EXPANDED);
	            		// AudioService receives the expanded playlist, with the added tracks.
	            		AudioService.onPlaylistExpanded(newPlaylist);
		            	if (newPlaylist != null)
		    	        {
		    	    		Intent expandedIntent = new Intent();
		    	    	    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    	    	    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    	    // currentPlaylist is replaced before the broadcast, so receivers
		    	    	    // calling getCurrentPlaylist see the expanded playlist.
		    	    	    currentPlaylist = newPlaylist;
		    	    	    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
		    	    	    	newPlaylist.id);
		    	    	    broadcastManager.sendBroadcast(expandedIntent);
		    	        }
		            	// Saving runs in this same worker-thread call, so the status moves on from
		            	// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
		            	if (saveAfterExpanding)
		            		savePlaylist(newPlaylist, fileName);
	            	}
	            	else
	            	{
		            	// Reached when resources were unavailable or the expander produced no
		            	// playlist.
		            	setStatus(PlaylistState.ERROR_EXPANDING);
		            	broadcastError(null, playlistID);
	            	}
            	}
            	else
            	{
	            	// With no current playlist there is nothing to expand, so neither a file name
	            	// nor a playlist id is reported.
	            	setStatus(PlaylistState.ERROR_EXPANDING);
	            	broadcastError(null, null);
            	}
            }
            else if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistState.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                // A null or empty file name is reported as ERROR_LOADING without touching the
                // cache.
                if (fileName != null && !"".equals(fileName))
                {
                	Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Any of the three cancel signals wins over the load result even if a playlist
                    // was built; AudioService has then already received it from loadPlaylist, but
                    // currentPlaylist is left unchanged.
                    if (cancelled ||
                        playlistCache != null &&
                            playlistCache.isCancelled() ||
                        playlistExpander != null &&
                            playlistExpander.isCancelled())
                    {
                    	setStatus(PlaylistState.CANCELLED_LOADING);
                    	broadcastError(fileName, null);
                    }
                    else
                    {
    	    	        if (playlist != null)
    	    	        {
    	    	    		Intent loadingIntent = new Intent();
    	    	    	    loadingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	    	    	    loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    	    	    // As with expand, the static playlist is set before broadcasting.
    	    	    	    currentPlaylist = playlist;
    	    	    	    loadingIntent.putExtra(EXTRA_FILENAME, fileName);
    	    	    	    loadingIntent.putExtra(EXTRA_PLAYLIST_ID, 
    	    	    	    	playlist.id);
    	    	    	    broadcastManager.sendBroadcast(loadingIntent);
    	    	        }
    	    	        else
    	    	        {
    	    	    		Intent loadingIntent = new Intent();
    	    	    	    loadingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	    	    	    loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    	    	    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
    	    	    	    // apart; after a failed cache load without an exception it is still
    	    	    	    // LOADING.
    	    	    	    loadingIntent.putExtra(EXTRA_STATUS, status.name());
    	    	    	    loadingIntent.putExtra(EXTRA_FILENAME, fileName);
    	    	    	    broadcastManager.sendBroadcast(loadingIntent);
    	    	        }
                    }
                }
                else
                {
                	setStatus(PlaylistState.ERROR_LOADING);
                	broadcastError(fileName, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist sets SAVING again; a null currentPlaylist or file name ends in
            	// ERROR_SAVING.
            	setStatus(PlaylistState.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistCache to a private app file, replacing any file of
     * that name, then broadcasts SAVED or an error; it runs on the worker thread, both for
     * ACTION_SAVE and after an expand.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
    	if (playlist == null || fileName == null || "".equals(fileName))
    	{
        	setStatus(PlaylistState.ERROR_SAVING);
        	broadcastError(fileName, null);
			return;
    	}
    	setStatus(PlaylistState.SAVING);
    	// Stored in playlistCache so onStartCommand and onDestroy can see its state during the
    	// write.
    	playlistCache = new Playlist.PlaylistCache(playlist);
		if (playlistCache == null)
		{
			return;
		}
        try
        {
    		// RUNNING, then DONE or FAILED, track the write in the cache state; onDestroy leaves
    		// it alone because the status is SAVING.
    		playlistCache.state =
    		    Playlist.PlaylistCache.CacheState.RUNNING;
            DataOutputStream stream = null;
            try
            {
                stream = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(fileName, Context.MODE_PRIVATE)));
                playlistCache.write(stream);
        		playlistCache.state =
        		    Playlist.PlaylistCache.CacheState.DONE;
            }
            catch (IOException e)
            {
        		playlistCache.state =
        		    Playlist.PlaylistCache.CacheState.FAILED;
                // Rethrown so the finally block still closes the stream and the outer catch
                // reports the failure.
                throw e;
            }
            finally
            {
                // Flush and close run on failure too, and close runs when flush fails, releasing
                // the file. A flush or close error reaches the outer catch and is reported as a
                // save failure.
                if (stream != null)
                {
                    try
                    {
                        stream.flush();
                    }
                    finally
                    {
                        stream.close();
                    }
                }
            }
            // Reached only when write, flush and close all succeeded.
            setStatus(PlaylistState.SAVED);
    		Intent savedIntent = new Intent();
    	    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    savedIntent.putExtra(EXTRA_FILENAME, fileName);
    	    broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field that broadcasts report and persists the name for the static getStatus
     * checks; commit writes before returning, and every caller runs on the worker thread.
     */
    private void setStatus(PlaylistState status)
    {
    	this.status = status;
    	SharedPreferences settings = getSharedPreferences(PREFERENCES,
    		Context.MODE_PRIVATE);
    	if (settings != null)
    	{
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null)
    		{
    			editor.putString(PREFERENCE_STATUS_NAME, status.name());
    			editor.commit();
    		}
    	}
    }

}
