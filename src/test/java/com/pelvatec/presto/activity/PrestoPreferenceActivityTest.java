/*
 * Each test opens the settings activity through open(), which first registers the licence service
 * so the screen's bind finds a binder, then idles the main looper so dialogs posted at start
 * appear. Dialogs are found by title among all shown dialogs, polling because the licence answer
 * can come late, and ShadowDialog.reset clears that list before a reopened screen is checked.
 * Trial and full builds take different branches in the licence test.
 */
package com.pelvatec.presto.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.pelvatec.presto.Host;
import com.pelvatec.presto.R;
import com.pelvatec.presto.licensing.CheckLicenseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen: EULA, settings, licence check and options menu. */
@RunWith(RobolectricTestRunner.class)
public class PrestoPreferenceActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private void acceptEula() {
		app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
	}

	private PrestoPreferenceActivity open() {
		// Without the licence service registered with the shadow application, the screen's bind to
		// it would get no binder.
		Host.serve(CheckLicenseService.class);
		PrestoPreferenceActivity a = Robolectric.buildActivity(PrestoPreferenceActivity.class).setup().get();
		Host.idle();
		return a;
	}

	private AlertDialog shown(int title) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			// Matches on title text, so among dialogs with the same title the first one shown is
			// returned; null when none matches.
			if (d instanceof AlertDialog && app.getString(title).equals(shadowOf((AlertDialog) d).getTitle().toString())) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private AlertDialog dialogTitled(int title) throws Exception {
		// Polls because the dialog can come from a callback that lands after setup, such as the
		// licence answer; fails after ten seconds.
		assertTrue(Host.await(() -> shown(title) != null));
		return shown(title);
	}

	private void click(AlertDialog d, int button) {
		// Idling after the click runs whatever the button's handler posted to the main looper
		// before the next assertion.
		d.getButton(button).performClick();
		Host.idle();
	}

	@Test
	public void theEulaShowsUntilAcceptedAndRefusingClosesTheScreen() throws Exception {
		PrestoPreferenceActivity refused = open();
		click(dialogTitled(R.string.eula_title), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(refused.isFinishing());
		assertFalse(Eula.beenAgreed(app));

		open();
		click(dialogTitled(R.string.eula_title), DialogInterface.BUTTON_POSITIVE);
		assertTrue(Eula.beenAgreed(app));
		// Clearing the shown-dialog list makes the null check after the third opening see only
		// that opening's dialogs, not the two earlier EULA dialogs.
		ShadowDialog.reset();
		open();
		assertNull(shown(R.string.eula_title));
	}

	@Test
	public void theScreenShowsEverySettingAndStoresNumbersAsTheServiceReadsThem() {
		acceptEula();
		PrestoPreferenceActivity a = open();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(a.findPreference(app.getString(R.string.ENABLE_SPEED_ADJUSTMENT)) instanceof CheckBoxPreference);
		assertTrue(a.findPreference(app.getString(R.string.ALWAYS_USE_SPECIFIED_ALGORITHM)) instanceof CheckBoxPreference);
		ListPreference algorithm = (ListPreference) a.findPreference(app.getString(R.string.SPEED_ADJUSTMENT_ALGORITHM));
		assertArrayEquals(new CharSequence[] { "SONIC", "WSOLA" }, algorithm.getEntryValues());
		// setValue writes through to the default shared preferences, the same store the playback
		// service reads the algorithm from.
		algorithm.setValue("WSOLA");
		assertEquals("WSOLA", sp.getString(app.getString(R.string.SPEED_ADJUSTMENT_ALGORITHM), null));

		NumberPreference max = (NumberPreference) a.findPreference(app.getString(R.string.MAX_SPEED_MULTIPLIER));
		// Parsable text is stored as a float; text that doesn't parse, such as "fast", leaves the
		// stored 2.5 untouched.
		max.setText("2.5");
		assertEquals(2.5f, sp.getFloat(app.getString(R.string.MAX_SPEED_MULTIPLIER), 0), 0);
		max.setText("fast");
		assertEquals(2.5f, sp.getFloat(app.getString(R.string.MAX_SPEED_MULTIPLIER), 0), 0);
		((NumberPreference) a.findPreference(app.getString(R.string.MIN_SPEED_MULTIPLIER))).setText("0.5");
		assertEquals(0.5f, sp.getFloat(app.getString(R.string.MIN_SPEED_MULTIPLIER), 0), 0);
		for (int key : new int[] { R.string.OVERLAP_MS, R.string.SEEK_WINDOW_MS, R.string.SEQUENCE_MS }) {
			((NumberPreference) a.findPreference(app.getString(key))).setText("12");
			assertEquals(12, sp.getInt(app.getString(key), 0));
		}
		// Reading the literal key ties R.string.OVERLAP_MS to the name "overlapMS", so changing
		// the resource value fails here.
		assertEquals(12, sp.getInt("overlapMS", 0));
	}

	@Test
	public void theLicenceCheckShowsTheUnlicensedDialog() throws Exception {
		acceptEula();
		PrestoPreferenceActivity a = open();
		Preference enable = a.findPreference(app.getString(R.string.ENABLE_SPEED_ADJUSTMENT));
		// The trial build shows a promotion dialog instead of the unlicensed one: refusing it
		// keeps the screen open, reopening does not show it again, and the menu offers a buy item.
		if (Host.isTrial()) {
			click(dialogTitled(R.string.promote_full_version_from_trial_title), DialogInterface.BUTTON_NEGATIVE);
			assertFalse(a.isFinishing());
			ShadowDialog.reset();
			open();
			assertNull(shown(R.string.promote_full_version_from_trial_title));
			RoboMenu menu = new RoboMenu(a);
			a.onCreateOptionsMenu(menu);
			assertNotNull(menu.findItem(PrestoPreferenceActivity.MenuItems.BUY_FULL_VERSION.getId()));
			return;
		}
		// In the full build the licence is refused, so the unlicensed dialog appears; its negative
		// button disables the speed-adjustment setting but keeps the screen open.
		click(dialogTitled(R.string.unlicensed_dialog_title), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(enable.isEnabled());
		assertFalse(a.isFinishing());

		ShadowDialog.reset();
		PrestoPreferenceActivity b = open();
		// The positive button starts the store page and closes the screen; with the licence
		// refused, the menu then offers no buy item.
		click(dialogTitled(R.string.unlicensed_dialog_title), DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(b).getNextStartedActivity();
		assertEquals("market://details?id=com.pelvatec.presto", store.getDataString());
		assertTrue(b.isFinishing());
		RoboMenu menu = new RoboMenu(b);
		b.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(PrestoPreferenceActivity.MenuItems.BUY_FULL_VERSION.getId()));
	}

	private Intent select(PrestoPreferenceActivity a, PrestoPreferenceActivity.MenuItems item) {
		// Drives the menu through onOptionsItemSelected with a fake item of the same id; returns
		// the next started activity, or null when the item only showed a dialog.
		a.onOptionsItemSelected(new RoboMenuItem(item.getId()));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void theOptionsMenuOpensWhatItNames() throws Exception {
		acceptEula();
		PrestoPreferenceActivity a = open();
		a.onCreateOptionsMenu(new RoboMenu(a));

		assertNull(select(a, PrestoPreferenceActivity.MenuItems.ABOUT));
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(about, about.contains("0.8") && about.contains(app.getString(R.string.release_date)));

		assertEquals(FAQActivity.class.getName(), select(a, PrestoPreferenceActivity.MenuItems.FAQ).getComponent().getClassName());

		assertNull(select(a, PrestoPreferenceActivity.MenuItems.LICENSES));
		ShadowAlertDialog licenses = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The LGPL is the second entry of the licence list; clicking it starts LicenseActivity
		// with the raw resource id in the LICENSE extra.
		assertEquals(app.getString(R.string.lgpl), licenses.getItems()[1].toString());
		licenses.clickOnItem(1);
		Intent license = shadowOf(a).getNextStartedActivity();
		assertEquals(LicenseActivity.class.getName(), license.getComponent().getClassName());
		assertEquals(R.raw.lgpl, license.getIntExtra(app.getString(R.string.LICENSE), 0));

		Intent feedback = select(a, PrestoPreferenceActivity.MenuItems.EMAIL_FEEDBACK);
		assertEquals(Intent.ACTION_SEND, feedback.getAction());
		assertArrayEquals(new String[] { "app.feedback+8@mail.example" }, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Presto 0.8 (8) feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("android.os.build.model: "));

		Intent tell = select(a, PrestoPreferenceActivity.MenuItems.TELL_A_FRIEND);
		assertEquals("text/plain", tell.getType());
		assertEquals(app.getString(R.string.tell_a_friend_email_subject), tell.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi,"));

		Intent others = select(a, PrestoPreferenceActivity.MenuItems.OTHER_APPS_BY_THIS_DEV);
		assertTrue(others.getDataString().startsWith("market://search?q="));
	}
}
