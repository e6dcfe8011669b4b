package com.mivorio.dev665279.app933710;

import android.os.AsyncTask;

/**
 * Base of the background look-ups behind the track-info dialog, so a screen can keep and cancel
 * whichever one is running.
 */
abstract class AudioInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
