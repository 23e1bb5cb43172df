/*
 * Plays audio by pulling PCM blocks from a Decoder on a worker thread, optionally passing them
 * through a Sonic or SoundTouch speed/pitch pipeline, and writing them to a streaming AudioTrack.
 * The State enum tracks the player lifecycle, and each control call checks it, throwing
 * IllegalStateException when the call is not allowed. The usual order is setDataSource, then
 * prepare or prepareAsync (which builds the track), then start (which spawns the play thread).
 * pause, stop, reset and release change the state and stop the track, so the loop ends on its next
 * check. One read/write lock guards the state, decoder, track and pipeline, and the play thread
 * takes it once per decode and once per write so control calls can interleave with playback.
 */
package com.pelvatec.media.mediaplayer;

import static android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.pelvatec.media.Decoder;
import com.pelvatec.media.MediaPlayer;
import com.pelvatec.media.MediaPlayerImpl;
import com.pelvatec.media.SonicWrapper;
import com.pelvatec.media.SoundTouch;
import com.pelvatec.media.SpeedAdjustmentAlgorithm;
import com.pelvatec.media.SpeedAlterationPipeline;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AudioPlayer extends MediaPlayerImpl implements
		IPitchAdjustable, ISpeedAdjustable {

	/**
	 * Lifecycle states; the loop in the play thread runs only while the state is STARTED.
	 */
	public enum State {
		IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, PREPARING, PLAYBACK_COMPLETED, END, ERROR
	}

	/**
	 * Shared by the control methods and the play thread; the write lock is reentrant, so
	 * internalPrepare can take it while prepare already holds it.
	 */
	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Owned by this player: setDataSource hands it the stream, and release closes it and nulls it,
	 * which makes the play loop break.
	 */
	Decoder md;

	/**
	 * Replaced wholesale by internalPrepare and setAudioStreamType; the old track is released only
	 * after the field points at the new one.
	 */
	private AudioTrack at;

	/**
	 * Null only after release; setSpeedAdjustmentAlgorithm always installs one otherwise.
	 */
	private SpeedAlterationPipeline speedAlterationPipeline = null;

	private State state = State.IDLE;

	/**
	 * Stream currently given to the decoder; closed when replaced or on release.
	 */
	private FileInputStream fis;
	/**
	 * Non-null from createNewPlayThread until the thread's run ends; stopPlayThread and start poll
	 * or join on it.
	 */
	Thread playThread;

	private boolean looping = false;

	private ReentrantReadWriteLock.ReadLock readLock;

	private ReentrantReadWriteLock.WriteLock writeLock;

	private int mStreamType = AudioManager.STREAM_MUSIC;
	/**
	 * volume
	 */
	private float mLeftVolume = 1.0f;
	private float mRightVolume = 1.0f;
	/**
	 * Set while error() is notifying listeners, so a nested error from a listener is ignored.
	 */
	private boolean isErroring;
	/**
	 * Stays 0 until internalPrepare has sized a track; setAudioStreamType uses it to tell whether
	 * a track can be rebuilt.
	 */
	private int mBufferSize = 0;
	
	/**
	 * last position reported by the decoder
	 */
	private int lastKnownPosition;
	
	/**
	 * readLock and writeLock must be assigned before setSpeedAdjustmentAlgorithm runs, because
	 * that method locks writeLock.
	 */
	public AudioPlayer(MediaPlayer owningMediaPlayer, Decoder decoder, int speedAdjustmentAlgorithm) {
		super(owningMediaPlayer);
		md = decoder;

		readLock = lock.readLock();
		writeLock = lock.writeLock();

		setSpeedAdjustmentAlgorithm(speedAdjustmentAlgorithm);
	}

	/**
	 * Builds the play thread but does not start it; start() does that while still holding the
	 * write lock, so the new thread waits at its first lock until start returns.
	 */
	private void createNewPlayThread() {
		writeLock.lock();
		try {
			playThread = new Thread(new Runnable() {

				@Override
				public void run() {
					writeLock.lock();
					boolean mayRun;
					byte[] decoded;
					try {
						// The loop condition is evaluated under the lock here and re-evaluated
						// after each block.
						mayRun = state.equals(State.STARTED) && playThread != null;
						decoded = new byte[md.getOutblockSize()];
						setVolume(mLeftVolume, mRightVolume);
						// The pipeline is primed with silence, because a freshly allocated array
						// is all zeros. For example, at 44100 Hz the bound is 8820, so with a
						// 4096-byte block the loop runs for i = 0, 4096 and 8192, which is three
						// blocks.
						if (null != speedAlterationPipeline) {
							// prime the speedAlterationPipeline
							for (int i = 0; i < md.getSampleRate() * 0.2; i += decoded.length) {
								speedAlterationPipeline.putBytes(decoded, decoded.length);
							}
						}
					} finally {
						writeLock.unlock();
					}
					byte[] slowed = new byte[decoded.length];
					// by default the decoded array is initialized to all zeroes

					while (mayRun) {
						// The lock is taken separately for the decode step and the write step, so
						// control calls can get in between them.
						writeLock.lock();
						Decoder.ErrorCode errorCode;
						try {
							if (null == md) {
								break;
							}
							errorCode = md.decode(decoded);
						} catch (IOException e) {
							e.printStackTrace();
							error(MEDIA_ERROR_UNKNOWN, 5);
							break;
						} finally {
							writeLock.unlock();
						}
						writeLock.lock();
						try {
							if (errorCode.equals(Decoder.ErrorCode.OK)) {
								// Decoded blocks are dropped unless the track is actually playing,
								// for example after pause or stop has halted it.
								if (null != at && at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
									if (null != speedAlterationPipeline) {
										speedAlterationPipeline.putBytes(
												decoded, decoded.length);
										int slowedlength;
										// Drains everything the pipeline has ready; a single input
										// block can yield zero, one or several output chunks.
										while ((slowedlength = speedAlterationPipeline.receiveBytes(slowed,
												slowed.length)) > 0) {
											at.write(slowed, 0, slowedlength);
										}

									} else {
										at.write(decoded, 0, decoded.length);
									}
								}
							} else if (errorCode.equals(Decoder.ErrorCode.DONE)) {
								if (null != md) {
									if (!looping) {
										state = State.PLAYBACK_COMPLETED;
									}
								}
							} else {
								error(MEDIA_ERROR_UNKNOWN, 6);
							}
						} finally {
							writeLock.unlock();
						}
						mayRun = state.equals(State.STARTED) && playThread != null;
					}
					writeLock.lock();
					try {
						// Clearing this is the signal that stopPlayThread polls for and that start
						// checks before creating a new thread.
						playThread = null;
					} finally {
						writeLock.unlock();
					}

					// The completion callback is invoked outside the lock, so the listener can
					// call back into the player.
					if (state.equals(State.PLAYBACK_COMPLETED)) {
						if (null != onCompletionListener) {
							try {
								onCompletionListener
										.onCompletion(owningMediaPlayer);
							} catch (NullPointerException e) {
							}
						}
					}
				}
			});
			// The track is put into the playing state before the thread runs, since the loop
			// writes only while it is playing.
			at.play();
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public int getCurrentPosition() {
		try {
			// A lock that is not acquired within one second, an interrupt, or a null decoder all
			// fall back to the last cached position.
			if (readLock.tryLock(1, TimeUnit.SECONDS)) {
				try {
					if (null != md) {
						lastKnownPosition = md.getCurrentPosition();
						return lastKnownPosition;
					}
				} finally {
					readLock.unlock();
				}
			} 
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return lastKnownPosition;
	}

	@Override
	public int getDuration() {
		return md.getLengthMilliseconds();
	}

	@Override
	public boolean isPlaying() {
		return state.equals(State.STARTED);
	}

	@Override
	public void pause() {
		writeLock.lock();
		try {
			// Only allowed in STARTED or PAUSED; pausing twice just keeps PAUSED.
			if (!state.equals(State.STARTED) && !state.equals(State.PAUSED)) {
				throw new IllegalStateException("Attempted to call pause in state "
						+ state.toString());
			}
			if (state.equals(State.STARTED)) {
				// we can only pause at a time when we're actually playing. otherwise,
				// keep the state but stop playing it.
				if (at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					at.pause();
					// Discards audio already queued in the track, so resuming does not replay it.
					at.flush();
				}
			}
			state = State.PAUSED;
		} finally {
			writeLock.unlock();
		}
		// Called after unlocking because the play thread needs the write lock to finish its
		// iteration and clear playThread.
		stopPlayThread();
	}

	/**
	 * Stops the track and waits up to 200 ms for the play thread to finish.
	 */
	private void stopPlayThread() {
		if (null != at) {
			at.stop();
		}
		long deadline = System.currentTimeMillis() + 200;
		// Polls until the play thread clears playThread, or until 200 ms pass; after the deadline
		// it returns even if the thread is still alive.
		while (null != playThread) {
			if (System.currentTimeMillis() >= deadline) {
				break;
			}
		}
	}
	
	@Override
	public void prepare() throws IOException {
		writeLock.lock();
		try {
			// STOPPED is accepted, so a stopped player must be prepared again before start, which
			// rejects STOPPED.
			if (!state.equals(State.INITIALIZED) && !state.equals(State.STOPPED)) {
				throw new IllegalStateException("Attempted to call prepare in state "
						+ state.toString());
			}
			internalPrepare();
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Shared by prepare and the background thread of prepareAsync. On a decoder IOException it
	 * reports an error and returns without calling onPrepared; with a null decoder it skips setup
	 * but still calls onPrepared.
	 */
	private void internalPrepare() throws IOException {
		writeLock.lock();
		try {
			if (null != md) {
				try {
					md.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					error(MEDIA_ERROR_UNKNOWN, 7);
					return;
				}

				int channels = md.getChannels();
				int samplerate = md.getSampleRate();

				// The pipeline was created with fallback format values and is updated here with
				// the decoder's real ones.
				if (null != speedAlterationPipeline) {
					speedAlterationPipeline.setChannels(channels);
					speedAlterationPipeline.setSampleRate(samplerate);
				}

				int bitsPerSample = 16;
				// Any channel count other than 1 is configured as stereo.
				int channelplayconfig = channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO
						: AudioFormat.CHANNEL_CONFIGURATION_STEREO;
				int encodingaudioform = bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT
						: AudioFormat.ENCODING_PCM_8BIT;
				int minBufferSize = AudioTrack.getMinBufferSize(samplerate,
						channelplayconfig, encodingaudioform);

				// Sizes the buffer for 200 ms of audio. For example, at 44100 Hz stereo 16-bit
				// this is 44100 × 0.2 × 2 × 2 = 35280 bytes, used whenever it exceeds the platform
				// minimum.
				int for200msBufferSize = (int) (md.getSampleRate() * 0.2f * channels * ((bitsPerSample == 16) ? 2
						: 1));
				if (for200msBufferSize > minBufferSize) {
					minBufferSize = for200msBufferSize;
				}

				mBufferSize = minBufferSize;

				AudioTrack tmpAt = new AudioTrack(mStreamType, md.getSampleRate(),
						channelplayconfig, encodingaudioform, mBufferSize,
						AudioTrack.MODE_STREAM);

				// Reapplies the stored volume, since a new track starts at default levels.
				tmpAt.setStereoVolume(mLeftVolume, mRightVolume);

				AudioTrack oldAt = at;
				at = tmpAt;

				if (null != oldAt) {
					oldAt.release();
				}

				state = State.PREPARED;

				lastKnownPosition = 0;
			}
		} finally {
			writeLock.unlock();
		}
		// Called after the lock is released; with prepareAsync this runs on the background thread.
		if (null != onPreparedListener) {
			try {
				onPreparedListener.onPrepared(owningMediaPlayer);
			} catch (NullPointerException e) {
			}
		}
	}

	@Override
	public void reset() {
		writeLock.lock();
		try {
			// Accepted in every state except PREPARING and END. The decoder and stream are kept;
			// the next setDataSource closes the old stream.
			if (!state.equals(State.IDLE) && !state.equals(State.INITIALIZED)
					&& !state.equals(State.PREPARED) && !state.equals(State.STARTED)
					&& !state.equals(State.PAUSED) && !state.equals(State.STOPPED)
					&& !state.equals(State.PLAYBACK_COMPLETED)
					&& !state.equals(State.ERROR)) {
				throw new IllegalStateException("Tried to call reset in state "
						+ state.toString());
			}
			state = State.IDLE;
			lastKnownPosition = 0;
		} finally {
			writeLock.unlock();
		}
		stopPlayThread();
	}

	@Override
	public void seekTo(int msec) {
		writeLock.lock();
		try {
			if (null != md) {
				md.seekTo(msec);
			}
			if (null != at) {
				at.flush();
			}
		} finally {
			writeLock.unlock();
		}
		if (null != onSeekCompleteListener) {
			try {
				onSeekCompleteListener.onSeekComplete(owningMediaPlayer);
			} catch (NullPointerException e) {
			}
		}
	}

	@Override
	public void setDataSource(Context context, Uri uri)
			throws IllegalStateException, IOException {

		// The stream holds on to the ParcelFileDescriptor, whose finalizer would otherwise close
		// the file under the decoder.
		setDataSource(new ParcelFileDescriptor.AutoCloseInputStream(context.getContentResolver()
				.openFileDescriptor(uri, "r")));
	}

	@Override
	public void setDataSource(FileDescriptor fd)
			throws IllegalArgumentException, IllegalStateException, IOException {
		setDataSource(new FileInputStream(fd));
	}

	@Override
	public void setDataSource(String path) throws IllegalArgumentException,
			IllegalStateException, IOException {
		// The stream is handed on and owned by the player from here.
		FileInputStream fis = new FileInputStream(path);
		setDataSource(fis);
	}

	private void setDataSource(FileInputStream fis)
			throws IllegalArgumentException, IllegalStateException, IOException {
		writeLock.lock();
		try {

			// A call in the wrong state closes only the stream it was given, and leaves the
			// current one playing.
			if (!state.equals(State.IDLE)) {
				fis.close();
				throw new IllegalStateException(
						"Tried to call setDataSource in state " + state.toString());
			}

			if (null != this.fis) {
				this.fis.close();
			}

			this.fis = fis;
			md.setDataSource(fis);
			state = State.INITIALIZED;
			lastKnownPosition = 0;
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void setLooping(boolean looping) {
		writeLock.lock();
		try {
			// Rejected only in PREPARING, END and ERROR.
			if (!state.equals(State.IDLE) && !state.equals(State.INITIALIZED)
					&& !state.equals(State.STOPPED) && !state.equals(State.PREPARED)
					&& !state.equals(State.STARTED) && !state.equals(State.PAUSED)
					&& !state.equals(State.PLAYBACK_COMPLETED)) {
				throw new IllegalStateException(
						"Tried to call setLooping in state " + state.toString());
			}
			this.looping = looping;
		} finally {
			writeLock.unlock();
		}

	}


	@Override
	public void setPlaybackSpeed(float speed) {
		writeLock.lock();
		try {
			speedAlterationPipeline.setTempo(speed);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void setPlaybackPitch(final float pitch) {
		writeLock.lock();
		try {
			speedAlterationPipeline.setPitch(pitch);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void start() {
		writeLock.lock();
		try {

			// PLAYBACK_COMPLETED is accepted, so a finished track can be restarted without
			// preparing again.
			if (!state.equals(State.PREPARED) && !state.equals(State.STARTED)
					&& !state.equals(State.PAUSED)
					&& !state.equals(State.PLAYBACK_COMPLETED)) {
				throw new IllegalStateException("Tried to call start in state "
						+ state.toString());
			}
			// Already playing: the running play thread carries on, so there is nothing to start.
			if (state.equals(State.STARTED) && null != playThread) {
				return;
			}

			state = State.STARTED;

			// An earlier play thread still exists, for example after a pause whose 200 ms wait ran
			// out. The lock is released during the join because that thread needs the write lock
			// to finish.
			if (null != playThread) {
				writeLock.unlock();
				try {
					playThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
					error(MEDIA_ERROR_UNKNOWN, 8);
				} catch (NullPointerException e) {
					e.printStackTrace();
					error(MEDIA_ERROR_UNKNOWN, 9);
				}
				writeLock.lock();
			} 
			if (null == playThread) {
				createNewPlayThread();
			}
			playThread.start();

		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void stop() {
		
		writeLock.lock();
		try {
			// Rejected in IDLE, INITIALIZED, PREPARING, END and ERROR.
			if (!state.equals(State.PREPARED) && !state.equals(State.STARTED)
					&& !state.equals(State.STOPPED) && !state.equals(State.PAUSED)
					&& !state.equals(State.PLAYBACK_COMPLETED)) {
				throw new IllegalStateException("Tried to call stop in state "
						+ state.toString());
			}
			state = State.STOPPED;
		} finally {
			writeLock.unlock();
		}
		// Called outside the lock for the same reason as in pause.
		stopPlayThread();
	}

	@Override
	public void release() {
		writeLock.lock();
		try {
			// END is set first so the play loop stops before the decoder and track are torn down.
			state = State.END;
		} finally {
			writeLock.unlock();
		}
		// stop the playThread.
		stopPlayThread();
		writeLock.lock();
		try {
			if (null != md) {
				md.close();
				md = null;
			}
			if (null != at) {
				at.release();
				at = null;
			}
			if (null != speedAlterationPipeline) {
				speedAlterationPipeline.close();
				speedAlterationPipeline = null;
			}

			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Listeners are cleared so no callbacks arrive after release.
			onBufferingUpdateListener = null;
			onCompletionListener = null;
			onErrorListener = null;
			onInfoListener = null;
			onPreparedListener = null;
			onSeekCompleteListener = null;
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void setOnBufferingUpdateListener(
			MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
		this.onBufferingUpdateListener = onBufferingUpdateListener;
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		this.onCompletionListener = onCompletionListener;
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
		this.onErrorListener = onErrorListener;
	}

	@Override
	public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
		this.onInfoListener = onInfoListener;
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
		this.onPreparedListener = onPreparedListener;
	}

	@Override
	public void setOnSeekCompleteListener(
			MediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
		this.onSeekCompleteListener = onSeekCompleteListener;
	}

	@Override
	public boolean isLooping() {
		return looping;
	}

	@Override
	protected void finalize() throws Throwable {
		new Throwable().printStackTrace();
		try {
			// Exceptions are swallowed because stop throws in states such as IDLE, and release
			// should still run.
			stop();
		} catch (Exception e) {
		}
		try {
			release();
		} catch (Exception e) {
		}
		super.finalize();
	}

	/**
	 * The overlap, seek window and sequence settings apply only to the SoundTouch pipeline and are
	 * ignored with Sonic.
	 */
	@Override
	public void setOverlapMS(int milliseconds) {
		if (speedAlterationPipeline instanceof SoundTouch) {
			((SoundTouch)speedAlterationPipeline).setOverlapMS(milliseconds);
		}
	}

	@Override
	public void setSeekWindowMS(int milliseconds) {
		if (speedAlterationPipeline instanceof SoundTouch) {
			((SoundTouch)speedAlterationPipeline).setSeekWindowMS(milliseconds);
		}
	}

	@Override
	public void setSequenceMS(int milliseconds) {
		if (speedAlterationPipeline instanceof SoundTouch) {
			((SoundTouch)speedAlterationPipeline).setSequenceMS(milliseconds);
		}
	}

	@Override
	public float getCurrentPitchAdjustment() {
		readLock.lock();
		try {
			if (speedAlterationPipeline == null) {
				// Defaults when no pipeline exists: pitch 0, pitch steps 0, speed 1.
				return 0;
			}
			return speedAlterationPipeline.getPitchAdjustment();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public float getCurrentPitchStepsAdjustment() {
		readLock.lock();
		try {
			if (speedAlterationPipeline == null) {
				return 0;
			}
			return speedAlterationPipeline.getPitchStepsAdjustment();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public float getCurrentSpeedAdjustment() {
		readLock.lock();
		try {
			if (speedAlterationPipeline == null) {
				return 1;
			}
			return speedAlterationPipeline.getSpeedAdjustment();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public void setPitchAdjustment(float pitch) {
		writeLock.lock();
		try {
			if (null != speedAlterationPipeline) {
				speedAlterationPipeline.setPitch(pitch);
			}
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void setPitchStepsAdjustment(float pitchSteps) {
		writeLock.lock();
		try {
			if (null != speedAlterationPipeline) {
				speedAlterationPipeline.setPitchSteps(pitchSteps);
			}
		} finally {
			writeLock.unlock();
		}

	}

	@Override
	public void prepareAsync() {
		writeLock.lock();
		try {
			// PREPARING is set without a state check, and the method returns at once; PREPARED is
			// reached when internalPrepare finishes on the new thread.
			state = State.PREPARING;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						internalPrepare();
					} catch (IOException e) {
						e.printStackTrace();
						error(MEDIA_ERROR_UNKNOWN, 7);
					}
				}
			});
			t.start();
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void setAudioStreamType(int streamtype) {
		writeLock.lock();
		try {
			mStreamType = streamtype;
			if (null != at) {
				// A track is rebuilt only after internalPrepare has sized one; otherwise the new
				// stream type is just stored for the next prepare.
				if (mBufferSize > 0 ){
					AudioTrack tmpAt = new AudioTrack(mStreamType, md.getSampleRate(),
							at.getChannelConfiguration(), AudioFormat.ENCODING_PCM_16BIT,
							mBufferSize, AudioTrack.MODE_STREAM);

					tmpAt.setStereoVolume(mLeftVolume, mRightVolume);

					AudioTrack oldAt = at;
					at = tmpAt;
					oldAt.release();
					// Only the new track is restarted; the play thread keeps writing to whichever
					// track is current.
					if (isPlaying()) {
						at.play();
					}
				}
			}
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void setSpeedAdjustmentAlgorithm(int speedAdjustmentAlgorithm) {
		writeLock.lock();
		try {
			// In the constructor the decoder may not be prepared yet, so 2 channels and 44100 Hz
			// stand in when it is null or reports 0.
			int channels = md == null ? 2 : md.getChannels();
			int samplerate = md == null ? 44100 : md.getSampleRate();

			if (channels == 0) {
				channels = 2;
			}

			if (samplerate == 0) {
				samplerate = 44100;
			}
			// DEFAULT maps to SONIC. An existing pipeline of the requested kind is kept, and any
			// other algorithm value leaves the current pipeline unchanged.
			if (speedAdjustmentAlgorithm == SpeedAdjustmentAlgorithm.DEFAULT) {
				speedAdjustmentAlgorithm = SpeedAdjustmentAlgorithm.SONIC;
			}
			if (speedAdjustmentAlgorithm == SpeedAdjustmentAlgorithm.SONIC) {
				if (speedAlterationPipeline == null || !(speedAlterationPipeline instanceof SonicWrapper)) {
					if (speedAlterationPipeline != null) {
						speedAlterationPipeline.close();
						speedAlterationPipeline = null;
					}
					speedAlterationPipeline = new SonicWrapper(samplerate , channels);
				}
			} else if (speedAdjustmentAlgorithm == SpeedAdjustmentAlgorithm.WSOLA) {
				if (speedAlterationPipeline == null || !(speedAlterationPipeline instanceof SoundTouch)) {
					if (speedAlterationPipeline != null) {
						speedAlterationPipeline.close();
						speedAlterationPipeline = null;
					}
					speedAlterationPipeline = new SoundTouch(samplerate, channels);
				}
			} 
			assert speedAlterationPipeline != null;
			if (speedAlterationPipeline != null) {
				speedAlterationPipeline.setChannels(channels);
				speedAlterationPipeline.setSampleRate(samplerate);
			}
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		writeLock.lock();
		try {
			// Stored so that rebuilt tracks and each new play thread apply the same volume.
			mLeftVolume = leftVolume;
			mRightVolume = rightVolume;
			if (null != at) {
				at.setStereoVolume(mLeftVolume, mRightVolume);
			}
		} finally {
			writeLock.unlock();
		}
	}

	private void error(int what, int extra) {
		writeLock.lock();
		new Throwable().printStackTrace();
		try {
			// A nested call while listeners are still being notified returns without changing
			// anything.
			if (isErroring) {
				return;
			}
			isErroring = true; 
			state = State.ERROR;
		} finally {
			writeLock.unlock();
		}
		// Listeners run outside the lock. If onError returns true, completion is not fired;
		// otherwise onCompletion follows.
		try {
			if (null != onErrorListener) {
				try {
					if (onErrorListener.onError(owningMediaPlayer, what, extra)) {
						return; // do not fire onCompletionListener.
					}
				} catch (NullPointerException e) {
				}
			}
			if (null != onCompletionListener) {
				onCompletionListener.onCompletion(owningMediaPlayer);
			}
		} finally {
			isErroring = false;
		}
	}
}
