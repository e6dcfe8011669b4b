/*
 * Runs queued HTTP downloads one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the source URI and target path from the
 * intent. downloadFile then resolves the target file, holds a Wi-Fi lock, opens the connection
 * through HttpUtils and streams the body through a ProgressListener. A CANCEL intent is handled in
 * onStartCommand before it is queued, and flags both this service and the current listener through
 * volatile fields. Every broadcast carries the requesting intent's extras plus the source URI, so
 * receivers can tell requests apart.
 */
package com.mivorio.dev665279.app933710;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * URI and timestamp of the download in progress, written by the worker thread and read by
	 * onStartCommand to match cancel requests.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;
	ProgressListener progressListener;
	/**
	 * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
	 * returns, to send CANCELLED instead of DOWNLOADED.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	private static final String ACTION_CANCEL = "com.mivorio.dev665279.app933710.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev665279.app933710.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev665279.app933710.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev665279.app933710.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev665279.app933710.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev665279.app933710.FileDownloader.broadcast.CANCELLED";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev665279.app933710.extra.TIMESTAMP";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev665279.app933710.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev665279.app933710.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev665279.app933710.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev665279.app933710.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev665279.app933710.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev665279.app933710.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev665279.app933710.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev665279.app933710.extra.ERROR_MESSAGE";

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flagging the listener too lets a running transfer see the cancellation through
		// onProgress while the service is torn down.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					final String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
					final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
					// a cancel request older than the current download is ignored
					boolean timestampOk = timestamp == 0 || FileDownloader.this.timestamp == 0 || timestamp >=
							FileDownloader.this.timestamp;
					// A cancel without a source URI stops whatever is running, and an empty URI
					// matches nothing. Example: for the same URI and a download stamped 2000, a
					// cancel stamped 1500 is ignored, while 2000, 2500 or 0 cancel it.
					if (sourceUri == null || (sourceUri.length() > 0 && sourceUri.equals(FileDownloader.this.sourceUri) && timestampOk)) {
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						broadcastCancelled(FileDownloader.this.sourceUri, intent);
						stopSelf();
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand queues a CANCEL as well; it starts no download.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without this extra, an existing file is replaced.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// Both values are required, and in this case the error broadcast may carry a null source
		// URI.
		if (sourceUri == null || toPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File targetFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// This is checked before the null test, so a cancelled download reports CANCELLED whether
		// downloadFile returned a file or null.
		if (cancelled) {
			broadcastCancelled(sourceUri, intent);
			return;
		}

		// A null result here means downloadFile has already broadcast an error.
		if (targetFile != null) {
			broadcastDownloaded(sourceUri, targetFile.getAbsolutePath(), intent);
		}
	}

	/**
	 * Returns the written file, or the existing file when overwrite is off, or null after an
	 * IOException. An IllegalArgumentException from an unguessable filename is not caught here.
	 */
	private File downloadFile(String spec, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent
			sourceIntent) {
		if (spec == null || path == null) {
			return null;
		}
		File target = new File(path);

		// A directory target gets a filename guessed from the URL; for example, a URL ending in
		// /files/report.pdf is saved as report.pdf inside it.
		if (target.isDirectory()) {
			String filename = URLUtil.guessFileName(spec, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			target = new File(target, filename);
		}
		// Returning here skips the DOWNLOADING broadcast, so an existing file goes straight to
		// DOWNLOADED.
		if (!overwrite && target.exists()) {
			return target;
		}

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Because the lock is not reference counted, the single release in finally frees
				// it no matter how many acquires happened.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException uoe) {
					// A failed acquire is only logged, and the download goes on without the lock.
					uoe.printStackTrace();
				}
			}

			String targetPath = target.getAbsolutePath();
			broadcastDownloading(spec, targetPath, sourceIntent);
			// Kept in a field so onStartCommand and onDestroy can flag this transfer from another
			// thread; the copied intent supplies the extras for its progress broadcasts.
			progressListener = new ProgressListener(spec, new Intent(sourceIntent));
			ProgressListener listener = progressListener;
			if (spec == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// FileNotFoundException is an IOException, so the catch below turns it into an
				// error broadcast carrying this message.
				if (unacceptableMimeTypes != null && HttpUtils.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpUtils.downloadToFile(connection, target, listener);
			}
			return target;
		} catch (IOException e) {
			e.printStackTrace();
			// The message comes from the exception and may be null.
			broadcastError(spec, e.getMessage(), sourceIntent);
			return null;
		} finally {
			// Runs on success, on error and on uncaught runtime exceptions, so the Wi-Fi lock
			// never outlives the call.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	/**
	 * Receives size and progress callbacks from HttpUtils during one transfer, broadcasts
	 * progress, and reports back the cancel flag that the service sets.
	 */
	final class ProgressListener implements HttpUtils.DownloadListener {
		private long totalBytes;
		private String fromUri;
		private Intent sourceIntent;
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize() {
			// The size is 5 percent of the total, never below 2 MiB. A total of 100,000,000 bytes
			// gives 5,000,000, while 10,000,000 gives 500,000 and so 2,097,152.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
			}
			// Once the flag is set, no further progress broadcasts are sent, and true is returned
			// to the caller.
			return cancelled;
		}
	}

	/**
	 * Each broadcast helper first copies the requesting intent's extras, then sets FROM_URI and
	 * its own values so that these override the copied ones.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			broadcast.putExtras(sourceIntent);
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			broadcast.putExtras(sourceIntent);
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			broadcast.putExtras(sourceIntent);
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastCancelled(String fromUri, Intent sourceIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			broadcast.putExtras(sourceIntent);
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			broadcast.putExtras(sourceIntent);
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}
}
