/*
 * Checks what the application object does on launch, read back through its shared preferences, and
 * how its version-kind flags relate to each other and to the package name.
 */
package com.pelvatec.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrestoApplicationTest {
	private final PrestoApplication app = (PrestoApplication) RuntimeEnvironment.getApplication();

	@Test
	public void theFirstLaunchStoresSonicAndCountsTheLaunch() throws Exception {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("SONIC", sp.getString(app.getString(R.string.SPEED_ADJUSTMENT_ALGORITHM), null));
		SharedPreferences info = app.getSharedPreferences(app.getString(R.string.PROGRAM_INFO), 0);
		// The use count is awaited rather than read at once, so a count written later, on the main
		// looper or another thread, still passes; Host.await idles the looper between polls.
		assertTrue(Host.await(() -> info.getInt(app.getString(R.string.USE_COUNT), 0) == 1));
		assertEquals(8, info.getInt(app.getString(R.string.HIGHEST_VERSION_RUN), 0));

		sp.edit().putString(app.getString(R.string.SPEED_ADJUSTMENT_ALGORITHM), "WSOLA").commit();
		// Calling onCreate again stands for a second launch: the stored WSOLA must survive it, so
		// SONIC is only a first-launch default, and the count must go from 1 to 2.
		app.onCreate();
		assertEquals("WSOLA", sp.getString(app.getString(R.string.SPEED_ADJUSTMENT_ALGORITHM), null));
		assertTrue(Host.await(() -> info.getInt(app.getString(R.string.USE_COUNT), 0) == 2));
	}

	@Test
	public void theVersionKindFollowsThePackageAndTheReleaseDate() {
		assertEquals(app.getPackageName().equals("com.pelvatec.prestotrial"), app.isTrialVersion());
		assertEquals(!app.isTrialVersion(), app.isFullVersion());
		assertFalse(app.isTestVersion());
		assertFalse(app.isDeviceLockedVersion());
	}
}
