/*
 * Drives MediaPlayer end to end under Robolectric, decoding real test files and comparing byte
 * totals written to the AudioTrack. At speed 2 the total should be about half of the total at
 * speed 1, and a pitch change should leave it unchanged. One test reaches into private fields by
 * reflection to reproduce leftovers in the pipeline before stop. Others check Ogg mono output, the
 * enable toggle and its listener order, semitone round trips, the error report for a file that
 * isn't audio, seeking and looping.
 */
package com.pelvatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.pelvatec.media.mediaplayer.AudioPlayer;
import com.pelvatec.presto.Host;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player that the service holds for each session, and what it writes to the AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

	private MediaPlayer prepared(File file, boolean enable, int algorithm) throws Exception {
		MediaPlayer mp = new MediaPlayer(enable, algorithm);
		mp.setDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
		mp.prepare();
		return mp;
	}

	/** Plays to completion and returns the number of PCM bytes that reached the AudioTrack. */
	private int playToEnd(MediaPlayer mp) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		mp.setOnCompletionListener(p -> done.countDown());
		Host.record();
		mp.start();
		assertTrue("completion", done.await(20, TimeUnit.SECONDS));
		mp.release();
		return Host.pcmBytes();
	}

	/**
	 * The three timing settings are set the same way for each run, so results differ only by
	 * algorithm, speed and pitch.
	 */
	private int length(int algorithm, float speed, float pitch) throws Exception {
		MediaPlayer mp = prepared(Host.audioFile("tone.mp3"), true, algorithm);
		mp.setOverlapMS(8);
		mp.setSeekWindowMS(15);
		mp.setSequenceMS(40);
		mp.setSpeed(speed);
		mp.setPitch(pitch);
		return playToEnd(mp);
	}

	@Test
	public void speedTwoHalvesTheAudioAndPitchKeepsItsLength() throws Exception {
		for (int algorithm : new int[] { SpeedAdjustmentAlgorithm.SONIC, SpeedAdjustmentAlgorithm.WSOLA }) {
			// Held as doubles so the ratios below aren't integer division: 50000 bytes fast over
			// 100000 normal gives 0.5, which passes within 0.1.
			double normal = length(algorithm, 1, 1);
			double fast = length(algorithm, 2, 1);
			double higher = length(algorithm, 1, 1.5f);
			assertEquals("speed 2 with " + algorithm, 0.5, fast / normal, 0.1);
			assertEquals("pitch 1.5 with " + algorithm, 1, higher / normal, 0.1);
		}
	}

	@Test
	public void sonicSamplesLeftUnreadByAQuickStopDoNotBreakTheNextPrepare() throws Exception {
		MediaPlayer mp = prepared(Host.audioFile("tone.mp3"), true, SpeedAdjustmentAlgorithm.SONIC);
		int duration = mp.getDuration();
		mp.setSpeed(2);
		// What a play thread's priming leaves when pause or stop comes before its first block.
		Field player = MediaPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		Field pipeline = AudioPlayer.class.getDeclaredField("speedAlterationPipeline");
		pipeline.setAccessible(true);
		// 44100 * 4 / 5 = 35280 bytes, 0.2 s of 44.1 kHz stereo 16-bit audio at 176400 bytes per
		// second.
		byte[] silence = new byte[44100 * 4 / 5];
		((SpeedAlterationPipeline) pipeline.get(player.get(mp))).putBytes(silence, silence.length);
		mp.stop();
		mp.prepare();
		int bytes = playToEnd(mp);
		// At speed 2 the output lasts half the duration: 2000 ms at 44100 Hz stereo gives 1 s *
		// 44100 * 4 = 176400 bytes, with 35280 bytes of tolerance.
		assertEquals(duration / 2000.0 * Host.format.getSampleRate() * 4, bytes, 44100 * 4 * 0.2);
	}

	@Test
	public void oggVorbisPlaysToCompletionInMono() throws Exception {
		MediaPlayer mp = prepared(Host.audioFile("tone.ogg"), true, SpeedAdjustmentAlgorithm.SONIC);
		assertEquals(1500, mp.getDuration(), 50);
		int bytes = playToEnd(mp);
		assertEquals(1, Host.format.getChannelCount());
		assertEquals(22050, Host.format.getSampleRate());
		// 1.5 s of 22050 Hz mono at 2 bytes a sample is 66150 bytes, with a tolerance of 13230
		// bytes.
		assertEquals(1.5 * 22050 * 2, bytes, 22050 * 2 * 0.3);
	}

	@Test
	public void speedAdjustmentOffPlaysAtTempoOneAndOnAgainRestoresTheAskedSpeed() throws Exception {
		MediaPlayer mp = prepared(Host.audioFile("tone.mp3"), true, SpeedAdjustmentAlgorithm.SONIC);
		List<String> changes = new ArrayList<>();
		mp.setOnSpeedAdjustmentAvailableChangedListener((p, available) -> changes.add("speed " + available));
		mp.setOnPitchAdjustmentAvailableChangedListener((p, available) -> changes.add("pitch " + available));
		mp.setSpeed(1.5f);
		mp.setEnableSlowdown(false);
		assertFalse(mp.canSetSpeed());
		assertFalse(mp.canSetPitch());
		assertEquals(1, mp.getCurrentSpeedAdjustment(), 0);
		mp.setSpeed(1.8f);
		assertEquals(1, mp.getCurrentSpeedAdjustment(), 0);
		mp.setEnableSlowdown(true);
		assertEquals(1.8f, mp.getCurrentSpeedAdjustment(), 0);
		mp.setSpeedAlterationAlgorithm(SpeedAdjustmentAlgorithm.WSOLA);
		assertEquals(1.8f, mp.getCurrentSpeedAdjustment(), 0);
		// Each real toggle fires speed and then pitch; the algorithm change fires nothing.
		assertEquals(List.of("speed false", "pitch false", "speed true", "pitch true"), changes);
		mp.release();
	}

	@Test
	public void pitchStepsAreSemitones() throws Exception {
		MediaPlayer mp = prepared(Host.audioFile("tone.mp3"), true, SpeedAdjustmentAlgorithm.WSOLA);
		mp.setPitchSteps(12);
		// 12 steps is a ratio of 2, and 12 * log2(2) reads back as 12 on both algorithms.
		assertEquals(12, mp.getCurrentPitchStepsAdjustment(), 0.01);
		mp.setSpeedAlterationAlgorithm(SpeedAdjustmentAlgorithm.SONIC);
		assertEquals(12, mp.getCurrentPitchStepsAdjustment(), 0.01);
		mp.release();
	}

	@Test
	public void aFileThatIsNotAudioReachesOnError() throws Exception {
		File text = File.createTempFile("presto", ".mp3");
		try (FileWriter w = new FileWriter(text)) {
			w.write("this is not audio");
		}
		MediaPlayer mp = new MediaPlayer(true, SpeedAdjustmentAlgorithm.SONIC);
		List<Integer> errors = new ArrayList<>();
		mp.setOnErrorListener((p, what, extra) -> errors.add(what));
		mp.setDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(text));
		mp.prepare();
		// prepare doesn't throw for a file that isn't audio; exactly one error with what = 1 is
		// expected.
		assertEquals(List.of(1), errors);
	}

	@Test
	public void seekMovesThePositionAndLoopingPlaysTheFileAgain() throws Exception {
		MediaPlayer mp = prepared(Host.audioFile("tone.mp3"), true, SpeedAdjustmentAlgorithm.SONIC);
		int duration = mp.getDuration();
		mp.seekTo(1000);
		assertEquals(1000, mp.getCurrentPosition(), 30);
		mp.seekTo(0);
		mp.setLooping(true);
		CountDownLatch done = new CountDownLatch(1);
		mp.setOnCompletionListener(p -> done.countDown());
		Host.record();
		mp.start();
		// Bytes for one pass at 4 bytes per frame; reaching twice this shows that looping played
		// the file again.
		int oneRun = (int) (duration / 1000.0 * Host.format.getSampleRate() * 4);
		long end = System.currentTimeMillis() + 10000;
		while (Host.pcmBytes() < 2 * oneRun && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertTrue("played again", Host.pcmBytes() >= 2 * oneRun);
		assertTrue(mp.isPlaying());
		// start runs on its own thread, so if it blocked while already playing, the thread would
		// still be alive after 2 s instead of hanging the test.
		Thread startAgain = new Thread(mp::start);
		startAgain.start();
		startAgain.join(2000);
		assertFalse("start while playing returns", startAgain.isAlive());
		assertTrue(mp.isPlaying());
		mp.setLooping(false);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Once looping is off, the run ends at the file's end, within 100 ms of the duration.
		assertEquals(duration, mp.getCurrentPosition(), 100);
		mp.release();
	}
}
