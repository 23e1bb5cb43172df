/*
 * Abstract base for the engine that MediaPlayer forwards to. It declares the lifecycle, position,
 * data-source, volume and listener calls that a subclass must implement. It also holds the six
 * standard listener fields, which a subclass fills from its setters and invokes itself.
 */
package com.pelvatec.media;

import android.content.Context;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * The base of a player that a MediaPlayer drives. Listeners are called with the owning
 * MediaPlayer.
 */
public abstract class MediaPlayerImpl {
	/**
	 * Fixed at construction; subclasses pass it, not themselves, to the listeners.
	 */
	protected final MediaPlayer owningMediaPlayer;

	protected MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
	protected MediaPlayer.OnCompletionListener onCompletionListener;
	protected MediaPlayer.OnErrorListener onErrorListener;
	protected MediaPlayer.OnInfoListener onInfoListener;
	protected MediaPlayer.OnPreparedListener onPreparedListener;
	protected MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;

	public MediaPlayerImpl(MediaPlayer owningMediaPlayer) {
		this.owningMediaPlayer = owningMediaPlayer;
	}

	public abstract int getCurrentPosition();

	public abstract int getDuration();

	public abstract boolean isLooping();

	public abstract boolean isPlaying();

	public abstract void pause();

	/**
	 * prepare may throw IOException, but prepareAsync declares none, so a subclass has to report
	 * failures from it in some other way.
	 */
	public abstract void prepare() throws IOException;

	public abstract void prepareAsync();

	public abstract void release();

	public abstract void reset();

	public abstract void seekTo(int msec);

	public abstract void setAudioStreamType(int streamtype);

	public abstract void setDataSource(Context context, Uri uri) throws IllegalStateException,
			IOException;

	/**
	 * The data source can be given in three forms: a content Uri, a FileDescriptor or a path.
	 */
	public abstract void setDataSource(FileDescriptor fd) throws IllegalArgumentException,
			IllegalStateException, IOException;

	public abstract void setDataSource(String path) throws IllegalArgumentException,
			IllegalStateException, IOException;

	public abstract void setLooping(boolean looping);

	public abstract void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

	public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

	public abstract void setOnErrorListener(MediaPlayer.OnErrorListener listener);

	public abstract void setOnInfoListener(MediaPlayer.OnInfoListener listener);

	public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

	public abstract void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);

	public abstract void setVolume(float leftVolume, float rightVolume);

	public abstract void start();

	public abstract void stop();
}
