/*
 * Runs a radio-station list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, download and share commands to a bound AudioService, mostly as
 * start intents. Loading and expanding the playlist happen in Radio254555_PlaylistManager, which
 * holds the playlist in a static slot, and the outcomes come back as local broadcasts handled by
 * PlaylistManagerReceiver. Playback state, position and now-playing text come back the same way
 * through AudioServiceReceiver. The shared fields playlist and audioService are reconciled
 * whenever either changes, so the list, the service and the stored preferences describe the same
 * playlist. onStart binds the service and registers the receivers and onStop undoes both; dialog 3
 * fetches details for a chosen track and then hands over to dialog 2, which shows them.
 */
package com.mivorio.dev665279.app933710;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio254555 extends MivorioActivity
implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean initialLaunch = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" target.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether a stop or late text
     * update should blank the title.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; every use is guarded
     * against null because broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a background cache pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once per creation of dialog 2 and reused by onPrepareDialog to fill the sections
     * and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; saved while the dialog shows, restored after a
     * posted layout pass, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo or restored from the saved bundle;
     * onPrepareDialog hides each section whose string is null or empty, and setTrackInfo itself
     * leaves artist, album and year empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; saved as "GettingTrackInfo" so a recreated activity
     * reopens the fetch, and cleared when info is shown, the fetch fails or the activity is
     * destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    AudioInfoTask infoTask;
    /**
     * Written from the StreamInfoTask error callback and read by isNewHtml; a live stream whose
     * address matches the last failure is not queried again and gets empty info instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays contain remote tracks; it selects loading over local
     * building in onCreate, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification; the first list refresh
     * or service connection that sees it starts track 0 and then clears it.
     */
    private boolean initialLoad;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null before the menu exists or when the menu has no refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a requested refresh animation while refreshItem is still null, so
     * onCreateOptionsMenu can start it once the item exists; it survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only when the playlist can
     * be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; both of the dialog's exits clear it, and it is
     * saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen displays; it may be the same instance the service holds when
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private CacheStateObserver cacheStateObserver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate resolves it; the share actions use it to look up a fallback title.
     */
    int activityId = -1;
    /**
     * The pending pair carries a sound request across the write-settings screen and the permission
     * dialog; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    /**
     * One toast is reused so each new message replaces the text shown instead of queuing another
     * toast.
     */
    private Toast toast = null;
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * audioBound follows the connection callbacks, while bindRequested stops onStart and playTrack
     * from binding again while a bind is in flight; onStop unbinds when either is set.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink will apply; the blinker runnable flips it on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on the activity's main thread;
     * used to switch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * creation; the first list refresh or service connection with the service present plays it and
     * resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Reconciles the activity and the service on connect: the service object is taken from the
     * binder, the UI is synced, and the two playlists are merged before any pending auto-play or
     * initial play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; a null result is tolerated
            // because the following steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            syncWithService();
            // Restarts the blinking elapsed time when connecting to a service that is paused on
            // this same playlist.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds this playlist with tracks in it, its instance is
            // adopted so both sides share one cursor; if it holds nothing or an empty list, ours
            // is handed over; a different non-empty list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service's playlist is null or empty, so the service gets
                    // this screen's playlist before anything is played.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // A pending auto-play index wins over the initial play of track 0; returning early
                // skips that branch while still clearing initialLoad.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    initialLoad = false;
                    return;
                }
                // Fresh launch with no explicit index: start from the first track once the service
                // is known.
                if (initialLoad) {
                    playTrack(0);
                    initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Radio254555_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStateObserver = null;
        }
    };

    // Toggles the elapsed time on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run inverts the view's visibility, so a blinker firing at a steady rate makes
            // the time flash; with blinkVisible false the view is hidden and the next run shows
            // it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes position once a second; it reposts itself only while the service reports playing,
     * so a pause or stop ends the loop without explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposting on the seek bar ties the next tick to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Reached when no seek bar is cached; only the time text is updated and the next
                // tick is posted on the time view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither the success nor the error broadcast needs any handling here.
            if ("com.mivorio.dev665279.app933710.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app933710.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only for the playlist this screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so another screen's playback does not
            // move these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665279.app933710.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.STATE");
                // Enum.valueOf throws for a missing or unknown name, so the STATE extra has to
                // carry a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the pause button shows at once and the elapsed time resets
                    // to "0:00" before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // After a stop the title is blanked, unless it already shows the no_track
                    // message, which stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track text survives a stop so the user still sees why nothing
                        // plays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-syncs with the service, which also restarts the once-a-second
                    // progress loop.
                    case Playing:
                        syncWithService();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the flashing elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so per-row playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev665279.app933710.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, which shows "0:00".
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app933710.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app933710.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev665279.app933710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message; non-empty text is blanked while the
                // service is stopped and the title is not showing no_track, so a late update
                // cannot bring back a title after a stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev665279.app933710.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev665279.app933710.broadcast.ERROR".equals(action)) {
                // An error broadcast without a message leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: loaded or expanded playlists replace the local one,
     * a failed load falls back to expanding, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // handToService decides whether the freshly loaded playlist is also pushed into the
            // service after reconciliation.
            boolean handToService = true;
            if ("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handToService stays true when the service has no playlist yet, so the loaded one is
                // given to it. It turns false when no service is bound or the service holds
                // another playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }

                // Loaded playlists always get repeat OFF and the playback order stored in the
                // settings, whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                // The manager hands the playlist over through its static slot, not through the
                // broadcast extras.
                Playlist loadedPlaylist = Radio254555_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The adjusted playlist, with its repeat and order, is written back through
                    // the manager.
                    savePlaylist();

                    // handToService is false whenever audioService is null, so this branch never
                    // runs without a service.
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Syncing after the hand-over lets the title, time and buttons pick up a track
                    // that was already playing.
                    syncWithService();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a stored playlist the manager is asked to build one from the resource
                // arrays; that result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as for PLAYLIST_LOADED; unlike that branch this one does not
                // save, because expandPlaylist already asks the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio254555_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; the STATUS extra has to name a LoadStatus
                // constant, since valueOf throws otherwise.
                String statusName = intent.getStringExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    LoadStatus status = LoadStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache state of each track in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read from the background thread without a null check, so it has to be assigned before
         * execute is called.
         */
        Radio254555 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // True when any cache entry was changed, which makes onPostExecute redraw the list.
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Any network is needed for a cached flag to stay valid, while queued downloads
                // start only on Wi-Fi.
                boolean networkConnected = ConnectivityChecker.isConnected();
                boolean downloadAllowed = ConnectivityChecker.isWifiConnected();

                if (activity.audioService != null) {
                    // current is acted on only together with playingPlaylist, at the STOPPED check
                    // and the state update below, so a track of another playlist is never marked
                    // as playing here.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = activity.playlist.size();

                    // Checks isCancelled on every pass so onStop's cancel ends the loop between
                    // items.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;
                        boolean current = item.isSameTrack(currentItem);

                        // Items without a cache entry are skipped here and only touched by the
                        // player-state update below.
                        if (activity.audioCacheService.contains(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);

                            // A cached flag survives only while the network is connected and the file
                            // still exists.
                            if (cacheItem.loaded) {
                                if (!(networkConnected && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setLoaded(path, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkConnected && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setLoaded(path, true);
                                } else {
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED item is only requested for download on Wi-Fi, and only when
                            // it is downloadable and not a live stream.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !current)) {
                                // A row left as PLAYING or STREAMING that is no longer the
                                // service's current track on this playlist is reset, for example
                                // the previous track after a skip.
                                activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current track's cache state follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped player leaves it
                        // unchanged.
                        if (playingPlaylist && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the loaded and downloaded flags are reconciled and no
                    // playback state is written.
                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;

                        if (activity.audioCacheService.contains(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            // A loaded entry whose file is still present while online is left
                            // alone and does not count as a change.
                            if (cacheItem.loaded) {
                                if (networkConnected && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setLoaded(path, false);
                            } else {
                                // Entries that are neither loaded nor DOWNLOADED are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (networkConnected && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setLoaded(path, true);
                                } else {
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // doInBackground always returns a boxed boolean, so the cast holds; the list is
            // redrawn only for an uncancelled pass that changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text as "title (artist, album, year)" with missing parts dropped, adds the uri
     * for remote items, falls back to the bare uri when there is no title, and wraps the result in
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only if at least one detail exists, and each branch
                // below appends at least one, so "()" never appears.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // No artist and no album means year alone is present, for example "Jazz
                        // (1999)"; with album and year it is "Jazz (Live, 1999)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get a space and their uri after the title, or only the uri when the
                // title is empty.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An item with neither title nor uri still yields the listening_to string, formatted with
        // an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone (request 1), notification sound (2) or alarm (3) once storage write
     * permission is granted. The pending fields keep the request across the permission dialog.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // Stored before any dialog so the rationale dialog and onRequestPermissionsResult can find
        // the request later.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        // While the storage permission is missing, the pending fields stay set and the actual work
        // happens in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the user confirms first; OK requests the permission and
                // Cancel or back clears the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is passed as the permission request
                                        // code so onRequestPermissionsResult can map it back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(
                                                Radio254555.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                Radio254555.this.pendingRequestCode);
                                        break;

                                    default:
                                        Radio254555.this.pendingRequestCode = -1;
                                        Radio254555.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio254555.this.pendingRequestCode = -1;
                                Radio254555.this.pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // No rationale is needed, so the permission is requested straight away with the sound
            // request code.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
        switch (requestCode) {
            case 1:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared only once the request has been acted on; an unknown code is also just cleared.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void loadPlaylist(long maxAgeMilliSeconds) {
        // Asks the manager to load the stored playlist file when it is younger than the given age;
        // PlaylistManagerReceiver reacts to the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
        // broadcasts.
        Intent intent = new Intent("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.action.LOAD", null,
                this, Radio254555_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.FILENAME", "Radio254555_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The fetch is over, so both fields are cleared right away; a save before the posted step
        // runs will not persist it.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Swapping dialogs through the handler queues the change on the main thread after the
            // current callback returns.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so its next showing
                    // goes through onCreateDialog again.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies the order to the local and the service playlist and stores it as "PLAYLIST_MODE",
     * where getPlaylistMode and every later playlist build read it.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
        }
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the local playlist directly, and the choice
     * is stored as "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Compares against StreamInfo.empty() by reference, so only an object returned from that
        // call counts as no data.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title, it follows the station title after a blank line; otherwise the
            // item title is used alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + separator + separator + info.getSongTitle() : item.title;
            // Builds five lines: online or offline status, current and unique listeners, peak,
            // maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            // Without stream data the shoutcast text is empty, which makes onPrepareDialog hide
            // that section.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which callers tell apart by the which argument;
        // dismissing with back goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service plays this playlist, so exactly
        // one of play and pause is visible.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        // The button lookups are cached, so after an early return here the next call reuses the
        // found views.
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty and the
     * file exists in its cache directory.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * False for a null address and for the address that failed last; any other address is queried.
     */
    private boolean isNewHtml(String address) {
        return address != null && !address.equals(lastBadHtml);
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen;
     * onActivityResult with code 50 resumes the request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package.
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app933710"));
                                Radio254555.this.startActivityForResult(intent, 50);
                                break;

                            default:
                                Radio254555.this.pendingRequestCode = -1;
                                Radio254555.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio254555.this.pendingRequestCode = -1;
                        Radio254555.this.pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the current track: when the service holds a
     * matching playlist its current position is carried over, and when it holds an unrelated one
     * nothing is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before contentEquals so the Playlist class is ready for comparison.
                Playlist.ensureLoaded();
                // Compares with the playlist field; from PlaylistManagerReceiver that field
                // already refers to newPlaylist, so this asks whether the service's content
                // differs from the new list.
                if (!servicePlaylist.contentEquals(playlist)) {
                    // Differing content from another playlist means the service is busy with
                    // something else, so the method returns without touching it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the item is searched again in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // The search tries the item itself, then its uri; for example, service
                        // index 4 holds another track and the current item sits at 2 in the new
                        // list, so 2 is used.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own cursor as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows render the same
                // state as before.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, so the service always ends up holding
            // newPlaylist here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int color) {
        // -1 means take the icon color from the toolbar theme; when that attribute is missing
        // accentColor keeps its earlier value.
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // The secondary color defaults to the accent and is derived from it when the toolbar theme
        // exists.
        secondaryColor = accentColor;
        int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.createThemedContext(this, theme), accentColor);
        }
        // The accent is applied to play, pause, title, elapsed time and stop; views missing from
        // the layout are skipped.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order external storage, playlist, index, live stream and, for ringtones,
     * telephony, showing a long toast and stopping at the first failure; otherwise
     * SetRingtoneService gets the item, its folder and the sound type.
     */
    private void setItemAsSound(int index, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone needs a phone radio; notification and alarm sounds do not.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev665279.app933710.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev665279.app933710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev665279.app933710.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * The view is looked up lazily and cached; without it the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void playTrack(int index) {
        // The local cursor moves even when the service or adapter is missing, so the list can show
        // the choice.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has a row at that index and the service is known.
        if (adapter != null && adapter.getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            // Starting the service with the play action keeps it running independently of the
            // binding; TRACK_INDEX says where to begin.
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app933710.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next syncWithService rewrite the title for the
            // new track.
            trackTitleView = null;
            // If not yet bound, the same intent is used to bind; onServiceConnected then syncs.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncWithService();
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no title view exists, so it can be saved and restored
        // later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays; the template playlist set
     * here fixes folder, play mode, order, repeat OFF and id.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio254555_PlaylistManager.class);
        // The builder gets no tracks; the manager fills them in from the array ids in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio254555/radio_playlist_3";
        builder.playMode = Playlist.PlayMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the class name as id, the same id as the playlist built in onCreate.
        builder.id = getClass().getName();
        // The template goes through the manager's static slot before the service starts.
        Radio254555_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio254555_track_files);
        intent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio254555_track_titles);
        intent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio254555_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio254555_track_types);
        intent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.FILENAME", "Radio254555_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // does not save.
        intent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts at once or, without a menu item yet, records the request for onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist and handles the first auto-play once the service is available.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio254555));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A pending auto-play index is used once and cleared whatever happens.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds before ||, so this reads stopped, or paused on another playlist; a
                // service playing something else is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending index only the first load starts track 0, under the same
                // condition.
                if (!initialLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared only when the service was present, so an unbound service leaves the first
            // play to onServiceConnected.
            initialLoad = false;
        }
    }

    /**
     * Shuffle and repeat choices live in this named preferences file, separate from
     * getPreferences, which holds list position and player state.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.mivorio.dev665279.app933710.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored order wins; otherwise the local playlist's, then the service's, then SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        String stored = getSettings().getString("PLAYLIST_MODE", null);
        // valueOf throws on a stored name that is not a PlaybackOrder constant.
        Playlist.PlaybackOrder mode = stored != null ? Playlist.PlaybackOrder.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row stored as "listIndex", or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, becomes
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Playback state name and current index are stored only when a playlist
                    // exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The blinker may stop while the time is hidden, so the view is shown explicitly.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gate for most UI updates: true only when the service is bound and holds the same
     * playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Looks up the seek bar lazily like the other views, then resets it and the time to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The spinner is the refresh item's action view; with no item yet the request is kept in
     * progressPending.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu item, so a later menu does not start a stale
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Brings title, time and buttons in line with the service when it plays this playlist;
     * otherwise nothing changes.
     */
    private void syncWithService() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is rewritten only when no title view is cached, which is why playTrack
                // and onStop clear that cache.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-a-second progress loop while playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to the playlist file through the manager's static slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.action.SAVE", null,
                this, Radio254555_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.FILENAME", "Radio254555_playlist.json");
        Radio254555_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Menu items use the row index as their id and the action as their group id, which
     * onContextItemSelected reads back: 6 info, 1 to 3 sounds, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the other entries depend
                // only on the capability flags.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony, matching the check in setItemAsSound.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio254555_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen in requestWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    // With the setting granted the stored request resumes and still goes through
                    // the storage permission check.
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Still not allowed to write settings, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons: transport actions go to the service as intents, while skip
     * buttons only move the local cursor when the service plays another playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service and starts at its current index,
                // or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent svcIntent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());
                svcIntent.putExtra("com.mivorio.dev665279.app933710.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                svcIntent.putExtra("com.mivorio.dev665279.app933710.extra.PLAYER_TYPE", 3);
                startService(svcIntent);
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // The local cursor moves and the list redraws; the service's playback is left
                // alone.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored order, not on the
            // playlist field.
            if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set in onCreateItemContextMenu; -1 marks items from
        // elsewhere.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is kept in pendingItem and dialog 3 starts the fetch from
        // onPrepareDialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    // Write-settings permission comes first, then setSoundWithPermission checks
                    // storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            // Share builds a plain-text send intent from the track's now-playing text; missing
            // playlist or item gives an error toast instead.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String text = getNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityIdResolver.getTitle(this, activityId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Download then play: the cache service gets a pending PLAY intent to fire after
                // the download, carrying playlist id, manager prefix, title and a pending load
                // intent so the service can get the playlist back.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Separate codes from RequestCodeGenerator keep the two PendingIntents
                        // distinct, since PendingIntents with equal intents and equal request
                        // codes are matched as one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app933710.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app933710.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev665279.app933710.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app933710.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app933710.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio254555_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app933710.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio254555_PlaylistManager.createLoadIntent(this,
                                "Radio254555_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665279.app933710.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                // A bound cache service downloads directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set.
                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665279.app933710.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665279.app933710.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev665279.app933710.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665279.app933710.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Plain download without auto-play, through the bound service or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app933710.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app933710.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app933710.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(track.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(index);
                break;

            // Pause and stop act only when the row is the current track of the service's playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Deleting the current track first stops playback, then removes its cached
                    // file by item key.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(playlist.getItemKey(index));
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Any other row only has its cached file removed, and only with a bound
                        // cache service.
                        audioCacheService.deleteCached(playlist.getItemKey(index));
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Without a bound cache service the delete is sent as a DELETE intent with
                        // the track's uri.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev665279.app933710.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665279.app933710.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(track.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class, which decides the return value.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, decides auto-play and
     * initial play, then loads, builds or waits for the playlist depending on the manager's state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any receiver is registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio254555_activity_title);

        // The control bar is a ViewStub filled with radio_controls; NO_ID keeps the stub's own id
        // off the inflated view.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are found after the stub is inflated, since they live in its layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip relayout when only item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value set earlier is kept.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        // True when the track-info dialog was showing or a fetch was in progress before
        // recreation.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved in-flight fetch also counts as pending.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the last title into the controls, even before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh flags and expandability come back from the bundle so the menu looks as
            // before.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh creation, so a rotation does not
            // restart the track.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Opening from the notification skips the initial play, leaving whatever the service is
        // playing.
        initialLoad = savedInstanceState == null && !fromNotification;

        // When the manager is idle the playlist is loaded or built now; when it is busy its
        // pending broadcast supplies the playlist.
        if (!Radio254555_PlaylistManager.isLoadingOrExpanding(this)) {
            // Remote tracks make the playlist expandable and therefore loaded from a file and
            // refreshed through the manager.
            playlistExpandable = Playlist.hasRemoteTracks(this,
                    R.array.Radio254555_track_types, R.array.Radio254555_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A day is the playlist file's max age. A track-info dialog that is shown or pending passes 0
                // instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Local-only playlists are built from the resource arrays right here, with the
                // same folder and id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio254555/radio_playlist_3";
                Playlist.PlaylistBuilder filledBuilder = builder.addTracks(this,
                        R.array.Radio254555_track_files,
                        R.array.Radio254555_track_titles,
                        R.array.Radio254555_track_descriptions,
                        R.array.Radio254555_track_types);
                filledBuilder.playMode = Playlist.PlayMode.AUTOMATIC;
                filledBuilder.playbackOrder = getPlaylistMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();

                // Showing the list here may also trigger the initial play if the service is
                // already bound.
                refreshList();
            }

        } else {
            // Only a fresh creation recomputes the flags; a recreated one keeps the restored
            // values.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasRemoteTracks(this,
                        R.array.Radio254555_track_types,
                        R.array.Radio254555_track_files);
            }

            // An expansion already running shows the spinner again.
            if (Radio254555_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the colors come from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Creates dialog 2 for track details and dialog 3 as the progress spinner while they load;
     * their contents are set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Both OK and back clear showingTrackInfo, so a closed dialog is not restored after
            // recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the spinner cancels the fetch and removes the dialog so it is rebuilt
            // next time; with no fetch running the cancel does nothing extra.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is always shown with its icon here; refresh is kept only when the playlist can be
     * expanded, and a deferred animation starts once its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops references so late callbacks find nothing to use.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; the two shuffle entries report false, so they also reach the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so the rebuilt list can scroll back to it.
                saveListState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                String text = "";
                // With a current track, the share text is listening_to with the service's
                // now-playing text, plus the track's uri for remote items; a no_track text is left
                // out.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the local playlist's current item is used.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                // With no text at all, the share falls back to listening_to with this screen's
                // title.
                String shareText = text.length() == 0 ?
                        getString(R.string.listening_to, ActivityIdResolver.getTitle(this, activityId)) : text;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            // Stop is handled here even without a service, so it never reaches the base class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause, so onCreate and refreshList can restore it.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, hiding empty sections, and for dialog 3 starts the
     * right info fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView label = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Artist, album, year, shoutcast and description follow one rule: heading, divider
            // line and text show when the string is non-empty and hide otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (label != null) {
                    label.setText(trackInfoArtist);
                    label.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            label = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (label != null) {
                    label.setText(trackInfoAlbum);
                    label.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            label = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (label != null) {
                    label.setText(trackInfoYear);
                    label.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (label != null) {
                    label.setText(trackInfoShoutcast);
                    label.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The stored scroll offset is applied in a posted step, after the new text has
                    // been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            final AudioItem item = pendingItem;
            // No pending item, as after a cancel, means the spinner is removed in a posted step
            // instead of during preparation.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // Live streams query stream data; other tracks read details from the asset or the
            // remote file.
            if (item.type.isLiveStream()) {
                // A stream whose address failed last time is not queried again and shows empty
                // info.
                if (!isNewHtml(item.uri)) {
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                    @Override
                    public void onResult(StreamInfo info) {
                        showTrackInfo(item, info);
                    }

                    @Override
                    public void onError(String badHtml, int code) {
                        // Storing the failing address makes isNewHtml skip that stream next time;
                        // the spinner stays until cancelled.
                        lastBadHtml = badHtml;
                    }
                };

                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(item.uri);
                return;
            }

            // The loaded details are not used; showTrackInfo gets null and shows only title and
            // description.
            InfoCallback listener = new InfoCallback() {
                @Override
                public void onInfoLoaded(TrackDetails info) {
                    showTrackInfo(item, null);
                }
            };

            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                infoTask = task;
                try {
                    String fileName = item.uri;
                    String folder = playlist.folder;
                    // The asset path is "folder/file", or just the file when the playlist has no
                    // folder.
                    String assetPath = folder != null && !"".equals(folder) ?
                            folder + "/" + fileName :
                            fileName;
                    task.execute(getAssets().openFd(assetPath));
                } catch (IOException e) {
                    // A missing asset clears the fetch and removes the spinner in a posted step.
                    e.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                return;
            }

            // Remaining tracks are read from their uri.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            infoTask = task;
            task.execute(item.uri);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 match those passed by setSoundWithPermission and map to the ringtone,
     * notification and alarm types. pendingItemIndex carries the item index chosen before the dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whatever the result, so a denied request is not repeated later.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an expanded one is expanded again, a
        // saved one is reloaded when older than a day.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            LoadStatus status = Radio254555_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // An in-flight fetch is saved so onCreate can reopen it.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog shows; otherwise the last stored value
        // is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh flags and the title are saved for onCreate to restore.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, registers the three receivers and syncs the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The playback source is reread each start.
        playbackSource = PodcastPreferences.getPlaybackSource(this);
        // One bind per start: bindRequested stays set until onStop, and the START intent carries
        // the same player type value 3 used throughout this class.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app933710.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app933710.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop clears the fields,
        // so no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app933710.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app933710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app933710.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app933710.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app933710.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app933710.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app933710.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the controls at once when the service reference survived from an earlier start.
        syncWithService();
    }

    /**
     * Saves an expandable playlist, cancels background work, unbinds the service, unregisters the
     * receivers and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio254555_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds also when a bind was only requested, and resets both flags so onStart binds
        // again.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping cached views makes the next sync look them up again and rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any deferred animation request.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 keeps the controls' background; the text color goes to applyToolbarColor,
     * where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
