/*
 * Wraps an AudioPlayer and forwards the playback calls to it, while remembering the speed, pitch
 * and three timing settings last asked for so they can be applied again. The enable flag decides
 * what reaches the player: applySpeedAndPitch pushes either the stored values or 1, and it runs
 * both when the flag is set and when the algorithm changes. The two availability listeners are
 * held here and fire only when the flag actually changes, speed first and then pitch; the other
 * listeners go straight to the player.
 */
package com.pelvatec.media;

import android.content.Context;
import android.net.Uri;

import com.pelvatec.media.mediaplayer.AudioPlayer;

import java.io.IOException;

/**
 * A session's player: an AudioPlayer over a new Decoder. While speed adjustment is off it plays at
 * tempo 1 and pitch 1 whatever is asked; turning it on again, or changing the algorithm, applies
 * the last speed and pitch asked for.
 */
public class MediaPlayer {

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayer mp);
	}

	public interface OnPitchAdjustmentAvailableChangedListener {
		void onPitchAdjustmentAvailableChanged(MediaPlayer mp, boolean pitchAdjustmentAvailable);
	}

	public interface OnSpeedAdjustmentAvailableChangedListener {
		void onSpeedAdjustmentAvailableChanged(MediaPlayer mp, boolean speedAdjustmentAvailable);
	}

	private final AudioPlayer player;
	private boolean enableSlowdown;
	private float speed = 1;
	private float pitch = 1;
	/**
	 * null means the setting was never asked for, so an algorithm change leaves that setting to
	 * the player.
	 */
	private Integer overlapMS;
	private Integer seekWindowMS;
	private Integer sequenceMS;
	private OnPitchAdjustmentAvailableChangedListener pitchAvailableListener;
	private OnSpeedAdjustmentAvailableChangedListener speedAvailableListener;

	/**
	 * Speed and pitch start at 1 and aren't pushed here; the player is built with its own starting
	 * values.
	 */
	public MediaPlayer(boolean enableSpeedAdjustment, int speedAdjustmentAlgorithm) {
		player = new AudioPlayer(this, new Decoder(), speedAdjustmentAlgorithm);
		enableSlowdown = enableSpeedAdjustment;
	}

	public void setEnableSlowdown(boolean enableSlowdown) {
		// Worked out before the assignment; setting the same value again still reapplies speed and
		// pitch but fires no listener.
		boolean changed = this.enableSlowdown != enableSlowdown;
		this.enableSlowdown = enableSlowdown;
		applySpeedAndPitch();
		if (changed && speedAvailableListener != null) {
			speedAvailableListener.onSpeedAdjustmentAvailableChanged(this, enableSlowdown);
		}
		if (changed && pitchAvailableListener != null) {
			pitchAvailableListener.onPitchAdjustmentAvailableChanged(this, enableSlowdown);
		}
	}

	private void applySpeedAndPitch() {
		player.setPlaybackSpeed(enableSlowdown ? speed : 1);
		player.setPlaybackPitch(enableSlowdown ? pitch : 1);
	}

	public boolean canSetSpeed() {
		return enableSlowdown;
	}

	public boolean canSetPitch() {
		return enableSlowdown;
	}

	/**
	 * Stored even while adjustment is off, so turning it on later applies this value: asking for
	 * 1.8 while off gives 1.8 once it is back on.
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
		if (enableSlowdown) {
			player.setPlaybackSpeed(speed);
		}
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
		if (enableSlowdown) {
			player.setPlaybackPitch(pitch);
		}
	}

	public void setPitchSteps(float pitchSteps) {
		// Converts semitones to a ratio: 12 gives 2, -12 gives 0.5, and 7 gives about 1.498.
		setPitch((float) Math.pow(2, pitchSteps / 12.0));
	}

	public float getCurrentSpeedAdjustment() {
		// Read back from the player, so this shows 1 while adjustment is off, not the stored
		// speed.
		return player.getCurrentSpeedAdjustment();
	}

	public float getCurrentPitchStepsAdjustment() {
		return player.getCurrentPitchStepsAdjustment();
	}

	public void setSpeedAlterationAlgorithm(int speedAdjustmentAlgorithm) {
		// The algorithm is set first, then the stored timing settings, then speed and pitch, so
		// all of them reach the pipeline this call selects.
		player.setSpeedAdjustmentAlgorithm(speedAdjustmentAlgorithm);
		if (overlapMS != null) {
			player.setOverlapMS(overlapMS);
		}
		if (seekWindowMS != null) {
			player.setSeekWindowMS(seekWindowMS);
		}
		if (sequenceMS != null) {
			player.setSequenceMS(sequenceMS);
		}
		applySpeedAndPitch();
	}

	public void setOverlapMS(int milliseconds) {
		// Remembered so that a later algorithm change can apply it again.
		overlapMS = milliseconds;
		player.setOverlapMS(milliseconds);
	}

	public void setSeekWindowMS(int milliseconds) {
		seekWindowMS = milliseconds;
		player.setSeekWindowMS(milliseconds);
	}

	public void setSequenceMS(int milliseconds) {
		sequenceMS = milliseconds;
		player.setSequenceMS(milliseconds);
	}

	public void setDataSource(Context context, Uri uri) throws IllegalArgumentException,
			IllegalStateException, IOException {
		player.setDataSource(context, uri);
	}

	public void prepare() throws IllegalStateException, IOException {
		player.prepare();
	}

	public void prepareAsync() throws IllegalStateException, IOException {
		player.prepareAsync();
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void reset() {
		player.reset();
	}

	public void release() {
		player.release();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public int getDuration() {
		return player.getDuration();
	}

	public void seekTo(int msec) {
		player.seekTo(msec);
	}

	public boolean isLooping() {
		return player.isLooping();
	}

	public void setLooping(boolean looping) {
		player.setLooping(looping);
	}

	public void setVolume(float leftVolume, float rightVolume) {
		player.setVolume(leftVolume, rightVolume);
	}

	public void setAudioStreamType(int streamtype) {
		player.setAudioStreamType(streamtype);
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		player.setOnBufferingUpdateListener(listener);
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		player.setOnCompletionListener(listener);
	}

	public void setOnErrorListener(OnErrorListener listener) {
		player.setOnErrorListener(listener);
	}

	public void setOnInfoListener(OnInfoListener listener) {
		player.setOnInfoListener(listener);
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		player.setOnPreparedListener(listener);
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		player.setOnSeekCompleteListener(listener);
	}

	public void setOnPitchAdjustmentAvailableChangedListener(
			OnPitchAdjustmentAvailableChangedListener listener) {
		// These two listeners stay in this class and are never handed to the player.
		pitchAvailableListener = listener;
	}

	public void setOnSpeedAdjustmentAvailableChangedListener(
			OnSpeedAdjustmentAvailableChangedListener listener) {
		speedAvailableListener = listener;
	}
}
