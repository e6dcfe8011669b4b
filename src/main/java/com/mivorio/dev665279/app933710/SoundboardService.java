/*
 * An AudioService subclass that maps soundboard action strings to playback calls, manages audio
 * focus and pauses when output becomes noisy. onStartCommand dispatches each intent action to
 * restart, pause, skip, stop, rewind, playUrl or one of the conditional variants, and it returns
 * START_NOT_STICKY on every path. A receiver registered in onCreate and unregistered in onDestroy
 * builds a PAUSE intent when audio becomes noisy and passes it back through onStartCommand. Focus
 * is requested and released through focusHelper. The Android O path uses an AudioFocusRequest and
 * the older path uses a stream type, and both update the shared focusState.
 */
package com.mivorio.dev665279.app933710;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/*
 * Service that plays soundboard sounds requested through intents.
 */

public class SoundboardService extends AudioService {
	// Receive broadcasts so we can pause if the headphone is unplugged
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Calls onStartCommand directly instead of sending the intent, so the pause runs right
			// away and the component class in the intent plays no part in routing.
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent pauseIntent = new Intent("com.mivorio.dev665279.app933710.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev665279.app933710.extra.IGNORE_PAUSE_IF_STOPPED", true);
				SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	/**
	 * Built lazily once and then reused, so releaseFocus hands focusHelper the same object that
	 * requestFocus used.
	 */
	protected AudioFocusRequest focusRequest = null;

	// Settings
	@Override
	public final String getActionPlay() {
		// These action strings must match the ones onStartCommand compares against, or a request
		// built from a getter won't be dispatched.
		return "com.mivorio.dev665279.app933710.soundboard.action.PLAY";
	}

	@Override
	public final String getActionPause() {
		return "com.mivorio.dev665279.app933710.soundboard.action.PAUSE";
	}

	@Override
	public final String getActionStop() {
		return "com.mivorio.dev665279.app933710.soundboard.action.STOP";
	}

	@Override
	public final String getActionSkip() {
		return "com.mivorio.dev665279.app933710.soundboard.action.SKIP";
	}

	@Override
	public final String getActionRewind() {
		return "com.mivorio.dev665279.app933710.soundboard.action.REWIND";
	}

	@Override
	final int getForegroundType(){
		return 1;
	}

	@Override
	final int getIdleType(){
		return 2;
	}

	@Override
	final void restart(Intent intent) {
		// Seeks to 0 only when already playing and the player supports seeking, then hands the
		// intent to the superclass restart either way.
		if (state == PlaybackState.Playing && player != null && player.hasCapability(AudioPlayer.Capability.SEEK_TO)) {
			player.seekTo(0);
		}
		super.restart(intent);
	}

	// Methods Interface
	@Override
	protected final void onAudioPaused() {
	}

	@Override
	protected final void onAudioStopped() {
	}

	@Override
	protected final void onAudioCompleted() {
	}

	@Override
	protected final void onAudioError() {
	}

	@Override
	protected final void onPlaybackTick(String type, long position) {
	}

	@Override
	protected final void onTrackChanged(String type) {
	}

	// Service Interface
	@Override
	final AudioFocusRequest getFocusRequest() {
		if (focusRequest == null) {
			// Transient, duck-able gain that accepts delayed gain and pauses rather than ducks. It
			// is only reached on the Android O branches, because the builder needs API 26.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}
		return focusRequest;
	}

	@Override
	final void releaseFocus() {
		// Moves to NO_FOCUS only when focus was held and abandoning succeeded; otherwise
		// focusState is left as it was.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == AudioFocus.FOCUSED && focusHelper != null && focusHelper.abandonFocus(getFocusRequest())) {
				focusState = AudioFocus.NO_FOCUS;
			}
		} else {
			if (focusState == AudioFocus.FOCUSED && focusHelper != null && focusHelper.abandonFocus()) {
				focusState = AudioFocus.NO_FOCUS;
			}
		}
	}

	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Skips the request when already FOCUSED, so repeated calls don't request focus twice;
			// before O, focus is requested for STREAM_MUSIC.
			if (focusState != AudioFocus.FOCUSED && focusHelper != null && focusHelper.requestFocus(getFocusRequest())) {
				focusState = AudioFocus.FOCUSED;
			}
		} else {
			if (focusState != AudioFocus.FOCUSED && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = AudioFocus.FOCUSED;
			}
		}
	}

	// Overrides
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<SoundboardService>(this);
	}

	// Lifecycle
	@Override
	public void onCreate() {
		// Create the service
		super.onCreate();

		// Register to receive headphone-unplugged intents
		try {
			// Registered on the application context to match the unregister call. Errors are
			// swallowed, for example the IllegalArgumentException from unregistering a receiver
			// that was never registered.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {

		// Stop the service
		super.onDestroy();

		// Unregister from headphone-unplugged intents
		try {
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) {
		}

	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Service is at the playing state
		setState(PlaybackState.Playing);

		// Notify
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

		startProgressUpdates();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sanity - Make sure the intent is delivered
		if (intent == null) {
			return START_NOT_STICKY;
		}

		String action = intent.getAction();
		// Unknown actions match no branch and do nothing. URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED
		// have no getter counterparts.
		if ("com.mivorio.dev665279.app933710.soundboard.action.PLAY".equals(action)) {
			restart(intent);
		} else if ("com.mivorio.dev665279.app933710.soundboard.action.PAUSE".equals(action)) {
			pause(true);
		} else if ("com.mivorio.dev665279.app933710.soundboard.action.SKIP".equals(action)) {
			skip();
		} else if ("com.mivorio.dev665279.app933710.soundboard.action.STOP".equals(action)) {
			stop();
		} else if ("com.mivorio.dev665279.app933710.soundboard.action.REWIND".equals(action)) {
			rewind();
		} else if ("com.mivorio.dev665279.app933710.soundboard.action.URL".equals(action)) {
			playUrl(intent);
		} else if ("com.mivorio.dev665279.app933710.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
			pauseIfPlaying();
		} else if ("com.mivorio.dev665279.app933710.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
			playIfPaused(intent);
		}

		// If we get killed, do not recreate this service
		return START_NOT_STICKY;
	}

}
