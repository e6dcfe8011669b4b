/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a playlist
 * file, EXPAND rebuilds the current playlist with tracks from four string-array resources, and
 * SAVE writes the current playlist to a file. Each step sets a status that is kept in a volatile
 * field and mirrored to a private preferences file, so other components can query it through
 * readStatus and its helpers. Results go out as local broadcasts. Successful loads and expansions
 * are stored in a static field, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist call
 * must come first. CANCEL bypasses the queue in onStartCommand, setting a flag and cancelling the
 * active loader and builder.
 */
package com.mivorio.dev665279.app933710;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio254559_PlaylistManager extends IntentService
{
    /**
     * Exposed only through getActionPrefix; the action strings compared in onHandleIntent all
     * begin with it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app933710.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app933710.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev665279.app933710.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app933710.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the private preferences file where the status is stored under KEY_STATUS;
     * writeStatusPref writes it and readStatus reads it.
     */
    private static final String PREF_FILE = "com.mivorio.dev665279.app933710.Radio254559.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * One day. It applies only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast helper
     * can rely on it being set.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The builder, loader and flag are volatile because the main thread reads and changes them in
     * onStartCommand and onDestroy while the worker thread uses them.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only ever set to true, by a CANCEL intent. After that, any LOAD or EXPAND handled by this
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Last status set through setStatus. The error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance. The loaded and expanded broadcasts write
     * it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio254559_PlaylistManager()
    {
        // Name given to the superclass for its worker thread.
        super("Radio254559_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is left alone so a save still running is not
        // marked cancelled when the service is destroyed.
        if (status != LoadStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isLoading() || loader.isSaving())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The builder is cancelled if it is started or running, whatever the status.
        if (expander != null && (expander.isRunning() || expander.isStarted()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        // Null intents are ignored.
        if (workIntent == null)
        {
            return;
        }
        String workAction = workIntent.getAction();
        if (ACTION_LOAD.equals(workAction))
        {
            // LOADING is set before the filename is checked, so a missing name moves the status
            // straight from LOADING to ERROR_LOADING.
            setStatus(LoadStatus.LOADING);
            String workFile = workIntent.getStringExtra(EXTRA_FILENAME);
            // With the default of one day (86,400,000 ms), a file last modified 25 hours ago is
            // reported as STALE. A value of 0 turns the age check off.
            long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (workFile == null || "".equals(workFile))
            {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(workFile, null);
                return;
            }
            Playlist source = loadPlaylist(workFile, maxAgeMillisecs);
            // Cancellation is checked after the load returns, so a cancelled request reports
            // CANCELLED_LOADING even if a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(workFile, null);
            } else {
                // A null result is broadcast with whatever status loadPlaylist left, for example
                // STALE or NOT_FOUND.
                if (source != null)
                {
                    broadcastPlaylistLoaded(source, workFile);
                } else {
                    broadcastPlaylistNotLoaded(workFile);
                }
            }
        } else if ("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.action.EXPAND".equals(workAction))
        {
            setStatus(LoadStatus.EXPANDING);
            // Expansion starts from the static current playlist and fails with ERROR_EXPANDING if
            // nothing has been loaded or set.
            Playlist source = currentPlaylist;
            if (source == null)
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is taken up front so that the later error broadcasts can name the source
            // playlist.
            String sourceId = source.id;
            Playlist destination = null;
            int filesResId = workIntent.getIntExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = workIntent.getIntExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
            boolean save = false;
            // A null filename passes this check and can turn saving on; savePlaylist then rejects
            // the null name with ERROR_SAVING.
            if (!"".equals(fileName))
            {
                save = workIntent.getBooleanExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            // A cancel that arrived before this request started stops it before any resources are
            // read.
            if (cancelled)
            {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
            } else if (source != null)
            {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistBuilder(source.id, source.title);
                    if (expander != null) {
                        // The four arrays are passed to addTracks in the same order: files,
                        // titles, descriptions, track types.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Playlist-level metadata is copied from the source so the expanded
                        // playlist keeps it; only the tracks come from the resource arrays.
                        expander.description = source.description;
                        expander.imageUrl = source.imageUrl;
                        expander.author = source.author;
                        expander.link = source.link;
                        destination = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancelled builder takes precedence over a built result, so a finished but
            // cancelled build is reported as CANCELLED_EXPANDING.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceId);
            } else if (destination != null) {
                setStatus(LoadStatus.EXPANDED);
                // AudioService is told first. broadcastPlaylistExpanded then makes the destination
                // the current playlist before receivers hear about it.
                AudioService.onPlaylistExpanded(destination);
                broadcastPlaylistExpanded(destination);
                if (save) {
                    // Saving happens on the same worker thread after the broadcast, and its SAVING
                    // status replaces EXPANDED.
                    savePlaylist(destination, fileName);
                }
            } else if (!cancelled) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, sourceId);
            }

        } else if ("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.action.SAVE".equals(workAction))
        {
            setStatus(LoadStatus.SAVING);
            // The target file comes from the intent. savePlaylist sets SAVING again and rejects a
            // null playlist or an empty filename.
            savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
        } else if ("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.action.CANCEL".equals(workAction))
        {
            // Cancellation is handled in onStartCommand
        }

    }

    @Override
    public int onStartCommand(Intent workIntent, int flags, int  startId)
    {
        // Cancel requests are handled immediately instead of waiting in the work queue
        if (workIntent != null && "com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.action.CANCEL".equals(workIntent.getAction()))
        {
            // The flag is set before stopping anything, so the worker thread sees the cancellation
            // once loadPlaylist or the build returns.
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stops the service. The intent is still handed to the superclass below, so it also
            // enters the work queue, where onHandleIntent does nothing with it.
            stopSelf();
        }

        return super.onStartCommand(workIntent, flags, startId);
    }

    /**
     * The result is null when the load is cancelled, fails, finds the file stale, or throws. On
     * success, the status becomes FRESH and AudioService is told about the playlist. The current
     * playlist is set later, in broadcastPlaylistLoaded.
     */
    private Playlist loadPlaylist(String workFile, long maxAgeMillisecs)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return null;
        }
        try
        {
            // The time is taken before loading, so age is measured from the start of the request.
            long now = System.currentTimeMillis();
            loader.load(this, workFile);
            // A cancelled or failed load returns without changing the status, which stays LOADING.
            if (loader.isCancelled() || loader.hasError())
            {
                return null;
            }
            // Example: with a maximum age of 3,600,000 ms and a file modified 2 hours earlier, age
            // is 7,200,000, which is over the limit, so the result is STALE. A negative age means
            // the modified time is later than now, and that is also treated as stale.
            long age = now - loader.lastModified;
            if (maxAgeMillisecs > 0
                    && (age < 0 || age > maxAgeMillisecs))
            {
                setStatus(LoadStatus.STALE);
                return null;
            }
            Playlist playlist = loader.read(this);
            setStatus(LoadStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fnfe)
        {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * The loader field is replaced with one that wraps the playlist, so onDestroy and CANCEL act
     * on this save instead of an earlier load.
     */
    private void savePlaylist(Playlist playlist, String workFile)
    {
        if (playlist == null || workFile == null || "".equals(workFile))
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(workFile, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, workFile);
            // SAVED and the broadcast happen only if save completes without an IOException.
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(workFile);
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(workFile, null);
        }
    }

    /**
     * The field is updated first, then the preference, so the broadcast helpers and readStatus see
     * the same value.
     */
    private void setStatus(LoadStatus status)
    {
        this.status = status;
        writeStatusPref(KEY_STATUS, status);
    }

    private void writeStatusPref(String key, LoadStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            // The status is stored by enum name, which readStatus turns back into a value with
            // valueOf.
            editor.putString(key, status.name());
            // commit writes synchronously on the worker thread, so the status is saved before the
            // next step runs.
            editor.commit();
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending, so a receiver that calls getCurrentPlaylist
        // gets the new one.
        setCurrentPlaylist(playlist);
        broadcast.putExtra(EXTRA_FILENAME, path);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Same order as for a load: the current playlist is updated before receivers are notified.
        setCurrentPlaylist(playlist);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String workFile)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, workFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String savedAs)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, savedAs);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String workFile, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and id extras are added only when they are non-null, so receivers must allow
        // for either being missing.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (workFile != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, workFile);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Intent createLoadIntent(Context context, String filePath)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio254559_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        // A maximum age of 0 turns the staleness check off, so any existing file loads no matter
        // how old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static LoadStatus readStatus(ContextWrapper ctx)
    {
        LoadStatus result = LoadStatus.UNKNOWN;
        // The status is read from preferences rather than from the field, so this works without a
        // service instance.
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
        {
            // Gives UNKNOWN when the key is missing. valueOf throws IllegalArgumentException if
            // the stored string is not a LoadStatus name.
            result = LoadStatus.valueOf(prefs.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        LoadStatus status = readStatus(ctx);
        // True while a save or an expansion is the last status recorded.
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        LoadStatus status = readStatus(ctx);
        // True while a load or an expansion is the last status recorded.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        LoadStatus status = readStatus(ctx);
        return status == LoadStatus.EXPANDING;
    }

}
