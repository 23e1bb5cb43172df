package com.pelvatec.presto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.os.IBinder;
import android.os.Looper;

import com.pelvatec.presto.licensing.CheckLicenseService;
import com.pelvatec.presto.service.IPlayMedia_0_8;
import com.pelvatec.presto.service.PlayMediaService_0_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Plays Android's part for the tests and the start example: creates services from the manifest
 * and hands their binders to whoever binds them, binds the playback service as a client app
 * does, and records what reaches the AudioTrack.
 */
public final class Host {
	public static PlayMediaService_0_8 service;
	/** the PCM written to every AudioTrack, and its format */
	public static final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	public static AudioFormat format;

	private static IPlayMedia_0_8 client;

	public static <T extends Service> T serve(Class<T> cls) {
		Application app = RuntimeEnvironment.getApplication();
		T s = Robolectric.buildService(cls).create().get();
		IBinder binder = s.onBind(new Intent(app, cls));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
		return s;
	}

	/** Binds PlayMediaService_0_8 as a client app does, with the licence service in place. */
	public static IPlayMedia_0_8 bindPlayer() {
		record();
		Application app = RuntimeEnvironment.getApplication();
		serve(CheckLicenseService.class);
		service = serve(PlayMediaService_0_8.class);
		app.bindService(new Intent(app, PlayMediaService_0_8.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				client = IPlayMedia_0_8.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
				client = null;
			}
		}, Service.BIND_AUTO_CREATE);
		idle();
		return client;
	}

	private static final ShadowAudioTrack.OnAudioDataWrittenListener RECORDER = (track, data, f) -> {
		synchronized (pcm) {
			pcm.write(data, 0, data.length);
			format = f;
		}
	};

	/** Starts recording what reaches any AudioTrack, from nothing. */
	public static void record() {
		ShadowAudioTrack.removeAudioDataListener(RECORDER);
		ShadowAudioTrack.addAudioDataListener(RECORDER);
		synchronized (pcm) {
			pcm.reset();
		}
	}

	/** Copies a bundled test file out of the class path, as a client app's file. */
	public static File audioFile(String name) throws IOException {
		File f = File.createTempFile("presto", name);
		f.deleteOnExit();
		try (InputStream in = Host.class.getResourceAsStream("/audio/" + name)) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f;
	}

	public static boolean isTrial() {
		return ((PrestoApplication) RuntimeEnvironment.getApplication()).isTrialVersion();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle();
			Thread.sleep(5);
		}
		idle();
		return true;
	}

	public static int pcmBytes() {
		synchronized (pcm) {
			return pcm.size();
		}
	}
}
