/*
 * Sends an email through IntentHelper, using an address, subject and body read from the
 * application context's string resources.
 */
package com.mivorio.dev665279.app933710;

import android.content.Context;
import android.content.res.Resources;

public class Email29900 {
	public void runIntent(Context context) {
		Resources resources = context.getApplicationContext().getResources();
		IntentHelper.sendEmail(context, resources.getString(R.string.Email29900_address), resources.getString(
				R.string.Email29900_subject), resources.getString(R.string.Email29900_text));
	}
}
