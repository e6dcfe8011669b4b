/*
 * onStartCommand turns action intents into restart, pause, stop, skip, previous and rewind;
 * screens also call these directly through the binder. restart either plays a track or parks the
 * intent until a playlist manager delivers the matching playlist through the static hooks, which
 * post it to the main-thread handler. play builds a fresh MediaPlayer and prepares it
 * asynchronously; preparedListener starts it, and onPrepared moves to Playing and starts the
 * one-second ticks. setState is the one place that broadcasts the state, mirrors it into the
 * playlist and drops foreground, while updateNotification brings the service back to the
 * foreground.
 */
package com.mivorio.dev665279.app933710;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Screens bind to it for direct calls and send
 * the action intents with startService; it reports through local broadcasts. While it plays it
 * runs in the foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Usual path: Stopped, Preparing, Playing, Paused and Playing again, then Stopped. The names
     * go out in EXTRA_STATE, so renaming a constant changes what receivers get.
     */
    enum PlaybackState {Preparing, Playing, Paused, Stopped}

    enum AudioFocus {FOCUSED, NO_FOCUS}

    /** The MediaPlayer of the current track. */
    static class AudioPlayer {
        enum Capability {SEEK_TO}

        /**
         * One player per track: play creates a new holder and releasePlayer frees the old player
         * first.
         */
        final MediaPlayer mediaPlayer = new MediaPlayer();
        /** A live stream has no position to seek to. */
        final boolean seekable;
        /**
         * Set only by preparedListener; until then getPosition gives -1 and rewind does nothing.
         */
        boolean prepared;

        AudioPlayer(boolean seekable) {
            this.seekable = seekable;
        }

        boolean hasCapability(Capability capability) {
            return prepared && seekable;
        }

        void seekTo(int msec) {
            mediaPlayer.seekTo(msec);
        }
    }

    /** Requests and gives up audio focus, and pauses or resumes when other apps take or return it. */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Calls getSystemService when the helper is constructed, so the helper can only be created
         * once the service has its context, which is why onCreate builds it.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * Used from API 26 on; the request carries this helper as its listener, through
         * getFocusRequest.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Used before API 26, with STREAM_MUSIC and this helper registered directly as the
         * listener.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            // The platform matches the abandon to the earlier request object, which is why
            // getFocusRequest caches it.
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // A GAIN always clears the resume flag, so a later GAIN never resumes playback the
            // user paused.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = AudioFocus.FOCUSED;
                if (resumeOnFocusGain && state == PlaybackState.Paused) resume();
                resumeOnFocusGain = false;
            } else {
                // A transient loss keeps the request, and focus comes back with a GAIN.
                if (change == AudioManager.AUDIOFOCUS_LOSS) focusState = AudioFocus.NO_FOCUS;
                // Example: while Playing, a LOSS_TRANSIENT keeps focusState FOCUSED, sets the flag
                // to autoResume and pauses without abandoning focus; the next GAIN resumes. A
                // permanent LOSS sets NO_FOCUS and the flag false, so playback stays paused.
                if (state == PlaybackState.Playing) {
                    resumeOnFocusGain = autoResume && change != AudioManager.AUDIOFOCUS_LOSS;
                    pause(false);
                }
            }
        }
    }

    private static final String PACKAGE = "com.mivorio.dev665279.app933710.";
    static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_URL = PACKAGE + "extra.URL";
    static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
    static final String EXTRA_STATE = PACKAGE + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The instance whose PLAY waits for a playlist, for the playlist managers' static hooks. */
    private static volatile AudioService waiting;

    /** Set by the screens and echoed as PLAYER_TYPE. */
    int playerType;
    PlaybackState state = PlaybackState.Stopped;
    AudioPlayer player;
    AudioFocus focusState = AudioFocus.NO_FOCUS;
    FocusHelper focusHelper;

    /**
     * Bound to the main looper, so the progress ticks and the playlists delivered from worker
     * threads both run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    /** The track in the player; it can also be a URL outside the playlist. */
    private AudioItem currentItem;
    private boolean autoResume = true;
    private boolean resumeOnFocusGain;
    private AudioFocusRequest defaultFocusRequest;
    /** A PLAY for a playlist the service does not hold yet, waiting for it to be loaded. */
    private Intent waitingIntent;

    /**
     * Reposts itself every 1000 ms and ends the chain on its own once the state is no longer
     * Playing; pause and stopPlayback also remove it. It reads currentItem.type, so a playing item
     * must have a type.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (state != PlaybackState.Playing) return;
            int position = getPosition();
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
            onPlaybackTick(currentItem.type.key(), position);
            handler.postDelayed(this, 1000L);
        }
    };

    /** MediaPlayer is started here, so subclasses that override onPrepared only report. */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Set before start, so getPosition is already valid inside the onPrepared hook.
            player.prepared = true;
            mediaPlayer.start();
            AudioService.this.onPrepared(mediaPlayer);
        }
    };

    // Actions
    public String getActionPlay() {
        // onStartCommand compares incoming actions with these getters, so a subclass that
        // overrides one changes the action the service accepts.
        return PACKAGE + "audio.action.PLAY";
    }

    public String getActionPause() {
        return PACKAGE + "audio.action.PAUSE";
    }

    public String getActionStop() {
        return PACKAGE + "audio.action.STOP";
    }

    public String getActionPrevious() {
        return PACKAGE + "audio.action.PREVIOUS";
    }

    public String getActionNext() {
        return PACKAGE + "audio.action.NEXT";
    }

    public String getActionSkip() {
        return PACKAGE + "audio.action.SKIP";
    }

    public String getActionRewind() {
        return PACKAGE + "audio.action.REWIND";
    }

    /** PLAYER_TYPE reported while playing or preparing. */
    int getForegroundType() {
        // Overridable; setState sends this while Playing or Preparing.
        return playerType;
    }

    /** PLAYER_TYPE reported while paused or stopped. */
    int getIdleType() {
        // Overridable; setState sends this while Paused or Stopped.
        return playerType;
    }

    // Hooks for subclasses
    protected void onAudioPaused() {
    }

    protected void onAudioStopped() {
    }

    protected void onAudioCompleted() {
    }

    protected void onAudioError() {
    }

    /** Called every second while playing, with the track type and the position in ms. */
    protected void onPlaybackTick(String type, long position) {
    }

    protected void onTrackChanged(String type) {
    }

    // Static hooks of the playlist managers, called on their worker threads
    static void onPlaylistLoaded(Playlist playlist) {
        // Runs on a manager's worker thread; deliver hands the playlist to the main thread.
        deliver(playlist);
    }

    /** The managers pass the playlist they expanded; a waiting PLAY takes it only if it has tracks. */
    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        // Read once so that one instance is used throughout; when nothing is waiting, the playlist
        // is dropped.
        final AudioService service = waiting;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playWaiting(playlist);
                }
            });
        }
    }

    private void playWaiting(Playlist loaded) {
        Intent intent = waitingIntent;
        // The playlist must match the parked intent's PLAYLIST_ID and hold at least one track; an
        // empty one is ignored, so a later expanded one can still satisfy the wait.
        if (intent != null && loaded.size() > 0 && loaded.id != null
                && loaded.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
            // Cleared before restart, which now finds the playlist id matching and plays instead
            // of parking the intent again.
            waitingIntent = null;
            setPlaylist(loaded);
            restart(intent);
        }
    }

    // State for the screens
    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Only swaps the reference; playback of the current track is untouched.
        this.playlist = playlist;
    }

    /** Whether playback goes on by itself when audio focus returns after a short loss. */
    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Does nothing without a playlist, and the next playlist set does not inherit the mode.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /** Position in ms, or -1 before the track is prepared. */
    int getPosition() {
        return player != null && player.prepared ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Remote tracks play from the network. */
    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        // The no_track string appears only when no item has ever been put in the player.
        return currentItem != null ? getCurrentTitle() : getString(R.string.no_track);
    }

    String getCurrentTitle() {
        if (currentItem == null) return "";
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    // Playback
    /**
     * Plays track TRACK_INDEX of the playlist (the current one, or the first, without it). The
     * track already in the player is resumed when paused and left alone otherwise.
     */
    void restart(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY for another playlist is parked, and waiting points the static hooks at this
        // instance. If the load PendingIntent is null, the intent waits for a playlist delivered
        // some other way; if it was cancelled, the intent is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitingIntent = intent;
            waiting = this;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (loadIntent != null) loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                waitingIntent = null;
            }
            return;
        }
        // An absent or empty playlist makes PLAY do nothing.
        if (playlist == null || playlist.size() == 0) return;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // Example: TRACK_INDEX 7 on a five-track playlist falls back to track 0; without the
        // extra, the playlist's current index is used.
        if (!playlist.isValidIndex(index)) index = 0;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // While the same track is Preparing or Playing, nothing happens; after Stopped, even the
        // same track is played from the start.
        if (player != null && state != PlaybackState.Stopped && item.isSameTrack(currentItem)) {
            if (state == PlaybackState.Paused) resume();
        } else {
            play(item);
        }
    }

    private void play(AudioItem item) {
        // Freed first so that only one MediaPlayer exists, and callbacks from the old one can no
        // longer arrive.
        releasePlayer();
        currentItem = item;
        player = new AudioPlayer(!item.type.isLiveStream());
        MediaPlayer mediaPlayer = player.mediaPlayer;
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        onTrackChanged(item.type.key());
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        // Preparing must be set before updateNotification, which does nothing while the state is
        // Stopped.
        setState(PlaybackState.Preparing);
        // Playback continues even if focus is denied; focusState then stays NO_FOCUS.
        requestFocus();
        updateNotification(getCurrentTitle());
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder, e.g. folder "tour" and uri
                // "a.mp3" open "tour/a.mp3".
                String path = playlist != null && playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor file = getAssets().openFd(path);
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The player no longer needs the descriptor once setDataSource has returned.
                file.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // fail stops playback and reports the error, as onError does for failures during
            // preparation.
            fail();
        }
    }

    /**
     * Only reached from Paused, which always has a player; startForeground through
     * updateNotification puts the service back in the foreground.
     */
    private void resume() {
        requestFocus();
        player.mediaPlayer.start();
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        startProgressUpdates();
    }

    /** Pauses a playing track; a user's pause also gives up audio focus. */
    void pause(boolean releaseFocus) {
        if (state != PlaybackState.Playing) return;
        // Returns early unless Playing, so a pause during Preparing is ignored and the track still
        // starts once prepared.
        player.mediaPlayer.pause();
        handler.removeCallbacks(progressTick);
        setState(PlaybackState.Paused);
        onAudioPaused();
        // After setState(Paused), the notification gets the pause icon and is posted without
        // foreground, so the user can dismiss it.
        updateNotification(getCurrentTitle());
        if (releaseFocus) {
            // A user's pause cancels any pending resume from a transient focus loss.
            resumeOnFocusGain = false;
            releaseFocus();
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) resume();
    }

    void stop() {
        stopPlayback();
        stopSelf();
    }

    /** Stops at once and releases the player, e.g. before the track's cached file is deleted. */
    void stopPlayback() {
        handler.removeCallbacks(progressTick);
        releasePlayer();
        resumeOnFocusGain = false;
        releaseFocus();
        // Repeated stops therefore broadcast and call onAudioStopped only once.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            onAudioStopped();
        }
    }

    /** Plays the next track of the playlist. */
    void skip() {
        // Plays only when Playlist.next in MANUAL mode reports a next track; otherwise the current
        // track keeps playing.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) play(playlist.getCurrentItem());
    }

    private void previous() {
        if (playlist == null || playlist.size() == 0) return;
        playlist.previous();
        // Always restarts playback, even when previous leaves the current index unchanged.
        play(playlist.getCurrentItem());
    }

    /** Back to the start of the track. */
    void rewind() {
        // A no-op for live streams and before preparation; position 0 is broadcast at once,
        // without waiting for the seek to finish.
        if (player != null && player.hasCapability(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(0);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
        }
    }

    /** Plays the URL in extra URL, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        // Played as REMOTE, so it is seekable; since it is not the playlist's current item,
        // onCompletion stops afterwards instead of advancing.
        if (url != null) play(new AudioItem(url, intent.getStringExtra(EXTRA_TITLE), null, AudioItem.Type.REMOTE));
    }

    private void releasePlayer() {
        if (player != null) {
            // release frees the native player; nulling the field makes getPosition return -1 and
            // rewind do nothing.
            player.mediaPlayer.release();
            player = null;
        }
    }

    /** Stops first, so that the screens, which blank the title on Stopped, keep the error after it. */
    private void fail() {
        stopPlayback();
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getCurrentTitle())));
        onAudioError();
    }

    void startProgressUpdates() {
        // Removing the callback first keeps a single tick chain; posting twice would otherwise
        // tick twice a second.
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    // State, notification and focus
    void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) playlist.playbackState = state;
        // setState never starts the foreground; updateNotification does that for the active
        // states.
        boolean active = state == PlaybackState.Playing || state == PlaybackState.Preparing;
        if (state == PlaybackState.Stopped) {
            // Stopped removes both the foreground status and the notification itself.
            stopForeground(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        } else if (!active) {
            // Paused leaves foreground but keeps the notification on screen.
            stopForeground(false);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, active ? getForegroundType() : getIdleType()));
    }

    /** Shows text in the notification; it runs the service in the foreground while playing. */
    void updateNotification(String text) {
        // Keeps a late call from bringing back a notification after a stop.
        if (state == PlaybackState.Stopped) return;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.id != null) {
            // The playlist id is the class name of the screen that plays it.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with each update.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    AudioAttributes getAudioAttributes() {
        // The player and the focus request share these attributes.
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getFocusRequest() {
        // Built lazily and kept, so that abandoning focus passes the same object that requested
        // it; focusHelper must already exist, as onCreate ensures.
        if (defaultFocusRequest == null) {
            defaultFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return defaultFocusRequest;
    }

    void requestFocus() {
        // Skips the request when focus is already held; on refusal the state is left at NO_FOCUS.
        if (focusState != AudioFocus.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusHelper.requestFocus(getFocusRequest()) : focusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = AudioFocus.FOCUSED;
        }
    }

    void releaseFocus() {
        // Only abandons focus when it is held, and keeps FOCUSED if the platform refuses to let it
        // go.
        if (focusState == AudioFocus.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusHelper.abandonFocus(getFocusRequest()) : focusHelper.abandonFocus())) {
            focusState = AudioFocus.NO_FOCUS;
        }
    }

    private void broadcast(Intent intent) {
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, since every category on an intent
        // has to appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // MediaPlayer listeners
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called by preparedListener after start; an override that does not call this leaves the
        // state at Preparing, with no ticks.
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        startProgressUpdates();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onAudioCompleted();
        // Advances only when the finished track is still the playlist's current one; a URL from
        // playUrl or a swapped playlist stops instead.
        if (playlist != null && AudioItem.areSameTrack(playlist.getCurrentItem(), currentItem)
                && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    // Service
    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new FocusHelper();
        // Notification channels exist only from API 26; low importance keeps updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // The system can call this again with a null intent; nothing is done then, and
        // START_NOT_STICKY means the service is not recreated after being killed.
        if (action == null) return START_NOT_STICKY;
        // Every action intent can update PLAYER_TYPE; without the extra, the old value stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (action.equals(getActionPlay())) {
            restart(intent);
        } else if (action.equals(getActionPause())) {
            pause(true);
        } else if (action.equals(getActionStop())) {
            stop();
        } else if (action.equals(getActionNext()) || action.equals(getActionSkip())) {
            // NEXT and SKIP are handled the same way.
            skip();
        } else if (action.equals(getActionPrevious())) {
            previous();
        } else if (action.equals(getActionRewind())) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        // Also drops any playWaiting posts still queued, so a destroyed instance never starts
        // playback.
        handler.removeCallbacksAndMessages(null);
        // Clearing the static reference stops the playlist hooks from reaching a destroyed
        // instance.
        if (waiting == this) waiting = null;
        super.onDestroy();
    }
}
