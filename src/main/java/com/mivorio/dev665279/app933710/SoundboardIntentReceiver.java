/*
 * Receives broadcasts and discards each one; onReceive does no work for any intent.
 */
package com.mivorio.dev665279.app933710;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts are intentionally ignored
	}
}
