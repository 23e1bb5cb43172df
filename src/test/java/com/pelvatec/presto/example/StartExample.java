/*
 * Runs the app as a device would and then acts as a client of the playback service, printing what
 * it sees at each step. start registers the licence service, builds the launcher activity found
 * through the package manager and prints its settings, binds the player, waits for the licence
 * answer, opens a session with every callback registered, prepares and configures the file from
 * system properties, plays it, and writes the recorded PCM as a WAV file. Latches tie the waits to
 * the onPrepared, onCompletion and onError callbacks.
 */
package com.pelvatec.presto.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import com.pelvatec.media.SpeedAdjustmentAlgorithm;
import com.pelvatec.presto.Host;
import com.pelvatec.presto.licensing.CheckLicenseService;
import com.pelvatec.presto.service.IDeathCallback_0_8;
import com.pelvatec.presto.service.IOnCompletionListenerCallback_0_8;
import com.pelvatec.presto.service.IOnErrorListenerCallback_0_8;
import com.pelvatec.presto.service.IOnPitchAdjustmentAvailableChangedListenerCallback_0_8;
import com.pelvatec.presto.service.IOnPreparedListenerCallback_0_8;
import com.pelvatec.presto.service.IOnSeekCompleteListenerCallback_0_8;
import com.pelvatec.presto.service.IOnSpeedAdjustmentAvailableChangedListenerCallback_0_8;
import com.pelvatec.presto.service.IPlayMedia_0_8;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric starts the app as Android does (the application, then the launcher
 * screen), then this plays a client app's part: it binds PlayMediaService_0_8 and plays the file
 * given in -Daudio at -Dspeed, -Dpitch (semitones) and -Dalgorithm (SONIC, WSOLA or DEFAULT), and
 * writes the PCM that reached the AudioTrack to a WAV file.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
		// the licence service that the screen and the playback service bind
		Host.serve(CheckLicenseService.class);
		showLauncherScreen(app);

		// Each setting falls back to a default when its system property is absent: the bundled
		// tone, 1.5 times speed, no pitch change, SONIC.
		String audio = System.getProperty("audio", "src/test/resources/audio/tone.mp3");
		float speed = Float.parseFloat(System.getProperty("speed", "1.5"));
		float pitch = Float.parseFloat(System.getProperty("pitch", "0"));
		String algorithm = System.getProperty("algorithm", "SONIC");

		IPlayMedia_0_8 player = Host.bindPlayer();
		// lets the licence service answer before playing
		Host.await(() -> Host.isTrial() || !shadowOf((android.app.NotificationManager) app
				.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		// The licence wait above ignores its result and goes on after ten seconds; the trial build
		// needs no wait, the full build's refusal shows up as a notification. The service links to
		// the death callback's binder to learn when this client dies.
		long id = player.startSession(new IDeathCallback_0_8.Stub() {});
		CountDownLatch prepared = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		player.registerOnPreparedCallback(id, new IOnPreparedListenerCallback_0_8.Stub() {
			public void onPrepared() {
				System.out.println("callback: onPrepared");
				prepared.countDown();
			}
		});
		player.registerOnCompletionCallback(id, new IOnCompletionListenerCallback_0_8.Stub() {
			public void onCompletion() {
				System.out.println("callback: onCompletion");
				done.countDown();
			}
		});
		player.registerOnErrorCallback(id, new IOnErrorListenerCallback_0_8.Stub() {
			public boolean onError(int what, int extra) {
				System.out.println("callback: onError(" + what + ", " + extra + ")");
				// An error counts down both latches, so neither wait below blocks until its
				// timeout.
				prepared.countDown();
				done.countDown();
				return true;
			}
		});
		player.registerOnSeekCompleteCallback(id, new IOnSeekCompleteListenerCallback_0_8.Stub() {
			public void onSeekComplete() {
				System.out.println("callback: onSeekComplete");
			}
		});
		player.registerOnSpeedAdjustmentAvailableChangedCallback(id,
				new IOnSpeedAdjustmentAvailableChangedListenerCallback_0_8.Stub() {
					public void onSpeedAdjustmentAvailableChanged(boolean available) {
						System.out.println("callback: onSpeedAdjustmentAvailableChanged(" + available + ")");
					}
				});
		player.registerOnPitchAdjustmentAvailableChangedCallback(id,
				new IOnPitchAdjustmentAvailableChangedListenerCallback_0_8.Stub() {
					public void onPitchAdjustmentAvailableChanged(boolean available) {
						System.out.println("callback: onPitchAdjustmentAvailableChanged(" + available + ")");
					}
				});

		player.setDataSourceString(id, new File(audio).getAbsolutePath());
		player.prepareAsync(id);
		// The waits ignore their results: on a timeout the run goes on and prints whatever state
		// the player reached.
		prepared.await(30, TimeUnit.SECONDS);
		System.out.println("duration: " + player.getDuration(id) + " ms");
		// Any algorithm name other than WSOLA or SONIC maps to DEFAULT.
		player.setSpeedAdjustmentAlgorithm(id, algorithm.equals("WSOLA") ? SpeedAdjustmentAlgorithm.WSOLA
				: algorithm.equals("SONIC") ? SpeedAdjustmentAlgorithm.SONIC : SpeedAdjustmentAlgorithm.DEFAULT);
		player.setPlaybackSpeed(id, speed);
		player.setPitchStepsAdjustment(id, pitch);
		System.out.println("canSetSpeed: " + player.canSetSpeed(id) + ", speed: "
				+ player.getCurrentSpeedMultiplier(id) + ", pitch steps: " + player.getCurrentPitchStepsAdjustment(id));
		// Recording restarts here so the WAV holds only this playback, not anything written before
		// start.
		Host.record();
		player.start(id);
		done.await(600, TimeUnit.SECONDS);
		System.out.println("final position: " + player.getCurrentPosition(id) + " ms");
		player.release(id);

		File wav = new File(System.getProperty("wav", "target/presto-output.wav")).getAbsoluteFile();
		writeWav(wav);
		System.out.println("PCM that reached the AudioTrack: " + wav + " (" + Host.pcmBytes() + " bytes)");
	}

	private static void showLauncherScreen(Application app) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first activity answering the launcher intent within this package; the cast to
		// PreferenceActivity below requires that this is the settings screen.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(app, info.activityInfo.name);
		Activity screen;
		try {
			screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Host.idle();
		System.out.println("launcher screen: " + screen.getTitle() + " (" + info.activityInfo.name + ")");
		PreferenceScreen settings = ((PreferenceActivity) screen).getPreferenceScreen();
		for (int i = 0; i < settings.getPreferenceCount(); i++) {
			Preference p = settings.getPreference(i);
			// Shows checked state for two-state preferences, the chosen value for lists, the text
			// for text fields, and nothing for other kinds.
			String value = p instanceof TwoStatePreference ? String.valueOf(((TwoStatePreference) p).isChecked())
					: p instanceof ListPreference ? ((ListPreference) p).getValue()
					: p instanceof EditTextPreference ? ((EditTextPreference) p).getText() : "";
			System.out.println("  setting: " + p.getTitle() + (value.isEmpty() ? "" : " = " + value)
					+ (p.isEnabled() ? "" : " (disabled)"));
		}
	}

	private static void writeWav(File wav) throws IOException {
		byte[] data = Host.pcm.toByteArray();
		// Without a recorded format, falls back to 44100 Hz stereo; the header always declares
		// 16-bit samples.
		int rate = Host.format == null ? 44100 : Host.format.getSampleRate();
		int channels = Host.format == null ? 2 : Host.format.getChannelCount();
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The 44-byte little-endian RIFF header: chunk size 36 plus the data length, a 16-byte fmt
		// chunk with format 1 (PCM), byte rate rate × channels × 2, block align channels × 2, then
		// the data chunk length. For 44100 Hz stereo the byte rate is 44100 × 2 × 2 = 176400 and
		// the block align 4.
		h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
				.putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(data.length);
		try (FileOutputStream out = new FileOutputStream(wav)) {
			out.write(h.array());
			out.write(data);
		}
	}
}
