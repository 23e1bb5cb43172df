package com.pelvatec.media.mediaplayer;

/**
 * The <code>IPitchAdjustable</code> adds the option to adjust the pitch of playback.
 * 
 * <p>The pitch can be set either directly or in semi-tone steps.
 *
 */
public interface IPitchAdjustable {

	/**
	 * Returns the current pitch adjustment
	 * @return
	 */
	public float getCurrentPitchAdjustment();

	/**
	 * Sets the pitch adjustment
	 * @param pitchAdjustment
	 */
	public void setPitchAdjustment(float pitchAdjustment);

	/**
	 * Sets the pitch adjustment in semi-steps 
	 * @param semiStepPitchAdjustment
	 */
	public void setPitchStepsAdjustment(float semiStepPitchAdjustment);

	/**
	 * Returns the current pitch adjustment in semisteps 
	 * @return
	 */
	public float getCurrentPitchStepsAdjustment();

	
	/**
	 * Sets the pitch for the current song in the pitch scale.
	 * 
	 * @param pitch pitch adjustment in the pitch scale
	 */
	public void setPlaybackPitch(float pitch);

}
