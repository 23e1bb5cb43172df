package com.pelvatec.media;

import sonic.Sonic;

/**
 * The SONIC algorithm: hands on to Sonic from Debian's libsonic-java.
 */
public class SonicWrapper implements SpeedAlterationPipeline {
	private Sonic sonic;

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
		renew(sonic.getSampleRate(), channels);
	}

	@Override
	public void setSampleRate(int sampleRate) {
		renew(sampleRate, sonic.getNumChannels());
	}

	/**
	 * Sonic's setNumChannels and setSampleRate give it new buffers but keep the counts of the
	 * samples it holds, so the next write overruns them. A new Sonic keeps the speed and pitch;
	 * what was left unread of the old stream is dropped.
	 */
	private void renew(int sampleRate, int channels) {
		Sonic renewed = new Sonic(sampleRate, channels);
		renewed.setSpeed(sonic.getSpeed());
		renewed.setPitch(sonic.getPitch());
		sonic = renewed;
	}

	@Override
	public void close() {
	}
}
