/*
 * Gates an activity on one stored boolean. beenAgreed reads the boolean from a private preferences
 * file, and show returns at once when it is set. Otherwise show loads the text from a raw resource
 * and opens a dialog that can't be cancelled, so only a button closes it.
 */
package com.pelvatec.presto.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.pelvatec.presto.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the EULA until the user accepts it. Accepting stores the answer; refusing closes the
 * activity.
 */
public class Eula {
	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	public static boolean beenAgreed(Context context) {
		return context.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE).getBoolean(
				PREFERENCE_EULA_ACCEPTED, false);
	}

	public static void show(final Activity activity) {
		if (beenAgreed(activity)) {
			return;
		}
		// Stays empty if the resource can't be read, and the dialog still shows with both buttons.
		String text = "";
		try {
			InputStream in = activity.getResources().openRawResource(R.raw.eula);
			text = new String(in.readAllBytes());
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.eula_title)
				.setMessage(text)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sp = activity.getSharedPreferences(PREFERENCES_EULA,
								Context.MODE_PRIVATE);
						// commit writes synchronously, so a beenAgreed call right after this sees
						// true.
						sp.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
					}
				})
				.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing is stored on refusal, so the dialog shows again on the next
						// call.
						activity.finish();
					}
				})
				.show();
	}
}
