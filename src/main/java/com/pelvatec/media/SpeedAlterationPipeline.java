package com.pelvatec.media;

/**
 * Changes the tempo and pitch of 16-bit little-endian interleaved PCM. Bytes go in through
 * putBytes and come out through receiveBytes.
 */
public interface SpeedAlterationPipeline {

	public void putBytes(byte[] input, int length);

	/**
	 * @return the number of bytes written to output, 0 when none are ready
	 */
	public int receiveBytes(byte[] output, int maxLength);

	/**
	 * @param tempo ratio, 1 meaning unchanged
	 */
	public void setTempo(float tempo);

	/**
	 * @param pitch ratio, 1 meaning unchanged
	 */
	public void setPitch(float pitch);

	/**
	 * @param pitchSteps semitones, 0 meaning unchanged
	 */
	public default void setPitchSteps(float pitchSteps) {
		setPitch((float) Math.pow(2, pitchSteps / 12.0));
	}

	public float getSpeedAdjustment();

	public float getPitchAdjustment();

	public default float getPitchStepsAdjustment() {
		return (float) (12 * Math.log(getPitchAdjustment()) / Math.log(2));
	}

	public void setChannels(int channels);

	public void setSampleRate(int sampleRate);

	public void close();
}
