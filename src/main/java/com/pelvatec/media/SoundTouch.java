/*
 * Binds the native SoundTouch C API through JNA and adapts it to the byte-based pipeline. Input
 * bytes are packed into a reused short array and passed on with a frame count; output comes back
 * as shorts and is unpacked into little-endian bytes. Every byte length is divided by channels, so
 * the constructor sets channels before anything else. Tempo and pitch are also kept in fields, so
 * the getters don't call into the library.
 */
package com.pelvatec.media;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * The WSOLA algorithm: hands on to the SoundTouch library (Debian's libSoundTouchDll, its C API
 * in SoundTouchDLL.h) through JNA. Counts passed to the library are frames, not bytes.
 */
public class SoundTouch implements SpeedAlterationPipeline {

	interface SoundTouchDll extends Library {
		/**
		 * JNA loads the native library when this interface is first initialized.
		 */
		SoundTouchDll INSTANCE = Native.load("SoundTouchDll", SoundTouchDll.class);

		Pointer soundtouch_createInstance();

		void soundtouch_destroyInstance(Pointer h);

		void soundtouch_setTempo(Pointer h, float newTempo);

		void soundtouch_setPitch(Pointer h, float newPitch);

		int soundtouch_setChannels(Pointer h, int numChannels);

		int soundtouch_setSampleRate(Pointer h, int srate);

		int soundtouch_setSetting(Pointer h, int settingId, int value);

		void soundtouch_putSamples_i16(Pointer h, short[] samples, int numSamples);

		int soundtouch_receiveSamples_i16(Pointer h, short[] outBuffer, int maxSamples);
	}

	// settings ids from SoundTouch.h
	private static final int SETTING_SEQUENCE_MS = 3;
	private static final int SETTING_SEEKWINDOW_MS = 4;
	private static final int SETTING_OVERLAP_MS = 5;

	private final SoundTouchDll lib = SoundTouchDll.INSTANCE;
	private Pointer handle;
	private int channels;
	private float tempo = 1;
	private float pitch = 1;
	private short[] samples = new short[0];

	public SoundTouch(int sampleRate, int channels) {
		handle = lib.soundtouch_createInstance();
		setChannels(channels);
		setSampleRate(sampleRate);
	}

	@Override
	public synchronized void putBytes(byte[] input, int length) {
		// For 4096 stereo bytes this gives 2048 shorts and passes 1024 frames to the library.
		short[] s = shorts(length / 2);
		for (int i = 0; i < length / 2; i++) {
			// The low byte is masked so it isn't sign-extended, and the high byte carries the
			// sign: 0x34 0x12 gives 0x1234, and 0xff 0xff gives -1.
			s[i] = (short) ((input[2 * i] & 0xff) | (input[2 * i + 1] << 8));
		}
		lib.soundtouch_putSamples_i16(handle, s, length / 2 / channels);
	}

	@Override
	public synchronized int receiveBytes(byte[] output, int maxLength) {
		short[] s = shorts(maxLength / 2);
		// maxLength is turned into a frame limit, so 4096 stereo bytes allow at most 1024 frames;
		// the return value is the bytes actually written.
		int frames = lib.soundtouch_receiveSamples_i16(handle, s, maxLength / 2 / channels);
		int n = frames * channels;
		for (int i = 0; i < n; i++) {
			output[2 * i] = (byte) s[i];
			output[2 * i + 1] = (byte) (s[i] >> 8);
		}
		return 2 * n;
	}

	/**
	 * One scratch array, grown only and shared by putBytes and receiveBytes, which both run under
	 * the object's lock.
	 */
	private short[] shorts(int n) {
		if (samples.length < n) {
			samples = new short[n];
		}
		return samples;
	}

	@Override
	public synchronized void setTempo(float tempo) {
		this.tempo = tempo;
		lib.soundtouch_setTempo(handle, tempo);
	}

	@Override
	public synchronized void setPitch(float pitch) {
		this.pitch = pitch;
		lib.soundtouch_setPitch(handle, pitch);
	}

	@Override
	public float getSpeedAdjustment() {
		return tempo;
	}

	@Override
	public float getPitchAdjustment() {
		return pitch;
	}

	@Override
	public synchronized void setChannels(int channels) {
		this.channels = channels;
		lib.soundtouch_setChannels(handle, channels);
	}

	@Override
	public synchronized void setSampleRate(int sampleRate) {
		lib.soundtouch_setSampleRate(handle, sampleRate);
	}

	public synchronized void setOverlapMS(int milliseconds) {
		lib.soundtouch_setSetting(handle, SETTING_OVERLAP_MS, milliseconds);
	}

	public synchronized void setSeekWindowMS(int milliseconds) {
		lib.soundtouch_setSetting(handle, SETTING_SEEKWINDOW_MS, milliseconds);
	}

	public synchronized void setSequenceMS(int milliseconds) {
		lib.soundtouch_setSetting(handle, SETTING_SEQUENCE_MS, milliseconds);
	}

	@Override
	public synchronized void close() {
		// The handle is cleared after the first close, so a second close does nothing.
		if (handle != null) {
			lib.soundtouch_destroyInstance(handle);
			handle = null;
		}
	}
}
