package com.pelvatec.media.mediaplayer;

public interface ISpeedAdjustable {

	/**
	 * AudioPlayer returns 1 when no pipeline exists.
	 */
	public float getCurrentSpeedAdjustment();
	
	/**
	 * Millisecond window lengths. AudioPlayer applies them only to the SoundTouch pipeline.
	 */
	public void setSequenceMS(int milliseconds);
	
	public void setSeekWindowMS(int milliseconds);
	
	public void setOverlapMS(int milliseconds);

	/**
	 * Set the speed for the current song, in the ratio scale.
	 * 
	 * @param speed speed adjustment in the ratio scale.
	 */
	public void setPlaybackSpeed(float speed);
	
	/**
	 * sets the speed adjustment algorithm. if it is the same one, another one is not created.
	 * please use {@link com.pelvatec.media.SpeedAdjustmentAlgorithm} values.
	 * 
	 * @param speedAdjustmentAlgorithm
	 */
	public void setSpeedAdjustmentAlgorithm(int speedAdjustmentAlgorithm);
	
}
