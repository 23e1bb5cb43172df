/*
 * Runs a bound Android service that gives each client session its own speed- and pitch-adjustable
 * MediaPlayer, keyed by a random long id. startSession hands out that id, and every other binder
 * call passes it back. Each stub method looks up the session's player while holding the shared
 * lock, then forwards the call to it or returns a default when the id is unknown. A death link on
 * the client's callback pauses, releases and removes that player when the client process dies.
 * Preference edits reach every live player through a listener registered in onCreate. Outside the
 * trial build, a separate license service is bound, and its verdict, kept in mLicenseValid, is
 * ANDed into each player's speed-adjustment switch.
 */
package com.pelvatec.presto.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.IBinder.DeathRecipient;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.pelvatec.media.MediaPlayer;
import com.pelvatec.media.SpeedAdjustmentAlgorithm;
import com.pelvatec.presto.PrestoApplication;
import com.pelvatec.presto.R;
import com.pelvatec.presto.activity.PrestoPreferenceActivity;
import com.pelvatec.presto.licensing.CheckLicenseService;
import com.pelvatec.presto.licensing.ICheckLicense;
import com.pelvatec.presto.licensing.ILicenseCallback;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

/**
 * onCreate fills mNM, mLVLHandler and contentIntent, which the license callbacks use, and
 * registers the preference listener. Android runs it before any client can bind, so those fields
 * are set by the time a binder call or license answer arrives.
 */
public class PlayMediaService_0_8 extends Service {
	private static final String SA_TAG = "PelvatecPrestoPlayMediaService";

	/**
	 * One id is shared by every license notification, so each new message replaces the one before
	 * it, and allow() cancels whichever is showing.
	 */
	protected int PRESTO_LICENSE_NOTIFICATION = 1;

	/**
	 * Source of session ids for startSession, where it is only read while randomLock is held.
	 */
	private final Random random = new SecureRandom();

	/**
	 * Taken in startSession after lock and released before it, so both are held while an id is
	 * drawn and checked against the map.
	 */
	private ReentrantLock randomLock = new ReentrantLock();

	/**
	 * Each live session's player, keyed by the id returned from startSession. Every read and
	 * change of the map in this class happens while lock is held. Entries are added by
	 * startSession and removed by release or by the death handler.
	 */
	private HashMap<Long, MediaPlayer> mapSessionIdToMediaPlayer = new HashMap<Long, MediaPlayer>();

	/** Used to check for valid PRO license */
	private Intent checkLicenseIntent = null;
	/**
	 * Stays null in the trial build, which never calls connectLicenseCheckService.
	 */
	private ServiceConnection mCheckLicenseServiceConnection = null;
	/**
	 * Created on the thread that runs onCreate, so license callbacks arriving on binder threads
	 * can post their Toasts back to it.
	 */
	private Handler mLVLHandler;
	/** Additional license checking information */
	private Notification licenseNotification = new Notification();
	private Intent notificationIntent;
	private PendingIntent contentIntent;
	/**
	 * Set in onServiceConnected and cleared on disconnect and in onUnbind. checkLicense and the
	 * background check thread both test it for null to decide whether to bind or to call the
	 * license service.
	 */
	protected ICheckLicense lcInterface = null;

	/**
	 * Guards the map and every player in it. It is reentrant because the death handler holds it
	 * while calling isPlaying, pause and release, which each lock it again.
	 */
	ReentrantLock lock = new ReentrantLock();

	/**
	 * Reapplies one changed preference key to every live player. Keys that match none of the
	 * branches leave the players untouched. Each preference is read with the same default that
	 * startSession uses.
	 */
	private OnSharedPreferenceChangeListener preferencesChangedListener = new OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			lock.lock();
			try {
				// Iterating keySet while holding lock keeps release and the death handler from
				// removing entries during the loop.
				for (Long id : mapSessionIdToMediaPlayer.keySet()) {
					try {
						MediaPlayer mediaPlayer = mapSessionIdToMediaPlayer.get(id);

						if (mediaPlayer == null) {
							// do nothing
						} else if (key.equals(getString(R.string.ENABLE_SPEED_ADJUSTMENT))) {
							boolean enableSpeedAdjustment = sharedPreferences.getBoolean(
									key, true);

							Log.d(SA_TAG,
									"XXXXXXXXXXX Changed speed adjustment to "
											+ enableSpeedAdjustment + " (current speed: "
											+ mediaPlayer.getCurrentSpeedAdjustment() + ")");
							// ANDed with the license result, as in startSession, enforceLicense
							// and setEnableSpeedAdjustment.
							mediaPlayer.setEnableSlowdown(enableSpeedAdjustment && mLicenseValid);
						} else if (key
								.equals(getString(R.string.MAX_SPEED_MULTIPLIER))) {
							// Only ever lowers the current speed to fit a new maximum. Example:
							// current 1.8 with new max 1.5 gives min(1.8, 1.5) = 1.5; current 1.2
							// stays 1.2. The default is 2.0 if the key has no value.
							if (mediaPlayer != null) {
								mediaPlayer.setSpeed(Math.min(mediaPlayer
										.getCurrentSpeedAdjustment(), sharedPreferences
										.getFloat(
												getString(R.string.MAX_SPEED_MULTIPLIER),
												2.0f)));
							}
						} else if (key
								.equals(getString(R.string.MIN_SPEED_MULTIPLIER))) {
							// Only ever raises the current speed to fit a new minimum. Example:
							// current 0.5 with new min 0.6 gives max(0.5, 0.6) = 0.6. The default
							// is 0.4.
							if (mediaPlayer != null) {
								mediaPlayer.setSpeed(Math.max(mediaPlayer
										.getCurrentSpeedAdjustment(), sharedPreferences
										.getFloat(
												getString(R.string.MIN_SPEED_MULTIPLIER),
												0.4f)));
							}
						} else if (key.equals(getString(R.string.OVERLAP_MS))) {
							// The defaults of 2, 7 and 30 ms match those applied to a new player
							// in startSession.
							if (mediaPlayer != null) {
								mediaPlayer.setOverlapMS(sharedPreferences
										.getInt(getString(R.string.OVERLAP_MS), 2));
							}
						} else if (key.equals(getString(R.string.SEEK_WINDOW_MS))) {
							if (mediaPlayer != null) {
								mediaPlayer.setSeekWindowMS(sharedPreferences.getInt(
										getString(R.string.SEEK_WINDOW_MS), 7));
							}
						} else if (key.equals(getString(R.string.SEQUENCE_MS))) {
							if (mediaPlayer != null) {
								mediaPlayer.setSequenceMS(sharedPreferences.getInt(
										getString(R.string.SEQUENCE_MS), 30));
							}
						} else if (key
								.equals(getString(R.string.SPEED_ADJUSTMENT_ALGORITHM))) {
							Log.d(SA_TAG, "Speed Adjustment Algorithm changed");
							if (mediaPlayer != null) {
								Log.d(SA_TAG, "Getting default (mediaPlayer != null)");
								String algorithm = sharedPreferences.getString(
										getString(R.string.SPEED_ADJUSTMENT_ALGORITHM),
										"SONIC");
								Log.d(SA_TAG, "Algorithm is: " + algorithm);

								// A stored value other than SONIC or WSOLA matches neither branch,
								// so the player keeps its current algorithm.
								if (algorithm.equals("SONIC")) {
									Log.d(SA_TAG, "SONIC");
									mediaPlayer
											.setSpeedAlterationAlgorithm(SpeedAdjustmentAlgorithm.SONIC);
								} else if (algorithm.equals("WSOLA")) {
									Log.d(SA_TAG, "WSOLA");
									mediaPlayer
											.setSpeedAlterationAlgorithm(SpeedAdjustmentAlgorithm.WSOLA);
								}
							}
						}
					} catch (NullPointerException e) {
						// A NullPointerException thrown while handling one player is logged here,
						// and the loop then moves on to the next id.
						Log.e(SA_TAG,
								"NullPointerException, probably just no longer have the object allocated");
						e.printStackTrace();
					}
				}

			} finally {
				lock.unlock();
			}
		}

	};

	/**
	 * Sets up the license notification plumbing, binds the license service in non-trial builds,
	 * and starts listening for preference changes.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mLVLHandler = new Handler();
		notificationIntent = new Intent(this, PrestoPreferenceActivity.class);
		// Tapping any license notification opens the preference activity through this
		// PendingIntent.
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		licenseNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		licenseNotification.icon = R.drawable.notification_icon;

		/** Only bind the license check service if this is not the trial version */
		if (!((PrestoApplication) getApplication()).isTrialVersion()) {
			checkLicenseIntent = new Intent(this, CheckLicenseService.class);
			// Binding completes asynchronously. When it does, onServiceConnected stores the
			// interface and calls checkLicense, which now takes its connected branch and starts a
			// background check.
			mCheckLicenseServiceConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName className,
						IBinder service) {
					lcInterface = ICheckLicense.Stub.asInterface(service);
					checkLicense();
				}

				public void onServiceDisconnected(ComponentName name) {
					lcInterface = null;
				}
			};

			connectLicenseCheckService();
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener is kept in a field because SharedPreferences holds registered listeners
		// only weakly.
		sp.registerOnSharedPreferenceChangeListener(preferencesChangedListener);
	}

	/**
	 * Bind the service that will check the license, unless the interface is
	 * already connected.
	 * 
	 * @return true if already connected or if bindService succeeded. False if
	 *         was unable to bind the service.
	 */
	private boolean connectLicenseCheckService() {
		// Any exception from bindService is swallowed and reported as false. Both callers here
		// ignore the return value; a successful bind shows up later as a call to
		// onServiceConnected.
		boolean bounded = false;
		if (lcInterface == null) {
			try {
				if (bindService(checkLicenseIntent, mCheckLicenseServiceConnection,
						Service.BIND_AUTO_CREATE)) {
					bounded = true;
				}
			} catch (Exception e) {
			}
		} else {
			bounded = true;
		}
		return bounded;
	}

	/**
	 * Created on the first check made while the interface is connected, then reused for every
	 * later check.
	 */
	private ILicenseCallback mLicenseCallback = null;

	/** The system notification manager not the Presto License Notification ID */
	private NotificationManager mNM = null;

	/**
	 * Starts true so nothing is restricted before the first answer arrives. allow and
	 * applicationError set it true; dontAllow, expiredTestVersion and wrongLockedDevice set it
	 * false; limitUsage leaves it as it is.
	 */
	protected boolean mLicenseValid = true;

	/**
	 * If not connected to the license check service, connect to it. Otherwise
	 * make sure the license callback is set and check the license on a
	 * background thread
	 */
	protected void checkLicense() {
		// Called from onServiceConnected, onBind, start, setDataSourceString, setDataSourceUri and
		// setEnableSpeedAdjustment. Each call made while connected starts a new thread. A call
		// made while disconnected only starts a bind, and the check then follows from
		// onServiceConnected.
		PrestoApplication app = (PrestoApplication) getApplication();
		if (!app.isTrialVersion()) {
			if (lcInterface == null) {
				connectLicenseCheckService();
			} else {
				if (mLicenseCallback == null) {
					// The license service answers through this callback binder, off the main
					// thread. That is why each Toast is posted to mLVLHandler rather than shown
					// directly. Every branch that changes mLicenseValid calls enforceLicense so
					// that live players pick up the new value.
					mLicenseCallback = new ILicenseCallback.Stub() {
						@Override
						public void allow() throws RemoteException {
							mLicenseValid = true;
							enforceLicense();
							// Removes any earlier license error notification once the license is
							// confirmed.
							mNM.cancel(PRESTO_LICENSE_NOTIFICATION);
						}

						@Override
						public void dontAllow() throws RemoteException {
							// The Toast appears only on a change from valid to invalid. A repeated
							// refusal shows no second Toast but still refreshes the notification.
							if (mLicenseValid) {
								mLVLHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast
												.makeText(
														PlayMediaService_0_8.this,
														getString(R.string.text_license_error_dont_allow),
														Toast.LENGTH_LONG).show();
									}
								});
							}
							mLicenseValid = false;
							enforceLicense();

							licenseNotification
									.setLatestEventInfo(
											PlayMediaService_0_8.this,
											getString(R.string.title_license_error_dont_allow),
											getString(R.string.text_license_error_dont_allow),
											contentIntent);
							mNM.notify(PRESTO_LICENSE_NOTIFICATION,
									licenseNotification);
						}

						@Override
						public void applicationError(String applicationError,
								String applicationErrorMessage)
								throws RemoteException {
							// An application error counts as licensed: speed adjustment stays
							// available, and the user is told only through the notification.
							mLicenseValid = true;
							enforceLicense();

							licenseNotification
									.setLatestEventInfo(
											PlayMediaService_0_8.this,
											getString(R.string.title_license_error_application_error),
											getString(R.string.text_license_error_application_error,
													applicationError,
													applicationErrorMessage),
											contentIntent);
							mNM.notify(PRESTO_LICENSE_NOTIFICATION,
									licenseNotification);
						}

						@Override
						public void expiredTestVersion() throws RemoteException {
							// Without braces only the post depends on mLicenseValid; the state
							// change, enforcement and notification below always run.
							if (mLicenseValid)
								mLVLHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast
												.makeText(
														PlayMediaService_0_8.this,
														getString(R.string.text_license_expired_test_version),
														Toast.LENGTH_LONG).show();
									}
								});
							mLicenseValid = false;
							enforceLicense();

							licenseNotification
									.setLatestEventInfo(
											PlayMediaService_0_8.this,
											getString(R.string.title_license_expired_test_version),
											getString(R.string.text_license_expired_test_version),
											contentIntent);
							mNM.notify(PRESTO_LICENSE_NOTIFICATION,
									licenseNotification);
						}

						@Override
						public void limitUsage() throws RemoteException {
							// Shows a notification only; mLicenseValid and the players are left
							// unchanged.
							licenseNotification
									.setLatestEventInfo(
											PlayMediaService_0_8.this,
											getString(R.string.title_license_limited_usage),
											getString(R.string.text_license_limited_usage),
											contentIntent);
							mNM.notify(PRESTO_LICENSE_NOTIFICATION,
									licenseNotification);
						}

						@Override
						public void wrongLockedDevice(final String imei,
								final String subscriberId) throws RemoteException {
							// The message pairs the two labels defined on PrestoApplication with
							// the two values reported by the license service.
							if (mLicenseValid) {
								mLVLHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast
												.makeText(
														PlayMediaService_0_8.this,
														getString(
																R.string.device_locked_version_on_wrong_device,
																PrestoApplication.IMEI,
																imei,
																PrestoApplication.SUBSCRIBER_ID,
																subscriberId),
														Toast.LENGTH_LONG).show();
									}
								});
							}
							mLicenseValid = false;
							enforceLicense();

							licenseNotification
									.setLatestEventInfo(
											PlayMediaService_0_8.this,
											getString(R.string.title_license_wrong_locked_device),
											getString(
													R.string.device_locked_version_on_wrong_device,
													PrestoApplication.IMEI, imei,
													PrestoApplication.SUBSCRIBER_ID,
													subscriberId), contentIntent);
							mNM.notify(PRESTO_LICENSE_NOTIFICATION,
									licenseNotification);
						}
					};
				}
				Log.d(SA_TAG, "Begin background thread");
				// Check if the application is licensed on a background thread
				Thread t = new Thread(new Runnable() {
					private static final long TIMEOUT_TIME = 30 * 1000;

					@Override
					public void run() {
						Log.d(SA_TAG, "Background thread started");
						// Polls lcInterface without sleeping until it is set or TIMEOUT_TIME (30 *
						// 1000 = 30000 ms) has passed. If it is still null at the deadline, no
						// check is made and the thread just logs that it finished.
						long endTime = System.currentTimeMillis() + TIMEOUT_TIME;
						while ((lcInterface == null)
								&& (System.currentTimeMillis() < endTime)) {
						}

						if (lcInterface != null) {
							try {
								lcInterface.licenseCheck(mLicenseCallback);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} // else connection didn't get set in time
						Log.d(SA_TAG, "Background thread finished");
					}
				});
				// Minimum priority lowers the share of CPU this waiting thread gets next to the
				// other threads.
				t.setPriority(Thread.MIN_PRIORITY); // don't interrupt other
													// threads
				t.start();
			}
		}
	}

	/**
	 * Recomputes the speed-adjustment switch as preference AND mLicenseValid and applies it to
	 * every live player. Example: with the preference on, dontAllow gives false for all players,
	 * and a later allow gives true again. The license callbacks call it right after changing
	 * mLicenseValid.
	 */
	protected void enforceLicense() {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(PlayMediaService_0_8.this);
		boolean enableSpeedAdjustment;

		if (sp.getBoolean(getString(R.string.ENABLE_SPEED_ADJUSTMENT), true)
				&& mLicenseValid) {
			enableSpeedAdjustment = true;
		} else {
			enableSpeedAdjustment = false;
		}

		
		// Locks because the license callbacks run on threads other than those serving the binder
		// calls that change the map.
		lock.lock();
		try {
			for (MediaPlayer mp : mapSessionIdToMediaPlayer.values()) {
				mp.setEnableSlowdown(enableSpeedAdjustment);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Drops the license service connection when clients unbind. The next checkLicense finds
	 * lcInterface null and binds again through connectLicenseCheckService.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (lcInterface != null) {
			lcInterface = null;
			unbindService(mCheckLicenseServiceConnection);
		}
		return super.onUnbind(intent);
	}

	/**
	 * Every bind returns a new stub, but all stubs share this service's map and lock, so a session
	 * id works through any of them. Each bind also triggers a fresh license check.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(SA_TAG, "onBind(intent) 147");

		// if this is the PRO version make sure that we are still licensed
		checkLicense();

		return new IPlayMedia_0_8.Stub() {

			@Override
			public boolean isPlaying(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "isPlaying(" + sessionId + ") 270");
				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp == null) {
						return false;
					} else {
						return mp.isPlaying();
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void reset(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "reset(" + sessionId + ") 553");
				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						Log.d(SA_TAG, "reset(" + sessionId + ") mp not null 556");
						mp.reset();
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public long startSession(IDeathCallback_0_8 cb) throws RemoteException {
				Log.d(SA_TAG, "startSession(cb) 699");

				long id;
				lock.lock();
				randomLock.lock();
				Log.d(SA_TAG, "startSession(cb) 702");
				try {
					long random_id = random.nextLong();
					// Draws again while the id is already a key, so no two live sessions share an
					// id.
					while (mapSessionIdToMediaPlayer.containsKey(random_id)) {
						random_id = random.nextLong();
					}
					id = random_id;

					Log.d(SA_TAG, "Started new session: " + id + " line 708");

					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(PlayMediaService_0_8.this);
					boolean enableSpeedAdjustment = sp.getBoolean(
							getString(R.string.ENABLE_SPEED_ADJUSTMENT), true);

					// Example: preference on but mLicenseValid false gives false, so the player
					// starts with slowdown disabled.
					if (!enableSpeedAdjustment || !mLicenseValid) {
						enableSpeedAdjustment = false;
					} else {
						enableSpeedAdjustment = true;
					}

					// A stored algorithm string other than SONIC or WSOLA falls back to SONIC, the
					// value set here first.
					int speedAdjustmentAlgorithm = SpeedAdjustmentAlgorithm.SONIC;
					String sSpeedAdjustmentAlgorithm = sp.getString(
							getString(R.string.SPEED_ADJUSTMENT_ALGORITHM), "SONIC");
					if (sSpeedAdjustmentAlgorithm.equals("SONIC")) {
						speedAdjustmentAlgorithm = SpeedAdjustmentAlgorithm.SONIC;
					} else if (sSpeedAdjustmentAlgorithm.equals("WSOLA")) {
						speedAdjustmentAlgorithm = SpeedAdjustmentAlgorithm.WSOLA;
					}
					Log.d(SA_TAG, "Speed adjustment algorithm is "
							+ sSpeedAdjustmentAlgorithm + "("
							+ speedAdjustmentAlgorithm + ")");
					MediaPlayer mp = new MediaPlayer(enableSpeedAdjustment,
							speedAdjustmentAlgorithm);
					mp.setOverlapMS(sp.getInt(getString(R.string.OVERLAP_MS), 2));
					mp.setSeekWindowMS(sp.getInt(getString(R.string.SEEK_WINDOW_MS), 7));
					mp.setSequenceMS(sp.getInt(getString(R.string.SEQUENCE_MS), 30));
					// The entry is added before linkToDeath so the death handler can find it. If
					// linkToDeath throws, the exception is logged and the id is still returned.
					mapSessionIdToMediaPlayer.put(id, mp);

					try {
						cb.asBinder().linkToDeath(new DeathRecipient() {
							@Override
							public void binderDied() {
								// Runs on a binder thread when the process that owns cb dies.
								Log.d(SA_TAG, "binderDied() id " + id + " line 733");
								// The map is read and changed under lock, as in every binder method.
								lock.lock();
								try {
									// release the player of the client that died
									if (mapSessionIdToMediaPlayer.containsKey(id)) {
										Log.d(SA_TAG, "Key exists 735");
										try {
											Log.d(SA_TAG, "pause() 737");
											// isPlaying, pause and release here are this stub's
											// own methods, and each takes lock again, which the
											// reentrant lock allows. When release finds the player
											// it already removes the entry, so the remove below
											// then finds nothing to remove.
											if (isPlaying(id)) {
												pause(id);
											}
											Log.d(SA_TAG, "release() 741");
											release(id);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
										Log.d(SA_TAG, "remove 747");
										mapSessionIdToMediaPlayer.remove(id);
										Log.d(SA_TAG, "done 749");
									}
								} finally {
									lock.unlock();
								}
							}
						}, 0);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} finally {
					randomLock.unlock();
					lock.unlock();
				}

				return id;
			}

			@Override
			public void start(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "start(" + sessionId + ") 691");
				// The license check runs on another thread, so start does not wait for its
				// verdict; a refusal reaches this player later through enforceLicense.
				checkLicense();

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.start();
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void stop(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "stop(" + sessionId + ") 765");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.stop();
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void pause(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "pause(" + sessionId + ") 281");
				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.pause();
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void setDataSourceString(long sessionId, String path)
					throws RemoteException {
				Log.d(SA_TAG, "setDataSourceString(" + sessionId + ", " + path + ") 579");
				checkLicense();

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						// A string with no scheme is treated as a file path. For example,
						// /music/a.mp3 has a null scheme and becomes a file: Uri, while a string
						// starting with content: is passed on as parsed.
						Uri uri = Uri.parse(path);
						if (uri.getScheme() == null) {
							Log.d(SA_TAG, "Scheme is null 584");
							uri = Uri.fromFile(new File(path));
						}
						// Errors from setDataSource are logged and swallowed, so the client gets
						// no sign of failure from this call.
						try {
							mp.setDataSource(PlayMediaService_0_8.this, uri);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void prepare(long sessionId) {
				Log.d(SA_TAG, "prepare(" + sessionId + ") 289");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						Log.d(SA_TAG, "mp isn't null, call prepare() 292");
						try {
							mp.prepare();
							Log.d(SA_TAG, "mp.prepare() finished 295");
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void setAudioStreamType(long sessionId, int streamtype)
					throws RemoteException {
				Log.d(SA_TAG, "setAudioStreamType(" + sessionId + ", " + streamtype
						+ ") 571");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setAudioStreamType(streamtype);
					}
				} finally {
					lock.unlock();
				}

			}

			@Override
			public void prepareAsync(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "prepareAsync(" + sessionId + ") 307");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						try {
							mp.prepareAsync();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void release(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "release(" + sessionId + ") 544");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.release();
						mapSessionIdToMediaPlayer.remove(sessionId);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void registerOnBufferingUpdateCallback(long sessionId,
					final IOnBufferingUpdateListenerCallback_0_8 cb)
					throws RemoteException {
				Log
						.d(SA_TAG, "registerOnBufferingUpdateCallback(" + sessionId
								+ ", cb) 326");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						if (cb == null) {
							mp.setOnBufferingUpdateListener(null);
						} else {
							Log.d(SA_TAG, "registerOnBufferingUpdateCallback 333");

							mp
									.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
										@Override
										public void onBufferingUpdate(
												MediaPlayer player, int percent) {
											try {
												Log
														.d(
																SA_TAG,
																"registerOnBufferingUpdateCallback:OnBufferingUpdateListener.onBufferingUpdate("
																		+ percent + ") 337");
												cb.onBufferingUpdate(percent);
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
									});
						}
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void registerOnCompletionCallback(long sessionId,
					final IOnCompletionListenerCallback_0_8 cb)
					throws RemoteException {
				Log.d(SA_TAG, "registerOnCompletionCallback(" + sessionId + ", cb) 353");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						if (cb == null) {
							mp.setOnCompletionListener(null);
						} else {
							Log.d(SA_TAG, "registerOnCompletionCallback 360");
							mp
									.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer player) {
											Log.d(SA_TAG,
													"registerOnCompletionCallback.onCompletion() 363");
											try {
												cb.onCompletion();
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
									});
						}
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void registerOnErrorCallback(long sessionId,
					final IOnErrorListenerCallback_0_8 cb) throws RemoteException {
				Log.d(SA_TAG, "registerOnErrorCallback(" + sessionId + ", cb) 379");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						if (cb == null) {
							mp.setOnErrorListener(null);
						} else {
							Log.d(SA_TAG, "registerOnErrorCallback 386");
							mp
									.setOnErrorListener(new MediaPlayer.OnErrorListener() {
										@Override
										public boolean onError(MediaPlayer player, int what,
												int extra) {
											Log
													.d(
															SA_TAG,
															"registerOnErrorCallback.onError("
																	+ what + ", " + extra
																	+ ") 389");
											try {
												return cb.onError(what, extra);
											} catch (RemoteException e) {
												e.printStackTrace();
											}
											return false;
										}
									});
						}
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void registerOnInfoCallback(long sessionId,
					final IOnInfoListenerCallback_0_8 cb) throws RemoteException {
				Log.d(SA_TAG, "registerOnInfoCallback(" + sessionId + ", cb) 406");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						if (cb == null) {
							mp.setOnInfoListener(null);
						} else {
							Log.d(SA_TAG, "registerOnInfoCallback 413");
							mp
									.setOnInfoListener(new MediaPlayer.OnInfoListener() {
										@Override
										public boolean onInfo(MediaPlayer player, int what,
												int extra) {
											Log.d(SA_TAG,
													"registerOnInfoCallback.onInfo("
															+ what + ", " + extra
															+ ") 416");
											try {
												return cb.onInfo(what, extra);
											} catch (RemoteException e) {
												e.printStackTrace();
											}
											return false;
										}
									});
						}
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void unregisterOnBufferingUpdateCallback(long sessionId,
					IOnBufferingUpdateListenerCallback_0_8 cb) throws RemoteException {
				Log.d(SA_TAG, "unregisterOnBufferingUpdateCallback(" + sessionId + ", "
						+ cb + ") 799");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setOnBufferingUpdateListener(null);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void unregisterOnCompletionCallback(long sessionId,
					IOnCompletionListenerCallback_0_8 cb) throws RemoteException {
				Log.d(SA_TAG, "unregisterOnCompletionCallback(" + sessionId + ", " + cb
						+ ") 810");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setOnCompletionListener(null);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void unregisterOnErrorCallback(long sessionId,
					IOnErrorListenerCallback_0_8 cb) throws RemoteException {
				Log.d(SA_TAG, "unregisterOnErrorCallback(" + sessionId + ", " + cb
						+ ") 820");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setOnErrorListener(null);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void unregisterOnInfoCallback(long sessionId,
					IOnInfoListenerCallback_0_8 cb) throws RemoteException {
				Log.d(SA_TAG, "unregisterOnInfoCallback(" + sessionId + ", " + cb
						+ ") 830");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setOnInfoListener(null);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void setDataSourceUri(long sessionId, Uri uri)
					throws RemoteException {
				Log.d(SA_TAG, "setDataSourceUri(" + sessionId + ", " + uri.toString()
						+ ") 603");

				checkLicense();

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						try {
							mp.setDataSource(PlayMediaService_0_8.this, uri);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public int getCurrentPosition(long sessionId) throws RemoteException {
				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp == null) {
						return 0;
					} else {
						return mp.getCurrentPosition();
					}
				} finally {
					lock.unlock();
				}
			}

			// Returns 0 for an unknown id.
			@Override
			public int getDuration(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "getDuration(" + sessionId + ") 206");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp == null) {
						return 0;
					} else {
						return mp.getDuration();
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void seekTo(long sessionId, int msec) throws RemoteException {
				Log.d(SA_TAG, "seekTo(" + sessionId + ", " + msec + ") 562");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.seekTo(msec);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void setVolume(long sessionId, float leftVolume, float rightVolume)
					throws RemoteException {
				Log.d(SA_TAG, "setVolume(" + sessionId + ", " + leftVolume + ", "
						+ rightVolume + ") 788");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setVolume(leftVolume, rightVolume);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public boolean isLooping(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "isLooping(" + sessionId + ") 259");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp == null) {
						return false;
					} else {
						return mp.isLooping();
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void setLooping(long sessionId, boolean looping)
					throws RemoteException {
				// Sets looping on the player; the log text names setAudioStreamType, but the call
				// made is setLooping.
				Log.d(SA_TAG, "setAudioStreamType(" + sessionId + ", " + looping
						+ ") 638");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setLooping(looping);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void registerOnSeekCompleteCallback(long sessionId,
					final IOnSeekCompleteListenerCallback_0_8 cb)
					throws RemoteException {
				Log.d(SA_TAG, "registerOnSeekCompleteCallback(" + sessionId + ", cb) 491");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						if (cb == null) {
							mp.setOnSeekCompleteListener(null);
						} else {
							Log.d(SA_TAG, "registerOnSeekCompleteListener 498");
							mp
									.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
										@Override
										public void onSeekComplete(MediaPlayer player) {
											Log.d(SA_TAG,
													"registerOnSeekCompleteListener.onSeekComplete 501");
											try {
												cb.onSeekComplete();
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
									});
						}
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void unregisterOnPreparedCallback(long sessionId,
					IOnPreparedListenerCallback_0_8 cb) throws RemoteException {
				Log.d(SA_TAG, "unregisterOnPreparedCallback(" + sessionId + ", " + cb
						+ ") 852");
				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setOnPreparedListener(null);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void unregisterOnSeekCompleteCallback(long sessionId,
					IOnSeekCompleteListenerCallback_0_8 cb) throws RemoteException {
				Log.d(SA_TAG, "unregisterOnSeekCompleteCallback(" + sessionId + ", "
						+ cb + ") 863");
				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setOnSeekCompleteListener(null);
					}
				} finally {
					lock.unlock();
				}
			}

			// Reads this service's own package info and does not touch any session; it returns 0
			// if the lookup fails.
			@Override
			public int getVersionCode() throws RemoteException {
				Log.d(SA_TAG, "getVersionCode() 229");
				PackageManager pm = PlayMediaService_0_8.this.getPackageManager();
				int versionCode = 0;
				try {
					PackageInfo pi = pm.getPackageInfo(
							PlayMediaService_0_8.this.getPackageName(), 0);
					versionCode = pi.versionCode;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

				return versionCode;
			}

			@Override
			public String getVersionName() throws RemoteException {
				Log.d(SA_TAG, "getVersionName() 244");
				PackageManager pm = PlayMediaService_0_8.this.getPackageManager();
				// Stays "unknown" if the package lookup fails.
				String versionName = "unknown";
				try {
					PackageInfo pi = pm.getPackageInfo(
							PlayMediaService_0_8.this.getPackageName(), 0);
					versionName = pi.versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

				return versionName;
			}

			@Override
			public boolean canSetPitch(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "canSetPitch(" + sessionId + ") 149");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp == null) {
						return false;
					} else {
						return mp.canSetPitch();
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public boolean canSetSpeed(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "canSetSpeed(" + sessionId + ") 160");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp == null) {
						return false;
					} else {
						return mp.canSetSpeed();
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void setPlaybackPitch(long sessionId, float pitch)
					throws RemoteException {
				Log.d(SA_TAG, "setPlaybackPitch(" + sessionId + ", " + pitch + ") 658");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setPitch(pitch);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void setSpeedAdjustmentAlgorithm(long sessionId, int algorithm)
					throws RemoteException {
				Log
						.d(SA_TAG, "setSpeedAdjustmentAlgorithm(" + sessionId + ", " + algorithm
								+ ") 667");
				lock.lock();
				try {

					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {

						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(PlayMediaService_0_8.this);
						boolean alwaysUseSpecifiedAlgorithm = sp.getBoolean(
								getString(R.string.ALWAYS_USE_SPECIFIED_ALGORITHM),
								false);
						if (alwaysUseSpecifiedAlgorithm) {
							// if this is set, just ignore the requested
							// algorithm and return (without setting the
							// algorithm)
							return;
						}
						if (algorithm == SpeedAdjustmentAlgorithm.DEFAULT) {
							String sAlgorithm = sp
									.getString(
											getString(R.string.SPEED_ADJUSTMENT_ALGORITHM),
											"SONIC");
							// Logs the requested value before it is mapped, not the stored string.
							Log.d(SA_TAG, "Algorithm is: " + algorithm + " 677");
							if (sAlgorithm.equals("SONIC")) {
								algorithm = SpeedAdjustmentAlgorithm.SONIC;
							} else if (sAlgorithm.equals("WSOLA")) {
								algorithm = SpeedAdjustmentAlgorithm.WSOLA;
							}
						}
						mp.setSpeedAlterationAlgorithm(algorithm);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public float getCurrentSpeedMultiplier(long sessionId)
					throws RemoteException {
				Log.d(SA_TAG, "getCurrentSpeedMultiplier(" + sessionId + ") 195");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp == null) {
						// Returns 1.0 when the id is unknown.
						return 1.0f;
					} else {
						return mp.getCurrentSpeedAdjustment();
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public float getMinSpeedMultiplier(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "getMinSpeedMultiplier(" + sessionId + ") 223");
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(PlayMediaService_0_8.this);
				return sp.getFloat(getString(R.string.MIN_SPEED_MULTIPLIER), 0.4f);
			}

			@Override
			public float getMaxSpeedMultiplier(long sessionId) throws RemoteException {
				Log.d(SA_TAG, "getMaxSpeedMultiplier(" + sessionId + ") 217");
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(PlayMediaService_0_8.this);
				return sp.getFloat(getString(R.string.MAX_SPEED_MULTIPLIER), 2.0f);
			}

			@Override
			public void setPlaybackSpeed(long sessionId, float speed)
					throws RemoteException {
				Log.d(SA_TAG, "setPlaybackSpeed(" + sessionId + ") 774");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						// Clamps the request to the preference range. Example: with min 0.4 and
						// max 2.0, a request of 3.0 gives 2.0 and 0.1 gives 0.4. If min is set
						// above max, min wins: with min 1.5 and max 1.0, a request of 1.2 gives
						// min(1.0, 1.2) = 1.0, then max(1.5, 1.0) = 1.5.
						speed = Math.min(getMaxSpeedMultiplier(sessionId), speed);
						mp.setSpeed(Math.max(getMinSpeedMultiplier(sessionId), speed));
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public float getCurrentPitchStepsAdjustment(long sessionId)
					throws RemoteException {
				Log.d(SA_TAG, "getCurrentPitchStepsAdjustment(" + sessionId + ") 172");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp == null) {
						// Returns 0.0 when the id is unknown.
						return 0.0f;
					} else {
						return mp.getCurrentPitchStepsAdjustment();
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void setPitchStepsAdjustment(long sessionId, float pitchSteps)
					throws RemoteException {
				Log.d(SA_TAG, "setPitchStepsAdjustment(" + sessionId + ", " + pitchSteps
						+ ") 649");
				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setPitchSteps(pitchSteps);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void registerOnPreparedCallback(long sessionId,
					final IOnPreparedListenerCallback_0_8 cb) throws RemoteException {
				Log.d(SA_TAG, "registerOnPreparedCallback(" + sessionId + ", cb) 463");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						if (cb == null) {
							Log.d(SA_TAG, "registerOnPreparedCallback 467");
							mp.setOnPreparedListener(null);
						} else {
							Log.d(SA_TAG, "registerOnPreparedCallback 471");
							mp
									.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer player) {
											Log.d(SA_TAG,
													"registerOnPreparedCallback.onPrepared() 474");
											try {
												cb.onPrepared();
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
									});
						}
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void registerOnPitchAdjustmentAvailableChangedCallback(
					long sessionId,
					final IOnPitchAdjustmentAvailableChangedListenerCallback_0_8 cb)
					throws RemoteException {
				Log
						.d(
								SA_TAG,
								"registerOnPitchAdjustmentAvailableChangedCallback("
										+ sessionId + ", cb) 434");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						if (cb == null) {
							mp.setOnPitchAdjustmentAvailableChangedListener(null);
						} else {
							Log
									.d(
											SA_TAG,
											"registerOnPitchAdjustmentAvailableChangedCallback 441");

							mp
									.setOnPitchAdjustmentAvailableChangedListener(new MediaPlayer.OnPitchAdjustmentAvailableChangedListener() {
										@Override
										public void onPitchAdjustmentAvailableChanged(
												MediaPlayer player,
												boolean pitchAdjustmentAvailable) {
											Log
													.d(
															SA_TAG,
															"registerOnPitchAdjustmentAvailableChangedCallback.onPitchAdjustmentAvailableChanged("
																	+ pitchAdjustmentAvailable
																	+ ") 446");
											try {
												cb
														.onPitchAdjustmentAvailableChanged(pitchAdjustmentAvailable);
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
									});
						}
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void registerOnSpeedAdjustmentAvailableChangedCallback(
					long sessionId,
					final IOnSpeedAdjustmentAvailableChangedListenerCallback_0_8 cb)
					throws RemoteException {
				Log
						.d(
								SA_TAG,
								"registerOnSpeedAdjustmentAvailableChangedCallback("
										+ sessionId + ", cb) 518");

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						if (cb == null) {
							mp.setOnSpeedAdjustmentAvailableChangedListener(null);
						} else {
							Log
									.d(
											SA_TAG,
											"registerOnSpeedAdjustmentAvailableChangedCallback 525");

							mp
									.setOnSpeedAdjustmentAvailableChangedListener(new MediaPlayer.OnSpeedAdjustmentAvailableChangedListener() {

										@Override
										public void onSpeedAdjustmentAvailableChanged(
												MediaPlayer player,
												boolean speedAdjustmentAvailable) {
											try {
												Log
														.d(
																SA_TAG,
																"registerOnSpeedAdjustmentAvailableChangedCallback.onSpeedAdjustmentAvailableChanged("
																		+ speedAdjustmentAvailable
																		+ ") 531");
												cb
														.onSpeedAdjustmentAvailableChanged(speedAdjustmentAvailable);
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
									});
						}
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void unregisterOnPitchAdjustmentAvailableChangedCallback(
					long sessionId,
					IOnPitchAdjustmentAvailableChangedListenerCallback_0_8 cb)
					throws RemoteException {
				Log
						.d(
								SA_TAG,
								"unregisterOnPitchAdjustmentAvailableChangedCallback("
										+ sessionId + ", " + cb + ") 841");
				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setOnPitchAdjustmentAvailableChangedListener(null);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void unregisterOnSpeedAdjustmentAvailableChangedCallback(
					long sessionId,
					IOnSpeedAdjustmentAvailableChangedListenerCallback_0_8 cb)
					throws RemoteException {
				Log
						.d(
								SA_TAG,
								"unregisterOnSpeedAdjustmentAvailableChangedCallback("
										+ sessionId + ", " + cb + ") 874");
				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);
					if (mp != null) {
						mp.setOnSpeedAdjustmentAvailableChangedListener(null);
					}
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void setEnableSpeedAdjustment(long sessionId,
					boolean enableSpeedAdjustment) throws RemoteException {
				Log.d(SA_TAG, "setAudioStreamType(" + sessionId + ", "
						+ enableSpeedAdjustment + ") 625");

				checkLicense();

				lock.lock();
				try {
					MediaPlayer mp = mapSessionIdToMediaPlayer.get(sessionId);

					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(PlayMediaService_0_8.this);
					enableSpeedAdjustment = enableSpeedAdjustment
							&& sp.getBoolean(
									getString(R.string.ENABLE_SPEED_ADJUSTMENT), true)
							&& mLicenseValid;

					// An unknown id still reads preferences but changes nothing.
					if (mp != null) {
						mp.setEnableSlowdown(enableSpeedAdjustment);
					}
				} finally {
					lock.unlock();
				}
			}
		};
	}
}
