/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The intent's action picks the job, and
 * createLoadIntent builds the load request. The loaded or expanded playlist sits in one static
 * field that getPlaylist and setPlaylist also reach, so an expand or save works on whatever was
 * stored last. Every status change is written to private shared preferences, so the static queries
 * can read progress from any context. Cancel intents are acted on in onStartCommand as they
 * arrive, by flagging the running loader or builder.
 */
package com.mivorio.dev665279.app933710;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio254555_PlaylistManager extends IntentService {
    /**
     * Request actions read by onHandleIntent; in this class only ACTION_LOAD has an intent
     * builder.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.action.SAVE";
    /**
     * Result actions, sent through LocalBroadcastManager, so they reach only receivers registered
     * in this process.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.ERROR";

    private static final String PACKAGE_NAME = "com.mivorio.dev665279.app933710";
    /**
     * Extra keys use a different prefix from the actions: it has no Radio254555 segment.
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    /**
     * The file holds one key, PREF_STATUS, whose value is the name of the last LoadStatus set.
     */
    private static final String PREFS_NAME = "com.mivorio.dev665279.app933710.Radio254555.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; IntentService stops itself once its queue is
     * empty.
     */
    static private Playlist playlist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Once set by a cancel it is never cleared in this instance, so later queued jobs in the same
     * instance also see it.
     */
    volatile private boolean cancelled;
    /**
     * In-memory copy of the last status, used for the status extra in broadcasts and by onDestroy.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio254555_PlaylistManager() {
        super("Radio254555_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist; a load intent without this
     * extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio254555_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or error and the
     * file is fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with the status still LOADING when the loader was cancelled or reported an
     * error.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of this request.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: a file last modified 2 hours before start, with maxAge one day
                    // (86,400,000 ms), gives delta 7,200,000 and is read. A negative delta,
                    // meaning a modification time after start, counts as stale unless maxAge is 0
                    // or less.
                    final long delta = start - loader.lastModified;
                    if (maxAge <= 0 || (delta >= 0 && delta <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(LoadStatus.FRESH);
                        // Called on the worker thread, before onHandleIntent stores the playlist
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(LoadStatus.STALE);

                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of it.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static LoadStatus getStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Matches the leading part of every ACTION_ constant above, for example up to "action.LOAD",
     * so any action of this service can be tested with startsWith.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".Radio254555.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later ACTION_SAVE and ACTION_EXPAND jobs work on.
     */
    static void setPlaylist(Playlist playlist) {
        Radio254555_PlaylistManager.playlist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends as ERROR_SAVING with an
     * error broadcast carrying the filename. Success ends as SAVED with a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well because on the expand-then-save path the status is EXPANDED when
            // this is called.
            setStatus(LoadStatus.SAVING);

            // Storing the loader in the field lets a cancel in onStartCommand reach it; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preference in step, so getStatus in another context agrees with the
     * status sent in broadcasts.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored value is in place before
     * the caller's next broadcast.
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * The status extra is the status at call time, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * Each of these static checks reads the persisted status, not the in-memory field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because it runs before any onHandleIntent call, and every broadcast needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is torn down, a load still running is marked cancelled, but not while
        // the status is SAVING; a running or started builder is cancelled too.
        if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isStarted()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the maximum age is one day (DateUtils.DAY_IN_MILLIS).
            final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist loaded_playlist = null;

            if (filename != null && !"".equals(filename)) {
                loaded_playlist = loadPlaylist(filename, max_age);
                // Cancellation is checked before the result, so a playlist read before the cancel
                // arrived is dropped and not stored.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded_playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast goes out, so receivers that call getPlaylist see
                    // the new playlist.
                    playlist = loaded_playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded_playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // Reached for a stale, missing or unreadable file or a loader error; the
                    // status extra names which case, for example STALE.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            // Builds a new playlist from the current one plus tracks from four string-array
            // resources; any id extra that is missing defaults to 0.
            setStatus(LoadStatus.EXPANDING);
            Playlist playlist = Radio254555_PlaylistManager.playlist;
            boolean saveAfterExpanding = false;
            Playlist expanded_playlist = null;
            if (playlist != null) {
                // Kept for the error broadcasts below.
                String playlist_id = playlist.id;
                int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (!cancelled) {
                    Resources resources = getResources();
                    if (playlist != null && resources != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(files_id);
                            final String[] titles = resources.getStringArray(titles_id);
                            final String[] descriptions = resources.getStringArray(descriptions_id);
                            final String[] track_types = resources.getStringArray(track_types_id);
                            Playlist.PlaylistBuilder builder = expander;
                            // The builder gets the id and title in its constructor; these lines
                            // copy the rest of the original's settings.
                            builder.url = playlist.url;
                            builder.sortOrder = playlist.sortOrder;
                            builder.folder = playlist.folder;
                            builder.sortKey = playlist.sortKey;
                            expanded_playlist = builder.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                } else {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                // Cancellation during the build is seen through the builder itself.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (expanded_playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded_playlist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only after AudioService has been told and before the broadcast.
                    Radio254555_PlaylistManager.playlist = expanded_playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // The save runs only after the expanded broadcast has been sent.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded_playlist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else {
                // Nothing has been loaded or set, so there is nothing to expand.
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            // Saves the shared static playlist, which may be one loaded, expanded or passed to
            // setPlaylist.
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches a job that is already
     * running. stopSelf ends the service, so intents queued behind the current job are not
     * handled. The cancel intent is still passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
