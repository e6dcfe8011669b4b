/*
 * Drives a radio playlist screen: it builds or loads a Playlist, lists it through AudioListAdapter
 * and hands it to a bound AudioService, whose local broadcasts, like those of SetRingtoneService
 * and Radio254559_PlaylistManager, come back to the receivers here. Lists with remote tracks are
 * loaded or expanded by the manager service, and its result broadcast replaces the playlist field
 * and syncs the service. onCreate prepares the broadcast manager that onStart uses to register
 * receivers and bind; onStop undoes both. Track info runs through managed dialogs 3 (fetching) and
 * 2 (result), and setting a sound carries its request across permission callbacks in two pending
 * fields.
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

/**
 * Listens to the control buttons itself (onClick), to row taps (onItemClick) and to row
 * long-presses (onCreateItemContextMenu); refreshPlaylistView passes this activity to the adapter
 * as all three listeners.
 */
public class Radio254559
extends MivorioActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; it is consulted by
     * isParentReachable with the "material" key.
     */
    private final static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    /**
     * Set in onCreate; every receiver registered in onStart and unregistered in onStop goes
     * through it, so onStart relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Null until onServiceConnected takes the service from the binder, and set to null again in
     * onDestroy; playback paths check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of dialog 2 between showTrackInfo (or a restore in
     * onCreate) and onPrepareDialog, and are written to the saved state so an open dialog can be
     * refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running fetch for dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed, and set to null once results arrive.
     */
    AudioInfoTask trackInfoTask;
    /**
     * The row whose info is being fetched; saved as a Parcelable so a recreated activity knows a
     * fetch was interrupted, and read by onPrepareDialog to choose the fetch for dialog 3.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Volatile, so a write from any thread is seen at once by the reads in isNewHtml on the UI
     * thread; it is also saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * -1 here and in the next field means no request is waiting; onActivityResult and
     * onRequestPermissionsResult read both after the user answers.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    private int toolbarSwatchColor;
    /**
     * Created with the activity, so it posts to the thread that built it; fetch callbacks use it
     * to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * The list this screen shows; it can be swapped for the service's own instance in
     * onServiceConnected or for a new one from the manager's broadcast, so a reference taken
     * earlier may no longer be the one displayed.
     */
    private Playlist playlist;
    /**
     * Set only by cacheServiceConnection; CacheSyncTask needs it, and several context menu actions
     * send intents to the cache service instead while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Builds the share line for one item: the title, then album, artist and year in parentheses,
     * joined by commas and skipping empty parts. For title "Song", no album, artist "Band" and
     * year "1999" the text is "Song (Band, 1999)". A null item leaves the text empty, and the
     * result is passed through the listening_to format string in every case.
     */
    private String buildNowPlayingText(AudioItem item) {
    String text = "";

    if (null != item) {
        String name = item.title;

        if (null != name && name.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = null != album && album.length() > 0;
        boolean hasArtist = null != artist && artist.length() > 0;
        boolean hasYear = null != year && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
            text = name + " (";
            if (hasAlbum) {
            text += album;
            if (null != artist && artist.length() > 0) {
                text += ", " + artist;
            }
            if (hasYear) {
                text += ", " + year;
            }
            } else if (hasArtist) {
            text += artist;
            if (hasYear) {
                text += ", " + year;
            }
            } else if (hasYear) {
            text += year;
            }
            text += ")";
        } else {
            text = name;
        }
        // Remote items also get their URI after a space, even when they have a title, so the
        // shared text points at the stream.
        if (item.isRemote()) {
            if (text.length() > 0) {
            text += " ";
            }
            text += item.uri;
        }
        } else {
        // With no title the URI becomes the whole text; a null or empty URI leaves it empty.
        name = item.uri;
        if (null != name && name.length() > 0) {
            text = item.uri;
        }
        }
    }

    return getString(R.string.listening_to, text);
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity-private file of getPreferences, which holds the list position.
     */
    private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.mivorio.dev665279.app933710.AudioActivity",
                    Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis as the
     * max-age extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
    Intent playlistIntent = new Intent("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.action.LOAD",
            null, this, Radio254559_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.FILENAME",
            "Radio254559_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
    startService(playlistIntent);
    }

    /**
     * True only for a non-null value that differs from the recorded failure; null returns false,
     * which makes dialog 3 show empty stream info for that item.
     */
    private boolean isNewHtml(String html) {
    if (null != html && !html.equals(lastBadHtml)) {
        return true;
    }

    return false;
    }

    /**
     * Called with a fetch result. The task fields are cleared first, so cancelling dialog 3
     * afterwards finds no task to cancel. The rest is posted through handler because it touches
     * managed dialogs: it removes dialog 3, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem ae, final StreamInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (null != handler) {
        handler.post(new Runnable() {
        public void run() {
            removeDialog(3);
            // The identity check treats the object returned by StreamInfo.empty() like null: only
            // the title is shown and the stream section stays empty.
            if (null != info && info != StreamInfo.empty()) {
            String eol = System.getProperty("line.separator");
            // With a song title the heading is the station title, a blank line and the song; for
            // station "Jazz" playing "Tune" it is Jazz, two line separators, then Tune.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = ae.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = ae.title;
            }
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // max listeners and bitrate, each from its own format string.
            trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                getString(R.string.metadata_bitrate, info.bitrate);
            } else {
            trackInfoTitle = ae.title;
            trackInfoShoutcast = "";
            }
            // Stream info carries no artist, album or year, so these are emptied and
            // onPrepareDialog hides their sections instead of showing text from an earlier track.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = ae.description;
            trackInfoScrollY = 0;
            // showingTrackInfo has to be set before showDialog(2), because onPrepareDialog fills
            // the panel only while it is true.
            showingTrackInfo = true;
            showDialog(2);
        }
        });
    }
    }

    /**
     * Ends the fetch: the task and its item are forgotten, so they are neither cancelled nor saved
     * as pending any more.
     */
    void resetTrackInfo() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    }

    /**
     * A new track's info starts at the top; onPrepareDialog fills the panel from the trackInfo
     * fields when dialog 2 is shown.
     */
    void updateTrackInfoPanel() {
    trackInfoScrollY = 0;
    }

    /**
     * -1 until onCreate resolves it through ActivityIdResolver; both share paths use it for the
     * fallback title when no track text is available.
     */
    int defaultTitleIndex = -1;

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned; from API
     * 23 on the system setting decides.
     */
    private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return Settings.System.canWrite(this);
    }
    return true;
    }

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackSource playerMode = PlaybackSource.STREAM;

    /**
     * Applies the mode to the service and to the local playlist, which may be separate objects,
     * then persists it under REPEAT_MODE with a synchronous commit. A null or empty message shows
     * no toast; the options menu passes null, the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String showToastMessage) {
    if (null != audioService) {
        audioService.setRepeatMode(repeatMode);
    }
    if (null != playlist) {
        playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getAppPreferences();

    if (null != preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        if (null != editor) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
        }
    }

    if (null != showToastMessage && showToastMessage.length() > 0) {
        showToast(showToastMessage);
    }
    }

    /**
     * Sets the order on the local playlist and on the service's playlist separately, since the
     * service may hold a different list, then stores it under PLAYLIST_MODE, which
     * getPlaybackOrder reads before anything else.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order,
            String showToastMessage) {
    if (null != playlist) {
        playlist.playbackOrder = order;
    }
    Playlist servicePlaylist = null;
    if (null != audioService) {
        servicePlaylist = audioService.getPlaylist();
    }
    if (null != servicePlaylist) {
        servicePlaylist.playbackOrder = order;
    }

    SharedPreferences preferences = getAppPreferences();

    if (null != preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        if (null != editor) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
        }
    }

    if (null != showToastMessage && showToastMessage.length() > 0) {
        showToast(showToastMessage);
    }
    }

    private Toast toast = null;

    /**
     * One Toast is made lazily and reused, so quick repeated taps replace its text instead of
     * queueing several toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
    if (null == message || message.length() <= 0) {
        return;
    }

    if (null == toast) {
        toast = Toast.makeText(Radio254559.this, "",
            Toast.LENGTH_SHORT);
    }
    if (null != toast) {
        toast.setText(message);
        toast.show();
    }
    }

    private MenuItem refreshMenuItem;
    /**
     * Both start as a default tint and are overwritten by applyToolbarColors.
     */
    private int accentColor = 0xdfffffff;
    private int textColor = 0xdfffffff;

    /**
     * swatchColor -1 means no swatch: the icon color of the toolbar theme is used if that
     * attribute resolves, otherwise accentColor keeps its previous value. textColor is then
     * derived from accentColor as a secondary color, while the play, pause and stop icons and the
     * title and time texts are tinted with accentColor. Views missing from the layout are skipped.
     */
    private void applyToolbarColors(int swatchColor) {
    if (swatchColor == -1) {
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
        swatchColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        accentColor = swatchColor;
        }
    } else {
        accentColor = swatchColor;
    }

    textColor = accentColor;

    int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
        textColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
    }

    ImageView buttonView = (ImageView) findViewById(R.id.play);
    if (null != buttonView) {
        buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    buttonView = (ImageView) findViewById(R.id.pause);
    if (null != buttonView) {
        buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (null != textView) {
        textView.setTextColor(accentColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (null != textView) {
        textView.setTextColor(accentColor);
    }

    buttonView = (ImageView) findViewById(R.id.stop);
    if (null != buttonView) {
        buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager is treated as having telephony.
     */
    private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (null != manager && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        return false;
    }
    return true;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and
     * telephony for the ringtone type only; each failure shows its own toast and stops. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and it
     * reports back by broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
    AudioItem ae = null;

    if (!isExternalStorageMounted()) {
        Toast.makeText(Radio254559.this,
            getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
        return;
    }

    if (null != playlist) {
        if (playlist.isValidIndex(position)) {
        ae = playlist.getItem(position);
        }
        if (ae != null) {
        if (ae.type.isLiveStream()) {
            Toast.makeText(Radio254559.this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio254559.this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Radio254559.this,
            SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev665279.app933710.SetRingtoneService.AUDIO_ITEM", ae);
        intent.putExtra("com.mivorio.dev665279.app933710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev665279.app933710.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
        } else {
        Toast.makeText(Radio254559.this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
    } else {
        Toast.makeText(Radio254559.this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
    }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    int resId = 0;
    switch (ringtoneType) {
    case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
    case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
    case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
    default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
    }

    /**
     * Hands newPlaylist to the service while keeping its place. With no service or no new list it
     * does nothing. If the service's list differs in content from the field playlist and is not
     * the same playlist as newPlaylist, it returns without handing anything over. A service
     * without a list simply receives newPlaylist. Both callers assign the field before calling, so
     * playlist and newPlaylist are then one object.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
    if (null == audioService || null == newPlaylist) {
        return;
    }
    Playlist cur = audioService.getPlaylist();
    if (cur != null) {
        Playlist.ensureLoaded();
        if (!cur.contentEquals(playlist)) {
        if (!cur.isSamePlaylist(newPlaylist)) {
            return;
        }
        // The service's index is trusted only if the item there is the service's current item.
        // Otherwise that item is looked up in newPlaylist, first as an item and then by URI; if it
        // now sits at row 5, row 5 becomes current. No current item or no match gives -1, and an
        // index that isValidIndex rejects leaves newPlaylist's index as it was.
        int currentTrack = cur.getCurrentIndex();
        if (currentTrack == -1 || !AudioItem.areSameTrack(cur.getItem(currentTrack),
            audioService.getCurrentItem())) {
            AudioItem ae = audioService.getCurrentItem();
            if (null != ae) {
            currentTrack = newPlaylist.indexOfItem(ae);
            if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUri(ae.uri);
            }
            } else {
            currentTrack = -1;
            }
        }
        if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
        }
        }
        // The state is copied whether or not the index moved, so saveListPosition later stores
        // what the service is doing.
        newPlaylist.playbackState = audioService.getState();
    }
    audioService.setPlaylist(newPlaylist);
    // 3 matches the PLAYER_TYPE extra this activity sends with its intents to AudioService.
    audioService.playerType = 3;
    }

    /**
     * Handles the manager's replies to loadPlaylist, expandPlaylist and savePlaylistToFile; it is
     * registered only between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // handToService must be worked out before the field playlist is replaced. It asks whether the
        // service had no playlist or was on the previous one.
        Playlist.PlaybackOrder order = getPlaybackOrder();
        boolean handToService = null != audioService && (null == audioService.getPlaylist() ||
            audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist newPlaylist = Radio254559_PlaylistManager.getCurrentPlaylist();
        if (null != newPlaylist) {
            playlist = newPlaylist;
            // Every newly loaded list starts with repeat OFF, whatever REPEAT_MODE holds, and
            // takes its order from getPlaybackOrder, so a stored shuffle choice survives a reload.
            playlist.repeatMode = Playlist.RepeatMode.OFF;
            playlist.playbackOrder = order;

            // syncServicePlaylist may return early when the service's list differs; the
            // handToService step below still installs the new object when the service had no list
            // or held the previous one.
            syncServicePlaylist(playlist);
            refreshPlaylistView();
            // A loaded list is written back to the JSON file at once; the expanded branch below
            // does not call this, since the expand request itself carries SAVE_AFTER_EXPANDING.
            savePlaylistToFile();

            if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            }

            updatePlaybackUi();

            // When the service is paused on this list, the time label starts blinking, as a Paused
            // state broadcast would make it.
            if (null != audioService && isPlayingOurPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
            if (null != timeBlinker) {
                timeBlinker.start();
            }
            }
        }
        } else if ("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to rebuilding the list from the resource arrays.
        expandPlaylist();
        } else if ("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        Playlist.PlaybackOrder order = getPlaybackOrder();
        boolean handToService = null != audioService && (null == audioService.getPlaylist() ||
            audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist newPlaylist = Radio254559_PlaylistManager.getCurrentPlaylist();
        if (null != newPlaylist) {
            playlist = newPlaylist;
            playlist.repeatMode = Playlist.RepeatMode.OFF;
            playlist.playbackOrder = order;

            syncServicePlaylist(playlist);
            refreshPlaylistView();

            if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            }
        }
        // The spinner started by expandPlaylist is hidden even when the manager returned no
        // playlist.
        hideRefreshAction();
        } else if ("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if ("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString =
            intent.getStringExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.STATUS");
        if (null != statusString) {
            // The extra holds a LoadStatus name; valueOf throws for any other text. Only
            // ERROR_EXPANDING is acted on, by stopping the spinner.
            LoadStatus loadStatus = LoadStatus.valueOf(statusString);
            switch (loadStatus) {
            case ERROR_EXPANDING:
            hideRefreshAction();
            break;
            default:
            break;
            }
        }
        }
    }
    }

    /**
     * On connect the binder's service reference is taken and the controls refreshed, then the two
     * lists are reconciled: an empty service gets this list, a service on the same playlist has
     * its instance adopted so adapter and service share one object, and a service on another list
     * is left alone. Pending auto-play then runs, an explicit row taking precedence over row 0,
     * and both requests are cleared so they fire once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder bService) {
        ServiceBinder binder = (ServiceBinder) bService;

        audioService = (AudioService) binder.serviceRef.get();
        serviceBound = true;

        updatePlaybackUi();

        if (audioService != null && isPlayingOurPlaylist() &&
        audioService.getState() == AudioService.PlaybackState.Paused) {
        if (null != timeBlinker) {
            timeBlinker.start();
        }
        }
        if (playlist != null && audioService != null) {
        Playlist cur = audioService.getPlaylist();
        if (cur == null || cur.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
        } else if (playlist.isSamePlaylist(cur)) {
            playlist = cur;
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (null != adapter) {
            adapter.setPlaylist(cur);
            }
        }
        if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
        }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag drops; audioService keeps its old reference until onDestroy or the next
        // connection.
        serviceBound = false;
    }
    };

    /**
     * Once connected, the cache service is pointed at the shared cache file and this screen's own
     * cache file is preloaded; audioCacheService stays null until then.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder bService) {
        ServiceBinder binder = (ServiceBinder) bService;

        audioCacheService = (AudioCacheService) binder.serviceRef.get();
        cacheServiceBound = true;
        audioCacheService.setCurrent("audio_cache.dat");
        audioCacheService.preload("Radio254559_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        cacheServiceBound = false;
    }
    };

    /**
     * Marks the row current, then, with a connected service, gives it this list and sends the play
     * action with TRACK_INDEX. Without a service only the index changes. The item comes from the
     * adapter, so a row the adapter cannot supply plays nothing.
     */
    private void playTrack(int position) {
    if (playlist != null) {
        playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter =
        (AudioListAdapter) recyclerView.getAdapter();
    AudioItem ae = null != adapter ? adapter.getItem(position) : null;
    if (ae != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getActionPlay(), null, this,
            audioService.getClass());
        intent.putExtra("com.mivorio.dev665279.app933710.extra.TRACK_INDEX", position);
        startService(intent);

        // Clearing the cached title view makes updatePlaybackUi look it up again and fill it with
        // the now-playing text, since it sets the title only while this reference is null.
        trackTitleView = null;

        // audioService can still be set while serviceBound is false after a disconnect; binding
        // again with the play intent restores the connection.
        if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        } else {
        updatePlaybackUi();
        }
    }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev665279.app933710.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.mivorio.dev665279.app933710.SetRingtoneService.ERROR".equals(action)) {

        }
    }
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. pendingPermissionPosition
     * holds the row position. Both stay set until the permission answer arrives, and every exit
     * path resets them to -1.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionPosition = position;
    // When permission is missing and the user declined before, a rationale dialog comes first: OK
    // requests it with the stored code, while Cancel, back or an outside touch clear the pending
    // fields. Otherwise the system prompt opens at once. Both routes end in
    // onRequestPermissionsResult.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio254559.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                break;
                default:
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
                break;
                }
            }
            }, new DialogInterface.OnCancelListener() {
                @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
            });
        } else {
        ActivityCompat.requestPermissions(Radio254559.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
        }
    } else {
        // Permission already held: the sound is set at once, with the same code-to-type mapping
        // onRequestPermissionsResult uses.
        switch (requestCode) {
        case 1:
            setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }
    }

    /**
     * Shows a rationale and, on OK, opens the system screen where the user allows this package to
     * write settings. That screen reports with request code 50 to onActivityResult, which
     * re-checks the grant and continues with the stored code and position.
     */
    private void requestWriteSettings(int requestCode, int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionPosition = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
        @Override
            public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev665279.app933710"));
            startActivityForResult(intent, 50);

            break;
            default:
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
            break;
            }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
        public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
        });
    }

    /**
     * Both buttons share clickListener, so each listener switches on the button id; the cancel
     * listener covers back and outside touches.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio254559.this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);

    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
    }

    /**
     * serviceBound is true once connected; bindRequested is true from a bindService call until
     * onStop. Checking both avoids a second bind while one is pending and makes onStop unbind even
     * before the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Binds AudioService with the START action and player type 3, and registers three receivers
     * with the in-process LocalBroadcastManager. The null checks prevent a second registration;
     * onStop unregisters them and sets them back to null. The final updatePlaybackUi does nothing
     * until the service has connected.
     */
    @Override
    public void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlaybackSource(this);
    if (!serviceBound && !bindRequested) {
        bindRequested = true;
        Intent intent = new Intent("com.mivorio.dev665279.app933710.audio.action.START", null, this,
            AudioService.class);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.PLAYER_TYPE", 3);
        bindService(intent, audioServiceConnection,
            Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
        IntentFilter filter = new IntentFilter(
        "com.mivorio.dev665279.app933710.broadcast.STATE_CHANGED");
        filter
        .addAction("com.mivorio.dev665279.app933710.broadcast.NOW_PLAYING_TEXT_CHANGED");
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
        IntentFilter filter = new IntentFilter(
            "com.mivorio.dev665279.app933710.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev665279.app933710.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
    }
    if (playlistReceiver == null) {
        IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }
    updatePlaybackUi();
    }

    /**
     * True when the resource arrays include remote tracks; such lists go through the manager
     * service, are saved in onStop and have their status checked again in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Precedence: the stored PLAYLIST_MODE, then the current playlist's order, then the service's,
     * then SEQUENTIAL. A stored name that is not a PlaybackOrder constant makes valueOf throw.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
    String stored = getAppPreferences().getString("PLAYLIST_MODE", null);
    Playlist.PlaybackOrder order = null != stored ? Playlist.PlaybackOrder.valueOf(stored) : null;

    if (null == order) {
        if (null != playlist) {
        order = playlist.playbackOrder;
        } else if (audioService != null) {
        order = audioService.getPlaybackOrder();
        } else {
        order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
    }

    return order;
    }

    /**
     * autoPlayPending asks for row 0 and autoPlayTrack for a given row, both set in onCreate;
     * whichever of onServiceConnected and refreshPlaylistView first sees both service and list
     * consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set while a configuration change retains this instance and reset in onPause.
     */
    private boolean isRetaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Scrolls to the row saved as listIndex, or to the top when none is saved.
     */
    private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (null != preferences) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
        }
    }
    }

    /**
     * Called from onPause and before a refresh, so a reloaded list can return to the same rows.
     */
    private void saveListPosition() {
    if (null != layoutManager) {
        // NO_POSITION means no row is fully visible, so 0 is stored. The player state and current index are
        // saved alongside it.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putInt("listIndex", position);
            if (null != playlist) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
        }
    }
    }

    /**
     * False whenever the service or the field playlist is null; otherwise Playlist.isSamePlaylist
     * compares this list with the service's.
     */
    private boolean isPlayingOurPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use, with this activity as its three listeners, or swaps the
     * list into the existing one, then restores the scroll position. With a list and a connected
     * service it runs pending auto-play, but only when the service is stopped, or paused on
     * another list, so a track playing or paused here is not interrupted. The requests are cleared
     * in either case.
     */
    private void refreshPlaylistView() {
    if (null == recyclerView) {
        return;
    }

    if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio254559));
    } else {
        AudioListAdapter adapter =
            (AudioListAdapter) recyclerView.getAdapter();
        if (null != adapter) {
        adapter.setPlaylist(playlist);
        }
    }

    restoreListPosition();

    if (null == playlist || audioService == null) {
        return;
    }

    if (autoPlayTrack >= 0) {
        Playlist cur = audioService.getPlaylist();

        boolean onOurPlaylist = playlist.isSamePlaylist(cur);
        if (audioService.isStopped() ||
            (audioService.isPaused() && !onOurPlaylist)) {
        playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
    } else if (autoPlayPending) {
        Playlist cur = audioService.getPlaylist();

        boolean onOurPlaylist = playlist.isSamePlaylist(cur);
        if (audioService.isStopped() ||
            (audioService.isPaused() && !onOurPlaylist)) {
        playTrack(0);
        }

        autoPlayPending = false;
    }
    }

    /**
     * Switches for the context menu entries: the three sound entries start off and sharing on,
     * beside the track info entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Polls the service once per second while it plays, updating the seek bar if present and the
     * time text; position -1 shows 0:00. The runnable reposts itself only while playing, so a
     * pause ends the loop and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
    public void run() {
        if (audioService == null) {
        return;
        }
        if (seekBar != null) {
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
        } else {
            seekBar.setProgress(seekPosition);
            setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
        }
        } else {
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
            setTimeText(TimeFormatter.format(seekPosition));
        } else {
            setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
        }
        }
    }
    };

    /**
     * Registers a list built without tracks (folder, modes, id) as the manager's current playlist,
     * then asks the manager to fill it from the four resource arrays and save it to the JSON file.
     * The reply is PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs meanwhile. The intent
     * is built on the application context rather than on this activity.
     */
    private void expandPlaylist() {
    Intent playlistIntent = new Intent("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio254559_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio254559/radio_playlist_4";

    builder.playMode = Playlist.PlayMode.AUTOMATIC;
    builder.playbackOrder = getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    // The id is the activity's class name, as in the list onCreate builds directly.
    builder.id = getClass().getName();

    Playlist newPlaylist = builder.build();
    Radio254559_PlaylistManager.setCurrentPlaylist(newPlaylist);

    playlistIntent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio254559_track_files);
    playlistIntent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio254559_track_titles);
    playlistIntent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio254559_track_descriptions);
    playlistIntent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio254559_track_types);
    playlistIntent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.FILENAME",
            "Radio254559_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);

    showRefreshAction();
    }

    private boolean needRefreshAction;

    /**
     * Before the options menu exists refreshMenuItem is null, so the request is remembered in
     * startProgressWhenReady and carried out in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
    if (null != refreshMenuItem) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
        startProgressWhenReady = false;
    } else {
        startProgressWhenReady = true;
    }
    }

    private boolean startProgressWhenReady;

    /**
     * Clears the pending flag as well, so a menu created later shows no spinner.
     */
    private void hideRefreshAction() {
    if (null != refreshMenuItem) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
    }

    /**
     * Order matters here: the broadcast manager must exist before onStart registers receivers, and
     * the controls are inflated before the restored status text is put on the title. The playlist
     * is then either built at once or requested from the manager, and colors are finally derived
     * from the theme.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio254559_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
        stub.setLayoutResource(R.layout.radio_controls);

        // NO_ID keeps the id the inflated root has in its layout instead of replacing it.
        stub.setInflatedId(View.NO_ID);
        if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
        }
    }

    // Each button is looked up once and routed to onClick; missing ones are skipped.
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    /* use this setting to improve performance if you know that changes in
     * content do not change the layout size of the RecyclerView
     */
    recyclerView.setHasFixedSize(true);

    /* use a linear layout manager */
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once per instance.
    if (defaultTitleIndex == -1) {
        defaultTitleIndex = ActivityIdResolver.resolve(this);
    }

    boolean trackInfoPending = false;

    // A non-null bundle means recreation; the keys read here match those written in
    // onSaveInstanceState.
    boolean recreate = savedInstanceState != null;

    if (recreate) {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        // A restored pending item means a fetch was interrupted; it also makes the playlist load
        // below pass 0 as its max age.
        trackInfoPending = null != pendingTrackInfoItem;

        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        statusText = savedInstanceState.getString("StatusText");

        // The restored status text is shown at once, before the service reconnects.
        if (null != statusText) {
        setTrackTitle(statusText);
        }

        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean fromNotification = false;

    if (null != intent) {
        // An AutoPlayTrack of -1, or none at all, means no specific track was asked for. A
        // recreated activity leaves the track that plays now alone.
        autoPlayTrack = null == savedInstanceState ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Only a fresh launch that did not come from the notification asks to play row 0.
    autoPlayPending = null == savedInstanceState && !fromNotification;

    /* Build playlist using resources */

    if (!Radio254559_PlaylistManager.isLoadingOrExpanding(this)) {
        // Runs only when the manager is neither loading nor expanding; otherwise the running job's
        // result broadcast reaches the receiver registered in onStart.
        playlistExpandable = Playlist.hasRemoteTracks(this,
        R.array.Radio254559_track_types,
        R.array.Radio254559_track_files);

        // Expandable lists go through the manager and get a refresh menu item.
        if (playlistExpandable) {
        needRefreshAction = true;
        // One day is the max age allowed for the saved playlist file. While a track info fetch or
        // dialog is being restored, 0 is passed instead.
        long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        if (trackInfoPending || showingTrackInfo) {
            maxAgeMillis = 0;
        }
        loadPlaylist(maxAgeMillis);
        } else {
        // Without remote tracks the list is built synchronously from the four resource arrays and
        // shown at once; auto-play waits for the service if it has not connected yet.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio254559/radio_playlist_4";

        builder.addTracks(this,
            R.array.Radio254559_track_files,
            R.array.Radio254559_track_titles,
            R.array.Radio254559_track_descriptions,
            R.array.Radio254559_track_types);

        builder.playMode = Playlist.PlayMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
        }
    } else {
        // On a fresh start during a running manager job the flags are recomputed; on recreation
        // the restored values stand.
        if (!recreate) {
        playlistExpandable = Playlist.hasRemoteTracks(this,
            R.array.Radio254559_track_types,
            R.array.Radio254559_track_files);
        needRefreshAction = playlistExpandable;
        }
        // If expansion is under way, the spinner is requested now so the menu shows it.
        if (Radio254559_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
        }
    }

    // Volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(Radio254559.this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display =
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (null != display) {
        displayRotation = display.getRotation();
    }

    // -1 makes applyToolbarColors take the toolbar theme's icon color.
    applyToolbarColors(-1);
    }

    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio254559_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    return "Radio";
    }

    /**
     * Managed dialogs are created once, reused, and passed through onPrepareDialog before every
     * show. Dialog 2 shows track info; OK or cancel clears showingTrackInfo so it is saved as
     * closed. Dialog 3 is the fetch progress; cancelling it cancels the task and removes the
     * dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                showingTrackInfo = false;
            }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                showingTrackInfo = false;
            }
            })
            .create();
        break;
    case 3:
        {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
            // Only a running task is cancelled; once results have cleared trackInfoTask,
            // cancelling the dialog does nothing more.
            if (null != trackInfoTask) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(3);
            }
            }
        });
        break;
        }
    default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // The title always gets text, falling back to track_has_no_title. Each further section shows
    // its heading, divider and text when its field is non-empty and hides all three otherwise.
    // Nothing is filled unless showingTrackInfo is set.
    if (id == 2) {
        if (showingTrackInfo && null != trackInfoView) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (null != titleText) {
            titleText.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle
                : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
            if (null != artistHeading) {
            artistHeading.setVisibility(View.VISIBLE);
            }
            if (null != artistLine) {
            artistLine.setVisibility(View.VISIBLE);
            }
            if (null != artistText) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != artistHeading) {
            artistHeading.setVisibility(View.GONE);
            }
            if (null != artistLine) {
            artistLine.setVisibility(View.GONE);
            }
            if (null != artistText) {
            artistText.setVisibility(View.GONE);
            }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
            if (null != albumHeading) {
            albumHeading.setVisibility(View.VISIBLE);
            }
            if (null != albumLine) {
            albumLine.setVisibility(View.VISIBLE);
            }
            if (null != albumText) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != albumHeading) {
            albumHeading.setVisibility(View.GONE);
            }
            if (null != albumLine) {
            albumLine.setVisibility(View.GONE);
            }
            if (null != albumText) {
            albumText.setVisibility(View.GONE);
            }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (null != trackInfoYear && trackInfoYear.length() > 0) {
            if (null != yearHeading) {
            yearHeading.setVisibility(View.VISIBLE);
            }
            if (null != yearLine) {
            yearLine.setVisibility(View.VISIBLE);
            }
            if (null != yearText) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != yearHeading) {
            yearHeading.setVisibility(View.GONE);
            }
            if (null != yearLine) {
            yearLine.setVisibility(View.GONE);
            }
            if (null != yearText) {
            yearText.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
            if (null != shoutcastHeading) {
            shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (null != shoutcastLine) {
            shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (null != shoutcastText) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != shoutcastHeading) {
            shoutcastHeading.setVisibility(View.GONE);
            }
            if (null != shoutcastLine) {
            shoutcastLine.setVisibility(View.GONE);
            }
            if (null != shoutcastText) {
            shoutcastText.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
            if (null != descriptionHeading) {
            descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (null != descriptionLine) {
            descriptionLine.setVisibility(View.VISIBLE);
            }
            if (null != descriptionText) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            /* Restore the scroll position once the dialog has been laid out */
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
                });
            }
            return;
            }
        } else {
            if (null != descriptionHeading) {
            descriptionHeading.setVisibility(View.GONE);
            }
            if (null != descriptionLine) {
            descriptionLine.setVisibility(View.GONE);
            }
            if (null != descriptionText) {
            descriptionText.setVisibility(View.GONE);
            }
        }
        return;
        }
    } else if (id == 3) {
        // Chooses a fetch for the pending item: live streams query stream info unless their URI is
        // the recorded failure, assets read tags from the bundled file, and anything else is
        // fetched by URI. trackInfoTask holds the task so dialog cancel and onDestroy can stop it.
        // Without a pending item the failure runnable is posted.
        final AudioItem item = pendingTrackInfoItem;
        if (null != item) {
        if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
            // A failed lookup records this URI as failed, so the next request for it goes
            // straight to the fallback.
            StreamInfoTask.ResultListener streamListener = new StreamInfoListener(this, item);
            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
            trackInfoTask = streamTask;
            streamTask.execute(item.uri);
            return;
            }
            // A URI recorded as failed skips the lookup and shows the station title without a
            // stream section.
            showTrackInfo(item, StreamInfo.empty());
            return;
        }

        InfoCallback tagListener = new TrackInfoCallback(this, item);

        if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(tagListener);
            trackInfoTask = assetTask;
            try {
            String uri = item.uri;
            String folder = playlist.folder;
            // The asset path is folder, slash, uri: folder "Radio254559/radio_playlist_4" and uri
            // "a.mp3" give "Radio254559/radio_playlist_4/a.mp3"; a null or empty folder leaves the
            // uri unchanged.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(getAssets().openFd(path));
            return;
            } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (null != handler) {
                handler.post(new ShowTrackInfoTask(this, item));
            }
            return;
            }
        }

        RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
        trackInfoTask = remoteTask;
        remoteTask.execute(item.uri);
        return;
        }
        if (null != handler) {
        handler.post(new TrackInfoFailedRunnable(this));
        }
    }
    }

    /**
     * Share becomes an always-visible action. The refresh item stays only for expandable lists,
     * and a spinner requested before the menu existed starts now. The base class finishes through
     * its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareActionEnabled) {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (null != shareItem) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
    } else {
        menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (startProgressWhenReady) {
        showRefreshAction();
        }
    } else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here; the shuffle items change the order but report
     * unhandled, so the base class also sees them, as it does unknown items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    // Answers with the no-current-track toast whatever the state.
    case R.id.goto_current_track:
        Toast.makeText(Radio254559.this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();

        handled = true;
        break;
    case R.id.repeat_mode_off:
        if (null != playlist) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        }
        break;
    case R.id.repeat_mode_single:
        if (null != playlist) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        }
        break;
    case R.id.repeat_mode_all:
        if (null != playlist) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        }
        break;
    case R.id.refresh:
        // The scroll position is saved first so the refreshed list can return to it.
        saveListPosition();
        expandPlaylist();
        handled = true;
        break;
    case R.id.stop:
        if (null != audioService) {
        Intent stopIntent = new Intent(audioService.getActionStop(), null, this,
            audioService.getClass());
        startService(stopIntent);
        }
        handled = true;
        break;
    // Share text: the service's now-playing text when it has a track, ignoring the no_track
    // placeholder and adding the URI of remote items; otherwise the current row via
    // buildNowPlayingText; and, if still empty, the activity title.
    case R.id.share:
        {
        String message = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
        String text = audioService.getNowPlayingText();

        if (null != text && text.length() > 0 &&
            !text.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, text);
        }
        AudioItem ae = audioService.getCurrentItem();
        if (null != ae && ae.isRemote()) {
            if (message.length() > 0) {
            message += " ";
            }
            message += ae.uri;
        }
        } else if (null != playlist && playlist.getCurrentIndex() != -1) {
        message = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (message.length() == 0) {
        message = getString(R.string.listening_to,
            ActivityIdResolver.getTitle(this, defaultTitleIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(intent);
        handled = true;
        break;
        }
    case R.id.shuffle_mode_off:
        setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
        break;
    case R.id.shuffle_mode_on:
        setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
        break;
    default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returning from the write-settings screen; the grant is read from canWriteSettings rather
     * than from resultCode, and a pending request either continues or is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    /* Returning from the system screen that grants the write settings permission */
    if (requestCode == 50) {
        if (canWriteSettings()) {
        // Both pending values must still be set, since the dialog's cancel path resets them.
        if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
            setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionPosition);
        }
        } else {
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case 1:
        // grantResults is empty when the request was interrupted, hence the length check.
        // pendingPermissionPosition carries the row position saved before the request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
    case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
    case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
    default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared after every result, including codes passed on to the base class.
    pendingPermissionRequest = -1;
    pendingPermissionPosition = -1;
    }

    @Override
    public void onBackPressed() {
    super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(Radio254559.this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
    if (null != trackInfoTask) {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
    }

    /**
     * The list position is saved on every pause, and isRetaining is reset.
     */
    @Override
    public void onPause() {
    super.onPause();

    saveListPosition();

    isRetaining = false;
    }

    @Override
    public void onResume() {
    super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    }

    /**
     * Keys mirror those read in onCreate. The dialog's scroll offset is read from the live view
     * only while it is showing; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);

        if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is retaining this instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    isRetaining = true;
    return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable lists the manager's stored status decides: EXPANDED runs the expansion again
     * and SAVED reloads with a one-day max age; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
        AdManager.onActivityRestart();

        LoadStatus status = Radio254559_PlaylistManager.readStatus(this);
        if (status == LoadStatus.EXPANDED) {
        expandPlaylist();
        } else if (status == LoadStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * The manager saves whatever its current playlist is, so the field is registered there before
     * the SAVE request starts.
     */
    private void savePlaylistToFile() {
    Intent playlistIntent =
        new Intent("com.mivorio.dev665279.app933710.Radio254559.PlaylistManager.action.SAVE",
               null, this, Radio254559_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev665279.app933710.PlaylistManager.extra.FILENAME",
            "Radio254559_playlist.json");
    Radio254559_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
    }

    /**
     * Each tick flips the time label between visible and invisible; it starts on Paused and is
     * stopped, with the label forced visible, on the other states.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
    public void run() {
        if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
        }
    }
    });

    private boolean blinkVisible = false;

    /**
     * Saves expandable lists unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds whenever a bind was requested even if not yet connected, unregisters the
     * receivers, and drops cached views so the next start looks them up again. The spinner is
     * hidden as well.
     */
    @Override
    public void onStop() {
    super.onStop();

    if (playlistExpandable &&
        !Radio254559_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistToFile();
    }

    if (null != cacheSyncTask) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }
    if (serviceBound || bindRequested) {
        unbindService(audioServiceConnection);
        serviceBound = false;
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
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
    }

    /**
     * Keeps statusText in step with the label, since it is saved with the instance and compared
     * against no_track when playback stops.
     */
    private void setTrackTitle(String status) {
    statusText = status;

    if (null == trackTitleView) {
        trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (null != trackTitleView) {
        trackTitleView.setText(status);
    }
    }

    /**
     * Looks the label up lazily; a missing view is skipped.
     */
    private void setTimeText(String text) {
    if (null == timeCurrentView) {
        timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (null != timeCurrentView) {
        timeCurrentView.setText(text);
    }
    }

    /**
     * Checks cache entries against files on disk in the background and, when anything changed,
     * refreshes the list rows in onPostExecute. The activity field is read throughout, so it has
     * to be set before execute. A null list or cache service returns false at once.
     */
    final class CacheSyncTask extends AsyncTask {
    Radio254559 activity;

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean playingOurPlaylist = false;
        boolean updatedUi = false;

        if (activity.playlist == null || activity.audioCacheService == null) {
        return updatedUi;
        }

        // Connectivity is sampled once, and connected is part of each file check: while offline
        // every loaded entry is marked not loaded and every unloaded DOWNLOADED entry goes back to
        // NONE.
        boolean connected = ConnectivityChecker.isConnected();
        boolean wifi = ConnectivityChecker.isWifiConnected();

        if (activity.audioService != null) {
        playingOurPlaylist = activity.playlist
            .isSamePlaylist(activity.audioService.getPlaylist());

        // isCurrentTrack matters only together with playingOurPlaylist below, so the empty item is
        // used when another list is playing.
        AudioItem curAe =
            playingOurPlaylist ? activity.audioService.getCurrentItem()
                           : AudioItem.empty();

        for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
            AudioItem ae = activity.playlist.getItem(i);

            if (ae == null) {
            continue;
            }

            String key = ae.uri;
            boolean isCurrentTrack = ae.isSameTrack(curAe);

            if (activity.audioCacheService.contains(key)) {
            CacheItem ci = activity.audioCacheService.getItem(key);

            // A loaded entry whose file is gone becomes not loaded; a DOWNLOADED entry not yet
            // loaded becomes loaded if its file exists and NONE if not.
            if (ci.loaded) {
                boolean downloaded = connected && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), ci.fileName).exists();

                if (!downloaded) {
                activity.audioCacheService.setLoaded(key, false);
                updatedUi = true;
                }
            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                boolean downloaded = connected && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), ci.fileName).exists();

                if (downloaded) {
                activity.audioCacheService.setLoaded(key, true);
                } else {
                activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                }
                updatedUi = true;
            }

            CacheItem.CacheState cacheState = ci.state;

            // On Wi-Fi, queued entries start downloading if the item is downloadable and not a
            // live stream; a PLAYING or STREAMING mark on a row that is not the current track of
            // this list becomes STOPPED.
            if (wifi && cacheState == CacheItem.CacheState.QUEUED) {
                if (ae.isDownloadable() && !ae.type.isLiveStream()) {
                activity.audioCacheService.requestDownload(ae.uri);
                }
            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                if (!playingOurPlaylist || !isCurrentTrack) {
                activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                updatedUi = true;
                }
            }
            }
            // The current row gets STREAMING, PLAYING or PAUSED from the service; any other
            // service state leaves it unchanged.
            if (playingOurPlaylist && isCurrentTrack) {
            CacheItem.CacheState saveState = null;

            if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                saveState = CacheItem.CacheState.STREAMING;
                } else {
                saveState = CacheItem.CacheState.PLAYING;
                }
            } else if (activity.audioService.isPaused()) {
                saveState = CacheItem.CacheState.PAUSED;
            }
            if (saveState != null) {
                activity.audioCacheService.setState(key, saveState);
                updatedUi = true;
            }
            }
        }
        } else {
        // Without a service only the file checks run.
        for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
            AudioItem ae = activity.playlist.getItem(i);
            if (ae == null) {
            continue;
            }
            String key = ae.uri;
            if (activity.audioCacheService.contains(key)) {
            CacheItem ci = activity.audioCacheService
                .getItem(key);
            if (ci.loaded) {
                boolean downloaded = connected && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), ci.fileName).exists();

                if (!downloaded) {
                activity.audioCacheService.setLoaded(key, false);
                updatedUi = true;
                }
            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                boolean downloaded = connected && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), ci.fileName).exists();

                if (downloaded) {
                activity.audioCacheService.setLoaded(key, true);
                } else {
                activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                }
                updatedUi = true;
            }
            }
        }
        }

        return updatedUi;
    }

    @Override
    protected final void onPostExecute(Object param) {
        // doInBackground returns a boolean on every path, so the cast holds; a cancelled task
        // skips the refresh.
        boolean updatedUi = (Boolean) param;
        if (!isCancelled()) {
        if (updatedUi && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
            adapter.notifyDataSetChanged();
            }
        }
        }
    }
    }

    boolean showingTrackInfo;

    /**
     * Play hands this list to the service and starts the current row; pause and stop forward to
     * the service. Previous and next go through the service when it plays this list, and otherwise
     * only move the local cursor and redraw rows. Shuffle toggles the order; repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
    if (null == v) {
        return;
    }
    switch (v.getId()) {
    case R.id.play:
        if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getActionPlay(), null, this,
            audioService.getClass());
        // 0 is sent when there is no playlist.
        int trackPosition = 0;
        if (null != playlist) {
            trackPosition = playlist.getCurrentIndex();
        }
        intent.putExtra("com.mivorio.dev665279.app933710.extra.TRACK_INDEX", trackPosition);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.PLAYER_TYPE", 3);
        startService(intent);

        }
        break;
    case R.id.pause:
        if (audioService != null) {
        Intent intent = new Intent(audioService.getActionPause(), null, this,
            audioService.getClass());
        startService(intent);
        }
        break;
    case R.id.stop:
        if (audioService != null) {
        Intent intent = new Intent(audioService.getActionStop(), null, this,
            audioService.getClass());
        startService(intent);
        }
        break;
    case R.id.prev:
        if (isPlayingOurPlaylist()) {
        Intent intent = new Intent(audioService.getActionPrevious(), null, this,
            audioService.getClass());
        startService(intent);
        } else {
        if (null != playlist) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
            adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(Radio254559.this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
        }
        break;
    case R.id.next:
        if (isPlayingOurPlaylist()) {
        Intent intent = new Intent(audioService.getActionNext(), null, this,
            audioService.getClass());
        startService(intent);
        } else {
        if (null != playlist) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
            adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(Radio254559.this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
        }
        break;
    case R.id.indicator_shuffle:
        Playlist.PlaybackOrder order = getPlaybackOrder();

        if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
        setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        } else {
        setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
        break;
    case R.id.indicator_repeat:
        // With no list the cycle starts from OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode mode = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
        case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
        break;
        case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
        break;
        case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
        break;
        default:
        break;
        }
        break;
    default:
        break;
    }
    }

    /**
     * Exactly one of play and pause is visible: pause only when show is true and the service plays
     * this list.
     */
    private void updatePlayPauseButtons(boolean show) {
    boolean isCurrentPlaylist = show && isPlayingOurPlaylist();

    if (null == playButton) {
        playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
        if (isCurrentPlaylist) {
        playButton.setVisibility(View.GONE);
        } else {
        playButton.setVisibility(View.VISIBLE);
        }
    }
    if (null == pauseButton) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
        if (isCurrentPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
        } else {
        pauseButton.setVisibility(View.GONE);
        }
    }
    }

    private boolean shareActionEnabled = true;

    /**
     * Acts only while the service plays this list. The title is set here only when the cached
     * title view is null, which playTrack and onStop arrange; the time text is refreshed and,
     * while playing, the per-second updater is scheduled.
     */
    void updatePlaybackUi() {
    if (null == audioService || !isPlayingOurPlaylist()) {
        return;
    }

    if (audioService.hasCurrentTrack()) {
        if (null == trackTitleView) {
        setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        String currentString = "0:00";

        if (position != -1) {
        currentString = TimeFormatter.format(position);
        }

        setTimeText(currentString);

        if (audioService.isPlaying() && null != timeCurrentView) {
        timeCurrentView.postDelayed(progressUpdater, 1000);
        }
    } else {
        setTimeText("0:00");
    }

    updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    protected boolean isDetailActivity() {
    return false;
    }

    /**
     * Custom receiver for receiving messages from the AudioService.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
        public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Every broadcast is ignored while the service is on another list.
        if (!isPlayingOurPlaylist()) {
        return;
        }

        if ("com.mivorio.dev665279.app933710.broadcast.STATE_CHANGED".equals(action)) {
        String stateString =
            intent.getStringExtra("com.mivorio.dev665279.app933710.extra.STATE");
        // valueOf throws for a missing or unknown state name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

        // Preparing and Playing show pause and a steady time; Paused shows play and blinks the
        // time; Stopped resets seek bar and time and blanks the title. Rows are redrawn afterwards
        // for every state.
        switch (state) {
        case Preparing:
            if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (null != timeBlinker && null != timeCurrentView) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
            seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

        case Paused:
            updatePlayPauseButtons(false);

            if (null != timeBlinker) {
            timeBlinker.start();
            }
            break;

        case Stopped:
            if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
            seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);

            if (null != timeBlinker && null != timeCurrentView) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            }

            // The title is blanked unless it already shows the no_track placeholder.
            if (null != statusText &&
                !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
            }
            break;

        case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);

            if (null != timeBlinker && null != timeCurrentView) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;

        default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
        } else if ("com.mivorio.dev665279.app933710.broadcast.POSITION_CHANGED".equals(action)) {
        // The broadcast's SEEK_POSITION, 0 if absent, moves the seek bar when there is one and
        // updates the time text in both cases.
        if (seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev665279.app933710.extra.SEEK_POSITION", 0);

            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
        } else {
            int position = intent.getIntExtra("com.mivorio.dev665279.app933710.extra.SEEK_POSITION", 0);

            setTimeText(TimeFormatter.format(position));
        }
        } else if ("com.mivorio.dev665279.app933710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes no_track. While stopped, a non-empty text is blanked unless the
        // current title is the placeholder, matching the Stopped state handling.
        String status = intent.getStringExtra(
                "com.mivorio.dev665279.app933710.extra.NOW_PLAYING_TEXT");
        if (null == status || status.length() == 0) {
            status = getString(R.string.no_track);
        } else {
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                status = "";
            }
            }
        }
        setTrackTitle(status);
        } else if ("com.mivorio.dev665279.app933710.broadcast.TRACK_CHANGED"
        .equals(action)) {

        } else if ("com.mivorio.dev665279.app933710.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message changes nothing.
        String errorMessage =
            intent.getStringExtra("com.mivorio.dev665279.app933710.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
            setTrackTitle(errorMessage);
        }
        }
    }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
    }

    /**
     * Each entry's item id is the row position and its group id the action: 6 track info, 1
     * ringtone (which also needs telephony), 2 notification, 3 alarm, 4 share.
     * onContextItemSelected decodes both. An invalid row adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
        return;
    }

    AudioItem ae = playlist.getItem(position);

    if (null != ae) {
        menu.setHeaderTitle(ae.title);
        menu.add(6, position, 0,
                 R.string.audio_context_menu_track_info);
    } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0,
        R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) {
        menu.add(2, position, 0,
        R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
        menu.add(3, position, 0,
        R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
        menu.add(4, position, 0,
        R.string.audio_context_menu_share);
    }
    }

    /**
     * The row comes from the item id and the action from the group id; -1 goes to the base class.
     * Sound actions check the write-settings grant first, and cache actions use the bound cache
     * service or send it an intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;
    int position = item.getItemId();

    if (position == -1) {
        return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
    case 6:
        {
        if (playlist != null) {
            AudioItem selection = playlist.getItem(position);

            if (selection != null) {
            // Stored before showDialog(3) because onPrepareDialog reads it to choose the fetch.
            pendingTrackInfoItem = selection;
            showDialog(3);
            }
        }
        }
        break;
    case 1:
        if (ringtoneEnabled) {
        if (canWriteSettings()) {
            setRingtoneWithPermission(1, position);
        } else {
            requestWriteSettings(1, position);
        }
        }
        break;
    case 2:
        if (notificationEnabled) {
        if (canWriteSettings()) {
            setRingtoneWithPermission(2, position);
        } else {
            requestWriteSettings(2, position);
        }
        }
        break;
    case 3:
        if (alarmEnabled) {
        if (canWriteSettings()) {
            setRingtoneWithPermission(3, position);
        } else {
            requestWriteSettings(3, position);
        }
        }
        break;
    case 4:
        if (shareEnabled) {
        Intent intent = null;
        String msg = null;

        if (playlist != null) {
            AudioItem ae = playlist.getItem(position);

            if (null != ae) {
            msg = buildNowPlayingText(ae);
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to,
                        ActivityIdResolver.getTitle(this, defaultTitleIndex));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            } else {
            Toast.makeText(Radio254559.this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio254559.this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
        if (null != intent) {
            startActivity(intent);
        }
        }
        break;
    case 11:
        if (playlist != null) {
        AudioItem ae = playlist.getItem(position);
        if (ae != null && ae.isDownloadable() && !ae.type.isLiveStream()) {
            // Fresh request codes keep this PendingIntent from matching an earlier one, which
            // getService with flags 0 would return unchanged, old extras included.
            int requestCode = RequestCodeGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = ae.title;
            // The play intent carries the row, player type, playlist id, manager prefix, an
            // optional title and a PendingIntent for the manager's load of the JSON file.
            Intent playIntent = new Intent("com.mivorio.dev665279.app933710.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev665279.app933710.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev665279.app933710.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev665279.app933710.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev665279.app933710.extra.PLAYLIST_MANAGER_PREFIX",
                Radio254559_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev665279.app933710.extra.TITLE", title);
            }
            Intent loadIntent = Radio254559_PlaylistManager.createLoadIntent(this,
                "Radio254559_playlist.json");
            playIntent.putExtra("com.mivorio.dev665279.app933710.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingPlay != null) {
            // The download goes through the bound cache service if there is one, else through a
            // DOWNLOAD intent; either way the play PendingIntent goes along for autoplay.
            if (audioCacheService != null) {
                audioCacheService.download(ae.uri, false, true, pendingPlay);
            } else {
                Intent downloadIntent = new Intent("com.mivorio.dev665279.app933710.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev665279.app933710.extra.FROM_URI", ae.uri);
                downloadIntent.putExtra("com.mivorio.dev665279.app933710.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev665279.app933710.extra.AUTOPLAY_INTENT", pendingPlay);
                startService(downloadIntent);
            }
            } else {
            Toast.makeText(Radio254559.this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
            }
        }
        }
        break;
    case 12:
        if (playlist != null) {
        AudioItem ae = playlist.getItem(position);
        // Download without autoplay, only for downloadable items that are not live streams.
        if (ae != null && ae.isDownloadable() && !ae.type.isLiveStream()) {
            if (audioCacheService == null) {
            Intent downloadIntent = new Intent("com.mivorio.dev665279.app933710.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev665279.app933710.extra.FROM_URI", ae.uri);
            downloadIntent.putExtra("com.mivorio.dev665279.app933710.extra.AUTOPLAY", false);
            startService(downloadIntent);
            } else {
            audioCacheService.requestDownload(ae.uri);
            }
        }
        }
        break;
    case 13:
        if (playlist != null && audioCacheService != null) {
        AudioItem ae = playlist.getItem(position);
        if (ae != null) {
            audioCacheService.cancelDownload(ae.uri);
        }
        }
        break;
    case 14:
    case 15:
        playTrack(position);
        break;
    // Pause and stop act only when the service is on this list and the row is its current one.
    case 16:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
        }
        break;
    case 17:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
        }
        break;
    // Deleting the current track stops playback first, then removes the cache entry by item key;
    // other rows need only the cache service. Rows redraw when something was deleted.
    case 18:
        if (audioService != null && playlist != null) {
        boolean changed = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
            audioCacheService.deleteCached(playlist.getItemKey(position));
            }
            changed = true;
        } else if (audioCacheService != null) {
            audioCacheService.deleteCached(playlist.getItemKey(position));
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
    // Deletes the cached file by URI, through the bound service or by a DELETE intent.
    case 19:
        if (playlist != null) {
        AudioItem ae = playlist.getItem(position);
        if (ae != null) {
            if (audioCacheService == null) {
            Intent deleteIntent = new Intent("com.mivorio.dev665279.app933710.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev665279.app933710.extra.FROM_URI", ae.uri);
            startService(deleteIntent);
            } else {
            audioCacheService.deleteCached(ae.uri);
            }
        }
        }
        break;
    default:
        result = super.onContextItemSelected(item);
        break;
    }

    return result;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
     * playing.
     */
    @Override
    public final void onItemClick(int position) {
    if (position < 0) {
        return;
    }

    playTrack(position);

    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
    return true;
    }

    @Override
    protected void setContentView() {
    setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
    }

    /**
     * Last text put on the title label, or restored from the saved state; null until then.
     */
    private String statusText;

    /**
     * The swatch colors the controls' background and is kept in toolbarSwatchColor; the toolbar
     * color then tints buttons and texts through applyToolbarColors, where -1 falls back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    // A swatch color of -1 leaves the controls' background unchanged.
    if (swatchColor != -1) {
        toolbarSwatchColor = swatchColor;

        LinearLayout linearLayout =
                (LinearLayout) findViewById(R.id.music_controls);

        if (null != linearLayout) {
            linearLayout.setBackgroundColor(toolbarSwatchColor);
        }
    }

    applyToolbarColors(toolbarColor);
    }

    }
