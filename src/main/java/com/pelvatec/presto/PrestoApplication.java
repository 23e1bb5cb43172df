/*
 * Holds process-wide state for the app and gates its analytics work. On start it seeds the default
 * speed-adjustment algorithm. On non-test builds it starts one thread that sets trackerInitialized
 * and another that records version and use counts in the program-info preferences and builds a map
 * of version and device fields. trackEvent and trackPageView each run on a new low-priority thread
 * that waits for trackerInitialized and then holds the shared lock. Test, trial, full and
 * device-locked builds are told apart by a string resource, the package name and two constants.
 */
package com.pelvatec.presto;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is used to track the application specific preferences and other
 * variables.
 *
 */
public class PrestoApplication extends Application {
	/**
	 * The string used to label logging messages for the application
	 */
	public static final String TAG = "PelvatecPrestoApplication";

	/**
	 * The IMEI of the device a device-locked build is tied to; null when the
	 * build is not device locked.
	 */
	public static final String IMEI = null; //$NON-NLS-1$;

	/**
	 * The telephone subscriber ID that a device-locked build is tied to; null
	 * when the build is not device locked.
	 */
	public static final String SUBSCRIBER_ID = null; //$NON-NLS-1$;

	/**
	 * Shared by the initializer thread, the startup reporting thread, the tracking threads and
	 * onTerminate, so their work inside the lock never overlaps.
	 */
	ReentrantLock lock = new ReentrantLock();

	/**
	 * Lives only as long as the process; nothing in this class sets it back to false once it is
	 * marked.
	 */
	private boolean showedPromoteFullVersionFromTrialDisplay = false;

	// volatile, so the threads that spin on it see the initialization thread set it.
	private volatile boolean trackerInitialized = false;

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// The "UNINITIALIZED" default appears only when the key is absent, so SONIC is written on
		// first launch and a value already stored is kept.
		if (sp.getString(getString(R.string.SPEED_ADJUSTMENT_ALGORITHM), "UNINITIALIZED").equals("UNINITIALIZED")) { //$NON-NLS-1$ //$NON-NLS-2$
			sp.edit().putString(getString(R.string.SPEED_ADJUSTMENT_ALGORITHM), "SONIC").commit(); //$NON-NLS-1$
		}

		trackerInitialized = false;

		// Test builds never start the initializer thread, so trackerInitialized stays false and
		// every spinning caller also checks isTestVersion first.
		if (!isTestVersion()) {
			Thread analyticsInstantiation = new Thread(new Runnable() {
				public void run() {
					lock.lock();
					trackerInitialized = true;
					lock.unlock();
				}
			});
			analyticsInstantiation.start();

			Thread t = new Thread(new Runnable() {
				public void run() {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrestoApplication.this);
					if (!sp.getBoolean(getString(R.string.ENABLE_ANALYTICS), true)) {
						return;
					} if (isTestVersion()) {
						return;
					}
					// Busy-waits until the initializer thread has set the flag, then takes the
					// lock so this work does not interleave with tracking threads.
					while (trackerInitialized == false) { }
					lock.lock();

					PackageManager pm = getPackageManager();
					try {
						PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

						ArrayList<String> logTargets = new ArrayList<String>();

						// Log with no version info
						logTargets.add(""); //$NON-NLS-1$
						// Mode 0 is MODE_PRIVATE.
						SharedPreferences program_info = getSharedPreferences(getString(R.string.PROGRAM_INFO), 0);
						SharedPreferences.Editor editor = program_info.edit();
						// Example: stored 0 and versionCode 12 prepends "/first-run-12", giving
						// targets ["/first-run-12", ""], and stores 12; on the next start 12 < 12
						// is false, so only "" remains.
						if (program_info.getInt(getString(R.string.HIGHEST_VERSION_RUN), 0) < pi.versionCode) {
							logTargets.add(0, "/first-run-" + pi.versionCode); //$NON-NLS-1$
							editor.putInt(getString(R.string.HIGHEST_VERSION_RUN), pi.versionCode);
						}

						// Counted only on starts where analytics is enabled and the build is not a
						// test build, since the thread returns early otherwise.
						int useCount = program_info.getInt(getString(R.string.USE_COUNT), 0);
						useCount++;
						editor.putInt(getString(R.string.USE_COUNT), useCount);
						// One synchronous commit writes both the highest version and the use
						// count, off the main thread.
						editor.commit();

						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("versionCode", "" + pi.versionCode); //$NON-NLS-1$ //$NON-NLS-2$
						parameters.put("versionName", pi.versionName); //$NON-NLS-1$
						parameters.put("versionRelease", android.os.Build.VERSION.RELEASE); //$NON-NLS-1$
						parameters.put("versionIncremental", android.os.Build.VERSION.INCREMENTAL); //$NON-NLS-1$

						parameters.put("board", android.os.Build.BOARD); //$NON-NLS-1$
						parameters.put("brand", android.os.Build.BRAND); //$NON-NLS-1$
						parameters.put("device", android.os.Build.DEVICE); //$NON-NLS-1$
						parameters.put("fingerprint", android.os.Build.FINGERPRINT); //$NON-NLS-1$
						parameters.put("host", android.os.Build.HOST); //$NON-NLS-1$
						parameters.put("id", android.os.Build.ID); //$NON-NLS-1$
						parameters.put("model", android.os.Build.MODEL); //$NON-NLS-1$
						parameters.put("product", android.os.Build.PRODUCT); //$NON-NLS-1$
						parameters.put("tags", android.os.Build.TAGS); //$NON-NLS-1$
						parameters.put("type", android.os.Build.TYPE); //$NON-NLS-1$
						parameters.put("user", android.os.Build.USER); //$NON-NLS-1$

						for (String s : logTargets) {
						}

					} catch (PackageManager.NameNotFoundException e) {
						// After the stack trace the catch falls through, so the lock is still
						// released below.
						e.printStackTrace();
					}

					lock.unlock();
				}

			});
			// Minimum priority keeps this startup work behind the UI thread.
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		if (isTrialVersion()) {
		}
	}

	@Override
	public void onTerminate() {
		if (!isTestVersion()) {
			// Waits for the initializer before clearing the flag under the lock; tracking threads
			// started later then wait again at their spin loops.
			while (trackerInitialized == false) { }
			lock.lock();
			trackerInitialized = false;
			lock.unlock();
		}
		super.onTerminate();
	}

	/**
	 * Returns at once; the checks and the map are built on a new minimum-priority thread, and an
	 * unset ENABLE_ANALYTICS preference counts as enabled.
	 */
	public void trackEvent(final String category, final String action, final String label, final int view) {
		if (!isTestVersion()) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrestoApplication.this);
					if (!sp.getBoolean(getString(R.string.ENABLE_ANALYTICS), true)) {
						return;
					}
					if (isTestVersion()) {
						return;
					}
					while (trackerInitialized == false) { }
					lock.lock();
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("action", action); //$NON-NLS-1$
					parameters.put("label", label); //$NON-NLS-1$
					parameters.put("view", "" + view); //$NON-NLS-1$ //$NON-NLS-2$
					lock.unlock();
				}
			});
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	/**
	 * Follows the same pattern as trackEvent: a low-priority thread that checks the preference and
	 * the test flag, then waits for trackerInitialized.
	 */
	public void trackPageView(final String path) {
		if (!isTestVersion()) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrestoApplication.this);
					if (!sp.getBoolean(getString(R.string.ENABLE_ANALYTICS), true)) {
						return;
					} if (isTestVersion()) {
						return;
					}
					while (trackerInitialized == false) { }

					lock.lock();
					lock.unlock();
				}
			});
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	public void trackError(String errorName, String errorLocation) {
		if (isTestVersion()) {
			return;
		}
	}

	/**
	 * Test builds are recognised by the release_date string resource matching the marker text
	 * exactly.
	 */
	public boolean isTestVersion() {
		return getString(R.string.release_date).equals("NOT FOR PUBLIC RELEASE"); //$NON-NLS-1$
	}

	/**
	 * Both constants are declared null, so as written this returns false.
	 */
	public  boolean isDeviceLockedVersion() {
		return ((IMEI != null) && (SUBSCRIBER_ID != null));
	}

	public boolean isFullVersion() {
		return !isTrialVersion();
	}

	/**
	 * Decided by the installed package name, so the same code acts as trial or full depending on
	 * the package id it ships under.
	 */
	public boolean isTrialVersion() {
		return getPackageName().equals("com.pelvatec.prestotrial"); //$NON-NLS-1$
	}

	public boolean showedPromoteFullVersionFromTrialDisplay() {
		return showedPromoteFullVersionFromTrialDisplay;
	}

	public void markShowedPromoteFullVersionFromTrialDisplay() {
		showedPromoteFullVersionFromTrialDisplay = true;
	}
}
