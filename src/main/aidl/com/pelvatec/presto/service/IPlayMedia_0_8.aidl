package com.pelvatec.presto.service;

import android.net.Uri;
import com.pelvatec.presto.service.IDeathCallback_0_8;
import com.pelvatec.presto.service.IOnBufferingUpdateListenerCallback_0_8;
import com.pelvatec.presto.service.IOnCompletionListenerCallback_0_8;
import com.pelvatec.presto.service.IOnErrorListenerCallback_0_8;
import com.pelvatec.presto.service.IOnInfoListenerCallback_0_8;
import com.pelvatec.presto.service.IOnPitchAdjustmentAvailableChangedListenerCallback_0_8;
import com.pelvatec.presto.service.IOnPreparedListenerCallback_0_8;
import com.pelvatec.presto.service.IOnSeekCompleteListenerCallback_0_8;
import com.pelvatec.presto.service.IOnSpeedAdjustmentAvailableChangedListenerCallback_0_8;

/** The playback service's interface. Every call but the first names its session by id. */
interface IPlayMedia_0_8 {
	long startSession(IDeathCallback_0_8 cb);
	void release(long sessionId);

	boolean canSetPitch(long sessionId);
	boolean canSetSpeed(long sessionId);
	float getCurrentPitchStepsAdjustment(long sessionId);
	int getCurrentPosition(long sessionId);
	float getCurrentSpeedMultiplier(long sessionId);
	int getDuration(long sessionId);
	float getMaxSpeedMultiplier(long sessionId);
	float getMinSpeedMultiplier(long sessionId);
	int getVersionCode();
	String getVersionName();
	boolean isLooping(long sessionId);
	boolean isPlaying(long sessionId);
	void pause(long sessionId);
	void prepare(long sessionId);
	void prepareAsync(long sessionId);
	void reset(long sessionId);
	void seekTo(long sessionId, int msec);
	void setAudioStreamType(long sessionId, int streamtype);
	void setDataSourceString(long sessionId, String path);
	void setDataSourceUri(long sessionId, in Uri uri);
	void setEnableSpeedAdjustment(long sessionId, boolean enableSpeedAdjustment);
	void setLooping(long sessionId, boolean looping);
	void setPitchStepsAdjustment(long sessionId, float pitchSteps);
	void setPlaybackPitch(long sessionId, float pitch);
	void setPlaybackSpeed(long sessionId, float speed);
	void setSpeedAdjustmentAlgorithm(long sessionId, int algorithm);
	void setVolume(long sessionId, float leftVolume, float rightVolume);
	void start(long sessionId);
	void stop(long sessionId);

	void registerOnBufferingUpdateCallback(long sessionId, IOnBufferingUpdateListenerCallback_0_8 cb);
	void registerOnCompletionCallback(long sessionId, IOnCompletionListenerCallback_0_8 cb);
	void registerOnErrorCallback(long sessionId, IOnErrorListenerCallback_0_8 cb);
	void registerOnInfoCallback(long sessionId, IOnInfoListenerCallback_0_8 cb);
	void registerOnPitchAdjustmentAvailableChangedCallback(long sessionId, IOnPitchAdjustmentAvailableChangedListenerCallback_0_8 cb);
	void registerOnPreparedCallback(long sessionId, IOnPreparedListenerCallback_0_8 cb);
	void registerOnSeekCompleteCallback(long sessionId, IOnSeekCompleteListenerCallback_0_8 cb);
	void registerOnSpeedAdjustmentAvailableChangedCallback(long sessionId, IOnSpeedAdjustmentAvailableChangedListenerCallback_0_8 cb);
	void unregisterOnBufferingUpdateCallback(long sessionId, IOnBufferingUpdateListenerCallback_0_8 cb);
	void unregisterOnCompletionCallback(long sessionId, IOnCompletionListenerCallback_0_8 cb);
	void unregisterOnErrorCallback(long sessionId, IOnErrorListenerCallback_0_8 cb);
	void unregisterOnInfoCallback(long sessionId, IOnInfoListenerCallback_0_8 cb);
	void unregisterOnPitchAdjustmentAvailableChangedCallback(long sessionId, IOnPitchAdjustmentAvailableChangedListenerCallback_0_8 cb);
	void unregisterOnPreparedCallback(long sessionId, IOnPreparedListenerCallback_0_8 cb);
	void unregisterOnSeekCompleteCallback(long sessionId, IOnSeekCompleteListenerCallback_0_8 cb);
	void unregisterOnSpeedAdjustmentAvailableChangedCallback(long sessionId, IOnSpeedAdjustmentAvailableChangedListenerCallback_0_8 cb);
}
