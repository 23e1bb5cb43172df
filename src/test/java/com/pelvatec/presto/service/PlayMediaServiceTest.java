/*
 * Each test binds a fresh player through Host.bindPlayer, waits for the licence answer in bind,
 * and drives sessions only through the AIDL interface, as a client app would. session() opens a
 * session whose four callbacks append to one event list, so tests can assert exactly which
 * callbacks came and in what order; the list is copy-on-write so it can be appended to from any
 * thread while the test reads it. What the interface doesn't expose, the session's MediaPlayer,
 * its pipeline and its window settings, is read by reflection from private fields, so renaming
 * those fields breaks these tests. Expected speed and pitch results differ between trial and full
 * builds.
 */
package com.pelvatec.presto.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.pelvatec.media.MediaPlayer;
import com.pelvatec.media.SpeedAdjustmentAlgorithm;
import com.pelvatec.presto.Host;
import com.pelvatec.presto.R;
import com.pelvatec.presto.activity.PrestoPreferenceActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The playback service as a client app binds and calls it. */
@RunWith(RobolectricTestRunner.class)
public class PlayMediaServiceTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final List<String> events = new CopyOnWriteArrayList<>();
	private IPlayMedia_0_8 player;
	private File mp3;

	@Before
	public void bind() throws Exception {
		// Copies the tone out of the class path into a file, since the service is given a path or
		// URI, not a resource.
		mp3 = Host.audioFile("tone.mp3");
		player = Host.bindPlayer();
		// the licence service's answer to this service: a refusal in the full build, none in the
		// trial build; a refusal to an earlier test's service may also post a notification
		assertTrue(Host.await(() -> Host.isTrial() || !Host.service.mLicenseValid && !notifications().isEmpty()));
	}

	private List<?> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private long session() throws Exception {
		long id = player.startSession(new IDeathCallback_0_8.Stub() {});
		player.registerOnPreparedCallback(id, new IOnPreparedListenerCallback_0_8.Stub() {
			public void onPrepared() {
				events.add("prepared");
			}
		});
		player.registerOnCompletionCallback(id, new IOnCompletionListenerCallback_0_8.Stub() {
			public void onCompletion() {
				events.add("completion");
			}
		});
		player.registerOnErrorCallback(id, new IOnErrorListenerCallback_0_8.Stub() {
			public boolean onError(int what, int extra) {
				events.add("error " + what);
				return true;
			}
		});
		player.registerOnSeekCompleteCallback(id, new IOnSeekCompleteListenerCallback_0_8.Stub() {
			public void onSeekComplete() {
				events.add("seek");
			}
		});
		return id;
	}

	private void playToEnd(long id) throws Exception {
		Host.record();
		player.start(id);
		assertTrue(Host.await(() -> events.contains("completion")));
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	@SuppressWarnings("unchecked")
	private MediaPlayer mediaPlayer(long id) throws Exception {
		// Reads the service's private map from session id to MediaPlayer; an unknown or released
		// id gives null.
		Field f = PlayMediaService_0_8.class.getDeclaredField("mapSessionIdToMediaPlayer");
		f.setAccessible(true);
		return ((Map<Long, MediaPlayer>) f.get(Host.service)).get(id);
	}

	private Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void sessionsAreDistinctAndUnknownIdsAnswerNeutralValues() throws Exception {
		long a = session();
		long b = session();
		// After release, a counts as an unknown session: calling start on it must not throw, and
		// b, opened before, stays usable.
		assertNotEquals(a, b);
		player.release(a);
		assertFalse(player.isPlaying(a));
		assertEquals(0, player.getDuration(a));
		assertEquals(0, player.getCurrentPosition(a));
		assertEquals(1.0f, player.getCurrentSpeedMultiplier(a), 0);
		assertEquals(0.0f, player.getCurrentPitchStepsAdjustment(a), 0);
		assertFalse(player.canSetSpeed(a));
		assertFalse(player.isLooping(a));
		player.start(a);
		player.setDataSourceString(b, mp3.getPath());
		player.prepare(b);
		// The bundled tone is about 1584 ms long; the third argument allows 30 ms either way.
		assertEquals(1584, player.getDuration(b), 30);
	}

	@Test
	public void aClientWhoseBinderDiesHasItsPlayerReleased() throws Exception {
		IBinder.DeathRecipient[] recipient = new IBinder.DeathRecipient[1];
		// A Binder whose linkToDeath captures the recipient lets the test kill the client by hand:
		// the service links to the callback's binder, and calling binderDied on what it passed
		// must release that session's player.
		Binder clientBinder = new Binder() {
			@Override
			public void linkToDeath(IBinder.DeathRecipient r, int flags) {
				recipient[0] = r;
			}
		};
		long id = player.startSession(new IDeathCallback_0_8.Stub() {
			@Override
			public IBinder asBinder() {
				return clientBinder;
			}
		});
		player.setDataSourceString(id, mp3.getPath());
		player.prepare(id);
		player.setLooping(id, true);
		player.start(id);
		assertTrue(player.isPlaying(id));
		recipient[0].binderDied();
		assertFalse(player.isPlaying(id));
		assertEquals(0, player.getDuration(id));
	}

	@Test
	public void everyWayOfLoadingPreparesTheFile() throws Exception {
		long id = session();
		// Covers both loading routes: a file URI given as a string with async prepare, then after
		// reset a Uri object with sync prepare on an Ogg file of about 1500 ms.
		player.setDataSourceString(id, Uri.fromFile(mp3).toString());
		player.prepareAsync(id);
		assertTrue(Host.await(() -> events.contains("prepared")));
		assertEquals(1584, player.getDuration(id), 30);
		player.reset(id);
		player.setDataSourceUri(id, Uri.fromFile(Host.audioFile("tone.ogg")));
		player.prepare(id);
		assertEquals(1500, player.getDuration(id), 30);
	}

	@Test
	public void playPauseResumeStopAndSeekAsAClientExpects() throws Exception {
		long id = session();
		player.setDataSourceString(id, mp3.getPath());
		player.prepare(id);
		// The seek event is checked without waiting, so the callback must have fired by the time
		// seekTo returns.
		player.seekTo(id, 1000);
		assertTrue(events.contains("seek"));
		assertEquals(1000, player.getCurrentPosition(id), 30);
		player.setLooping(id, true);
		player.start(id);
		assertTrue(player.isPlaying(id));
		player.pause(id);
		assertFalse(player.isPlaying(id));
		// The sleeps give any playback still running time to advance; equal positions 100 ms apart
		// show that the pause holds.
		Thread.sleep(300);
		int paused = player.getCurrentPosition(id);
		Thread.sleep(100);
		assertEquals(paused, player.getCurrentPosition(id));
		player.setLooping(id, false);
		playToEnd(id);
		assertEquals(player.getDuration(id), player.getCurrentPosition(id), 100);
		assertFalse(player.isPlaying(id));
		player.stop(id);
		player.prepare(id);
		// Clearing the events makes playToEnd wait for this run's completion rather than finding
		// the earlier one.
		events.clear();
		playToEnd(id);
		// Expects 4 bytes per frame, 16-bit stereo: at 44100 Hz, 1.584 × 44100 × 4 = 279417.6,
		// cast to 279417 bytes, allowed 15% either way. playToEnd reset the recording, so only the
		// second run counts.
		int oneRun = (int) (1.584 * Host.format.getSampleRate() * 4);
		assertEquals(oneRun, Host.pcmBytes(), oneRun * 0.15);
	}

	@Test
	public void unregisteredCallbacksAreNoLongerCalled() throws Exception {
		long id = session();
		player.registerOnSpeedAdjustmentAvailableChangedCallback(id,
				new IOnSpeedAdjustmentAvailableChangedListenerCallback_0_8.Stub() {
					public void onSpeedAdjustmentAvailableChanged(boolean a) {
						events.add("speed");
					}
				});
		player.registerOnPitchAdjustmentAvailableChangedCallback(id,
				new IOnPitchAdjustmentAvailableChangedListenerCallback_0_8.Stub() {
					public void onPitchAdjustmentAvailableChanged(boolean a) {
						events.add("pitch");
					}
				});
		player.registerOnBufferingUpdateCallback(id, new IOnBufferingUpdateListenerCallback_0_8.Stub() {
			public void onBufferingUpdate(int percent) {
				events.add("buffering");
			}
		});
		player.registerOnInfoCallback(id, new IOnInfoListenerCallback_0_8.Stub() {
			public boolean onInfo(int what, int extra) {
				return events.add("info");
			}
		});
		// Unregistering passes null rather than the registered stub; after it no callback of any
		// kind reaches the event list, through seeking, toggling speed, playing to the end or a
		// failing prepare.
		player.unregisterOnPreparedCallback(id, null);
		player.unregisterOnCompletionCallback(id, null);
		player.unregisterOnErrorCallback(id, null);
		player.unregisterOnSeekCompleteCallback(id, null);
		player.unregisterOnSpeedAdjustmentAvailableChangedCallback(id, null);
		player.unregisterOnPitchAdjustmentAvailableChangedCallback(id, null);
		player.unregisterOnBufferingUpdateCallback(id, null);
		player.unregisterOnInfoCallback(id, null);
		player.setDataSourceString(id, mp3.getPath());
		player.prepare(id);
		player.seekTo(id, 500);
		player.setEnableSpeedAdjustment(id, false);
		player.setEnableSpeedAdjustment(id, true);
		player.start(id);
		// Looping is off, so the player stops by itself at the end; waiting on isPlaying replaces
		// the completion event that no longer arrives.
		assertTrue(Host.await(() -> !player.isPlaying(id)));
		player.reset(id);
		player.setDataSourceString(id, "/no/such/file.mp3");
		player.prepare(id);
		assertEquals(List.of(), events);
	}

	@Test
	public void aFileThatIsNotAudioReachesOnError() throws Exception {
		long id = session();
		File text = File.createTempFile("presto", ".mp3");
		Files.writeString(text.toPath(), "not audio");
		player.setDataSourceString(id, text.getPath());
		player.prepare(id);
		// A file named .mp3 that holds text fails in prepare and reports error code 1 through
		// onError, with no prepared event.
		assertEquals(List.of("error 1"), events);
	}

	@Test
	public void volumeAndStreamTypeKeepPlaying() throws Exception {
		long id = session();
		player.setDataSourceString(id, mp3.getPath());
		player.prepare(id);
		player.setVolume(id, 0.5f, 0.25f);
		player.setAudioStreamType(id, android.media.AudioManager.STREAM_ALARM);
		playToEnd(id);
		assertTrue(Host.pcmBytes() > 0);
	}

	@Test
	public void versionComesFromTheManifest() throws Exception {
		assertEquals(8, player.getVersionCode());
		assertEquals("0.8", player.getVersionName());
	}

	/** speed, pitch and algorithm while the licence allows them: the trial build */
	@Test
	public void speedPitchAndAlgorithmFollowTheLicence() throws Exception {
		long id = session();
		List<Boolean> available = new CopyOnWriteArrayList<>();
		player.registerOnSpeedAdjustmentAvailableChangedCallback(id,
				new IOnSpeedAdjustmentAvailableChangedListenerCallback_0_8.Stub() {
					public void onSpeedAdjustmentAvailableChanged(boolean a) {
						available.add(a);
					}
				});
		player.setDataSourceString(id, mp3.getPath());
		player.prepare(id);
		player.setSpeedAdjustmentAlgorithm(id, SpeedAdjustmentAlgorithm.WSOLA);
		// When licensed, a requested speed of 9 is clamped to 2.0 and 0.1 to 0.4, the default
		// limits that preferenceChangesReachEveryLiveSession lowers and raises; unlicensed
		// sessions always report 1.0.
		player.setPlaybackSpeed(id, 9);
		boolean licensed = Host.isTrial();
		assertEquals(licensed, player.canSetSpeed(id));
		assertEquals(licensed, player.canSetPitch(id));
		assertEquals(licensed ? 2.0f : 1.0f, player.getCurrentSpeedMultiplier(id), 0);
		player.setPlaybackSpeed(id, 0.1f);
		assertEquals(licensed ? 0.4f : 1.0f, player.getCurrentSpeedMultiplier(id), 0);
		player.setPlaybackSpeed(id, 2);
		player.setPitchStepsAdjustment(id, 3);
		assertEquals(licensed ? 3 : 0, player.getCurrentPitchStepsAdjustment(id), 0.01);
		playToEnd(id);
		// At speed 2 the tone gives about half the PCM of a normal run, a ratio of 0.5 with 0.15
		// slack; unlicensed playback stays near 1.
		int oneRun = (int) (1.584 * Host.format.getSampleRate() * 4);
		assertEquals(licensed ? 0.5 : 1, Host.pcmBytes() / (double) oneRun, 0.15);
		// The WSOLA choice made above shows up as a SoundTouch pipeline inside the MediaPlayer's
		// player field.
		assertTrue(field(field(mediaPlayer(id), "player"), "speedAlterationPipeline")
				instanceof com.pelvatec.media.SoundTouch);

		player.setEnableSpeedAdjustment(id, false);
		assertFalse(player.canSetSpeed(id));
		player.setEnableSpeedAdjustment(id, true);
		assertEquals(licensed, player.canSetSpeed(id));
		// The availability callback fires only on a change: false then true when licensed, nothing
		// in the full build, where speed stays unavailable.
		assertEquals(licensed ? List.of(false, true) : List.of(), available);
	}

	@Test
	public void alwaysUseSpecifiedAlgorithmIgnoresTheClient() throws Exception {
		long id = session();
		// The stored WSOLA preference wins over the client's DEFAULT; once
		// ALWAYS_USE_SPECIFIED_ALGORITHM is on, the client's explicit SONIC is ignored too, so the
		// pipeline stays SoundTouch.
		preferences().edit().putString(app.getString(R.string.SPEED_ADJUSTMENT_ALGORITHM), "WSOLA").commit();
		player.setSpeedAdjustmentAlgorithm(id, SpeedAdjustmentAlgorithm.DEFAULT);
		Object audioPlayer = field(mediaPlayer(id), "player");
		assertTrue(field(audioPlayer, "speedAlterationPipeline") instanceof com.pelvatec.media.SoundTouch);
		preferences().edit().putBoolean(app.getString(R.string.ALWAYS_USE_SPECIFIED_ALGORITHM), true).commit();
		player.setSpeedAdjustmentAlgorithm(id, SpeedAdjustmentAlgorithm.SONIC);
		assertTrue(field(audioPlayer, "speedAlterationPipeline") instanceof com.pelvatec.media.SoundTouch);
	}

	@Test
	public void preferenceChangesReachEveryLiveSession() throws Exception {
		long a = session();
		long b = session();
		player.setPlaybackSpeed(a, 1.8f);
		SharedPreferences.Editor e = preferences().edit();
		// Each value is committed separately, and every change must reach both open sessions with
		// no call on either session.
		e.putInt(app.getString(R.string.OVERLAP_MS), 11).commit();
		e.putInt(app.getString(R.string.SEEK_WINDOW_MS), 22).commit();
		e.putInt(app.getString(R.string.SEQUENCE_MS), 33).commit();
		e.putString(app.getString(R.string.SPEED_ADJUSTMENT_ALGORITHM), "WSOLA").commit();
		e.putFloat(app.getString(R.string.MAX_SPEED_MULTIPLIER), 1.5f).commit();
		for (long id : new long[] { a, b }) {
			MediaPlayer mp = mediaPlayer(id);
			assertEquals(11, field(mp, "overlapMS"));
			assertEquals(22, field(mp, "seekWindowMS"));
			assertEquals(33, field(mp, "sequenceMS"));
			assertTrue(field(field(mp, "player"), "speedAlterationPipeline") instanceof com.pelvatec.media.SoundTouch);
		}
		boolean licensed = Host.isTrial();
		// Session a asked for 1.8, so lowering the maximum to 1.5 caps it; b, left at 1.0, is
		// raised to the new minimum of 1.2. Unlicensed sessions stay at 1.0.
		assertEquals(licensed ? 1.5f : 1.0f, player.getCurrentSpeedMultiplier(a), 0);
		e.putFloat(app.getString(R.string.MIN_SPEED_MULTIPLIER), 1.2f).commit();
		assertEquals(licensed ? 1.2f : 1.0f, player.getCurrentSpeedMultiplier(b), 0);
		e.putBoolean(app.getString(R.string.ENABLE_SPEED_ADJUSTMENT), false).commit();
		assertFalse(player.canSetSpeed(a));
		e.putBoolean(app.getString(R.string.ENABLE_SPEED_ADJUSTMENT), true).commit();
		assertEquals(licensed, player.canSetSpeed(a));
	}

	@Test
	public void aRefusedLicenceTurnsSpeedAdjustmentOffAndTellsTheUser() throws Exception {
		long id = session();
		if (Host.isTrial()) {
			assertTrue(notifications().isEmpty());
			assertTrue(player.canSetSpeed(id));
			return;
		}
		// In the full build the refusal turns speed off, shows a toast and posts a notification
		// that opens the settings screen; neither the client nor the preferences can turn speed
		// back on, in this session or in a new one.
		assertFalse(player.canSetSpeed(id));
		assertEquals(app.getString(R.string.text_license_error_dont_allow), ShadowToast.getTextOfLatestToast());
		android.app.Notification n = (android.app.Notification) notifications().get(0);
		assertEquals(PrestoPreferenceActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		player.setEnableSpeedAdjustment(id, true);
		preferences().edit().putBoolean(app.getString(R.string.ENABLE_SPEED_ADJUSTMENT), false).commit();
		preferences().edit().putBoolean(app.getString(R.string.ENABLE_SPEED_ADJUSTMENT), true).commit();
		assertFalse(player.canSetSpeed(id));
		assertFalse(player.canSetSpeed(session()));
	}
}
