package com.pelvatec.media;

import sonic.Sonic;

/**
 * The SONIC algorithm: hands on to Sonic from Debian's libsonic-java.
 */
public class SonicWrapper implements SpeedAlterationPipeline {
	private final Sonic sonic;

	public SonicWrapper(int sampleRate, int channels) {
		sonic = new Sonic(sampleRate, channels);
	}

	@Override
	public void putBytes(byte[] input, int length) {
		sonic.writeBytesToStream(input, length);
	}

	@Override
	public int receiveBytes(byte[] output, int maxLength) {
		return sonic.readBytesFromStream(output, maxLength);
	}

	@Override
	public void setTempo(float tempo) {
		sonic.setSpeed(tempo);
	}

	@Override
	public void setPitch(float pitch) {
		sonic.setPitch(pitch);
	}

	@Override
	public float getSpeedAdjustment() {
		return sonic.getSpeed();
	}

	@Override
	public float getPitchAdjustment() {
		return sonic.getPitch();
	}

	@Override
	public void setChannels(int channels) {
		sonic.setNumChannels(channels);
	}

	@Override
	public void setSampleRate(int sampleRate) {
		sonic.setSampleRate(sampleRate);
	}

	@Override
	public void close() {
	}
}
