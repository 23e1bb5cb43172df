/*
 * Turns an audio file into fixed-size blocks of 16-bit PCM for a player. setDataSource takes the
 * channel; prepare reads the first four bytes, opens a format-specific PcmStream and makes a
 * second full pass over the file to count frames for the length. decode then pulls from that
 * stream until the caller's block is full. Every read goes through input(), which reads by
 * absolute position, so each fresh stream opened by prepare, a rewind or seekTo starts at byte
 * zero. framesOut drives getCurrentPosition: decode adds to it and seekTo resets it to the frames
 * skipped.
 */
package com.pelvatec.media;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodes an MP3 (through JLayer) or Ogg Vorbis (through JOrbis) stream to 16-bit little-endian
 * interleaved PCM, one block of getOutblockSize() bytes at a time. The format is told apart by the
 * stream's first bytes. At the end of the stream decode returns DONE once, and the next decode
 * begins the stream again.
 */
public class Decoder {

	/**
	 * OK means out holds at least one decoded byte, DONE means the stream had nothing left, and
	 * ERROR means decode ran with no prepared stream, which is the case before prepare or after
	 * setDataSource or close.
	 */
	public enum ErrorCode {
		OK, DONE, ERROR
	}

	/**
	 * With stereo this block is 1024 frames; with mono it is 2048.
	 */
	private static final int OUTBLOCK_SIZE = 4096;

	private FileChannel channel;
	/**
	 * Set by prepare and read by open(), so every reopen uses the same format.
	 */
	private boolean ogg;
	private PcmStream pcm;
	private int sampleRate;
	private int channels;
	private int lengthMs;
	/** frames handed out since the start of the stream */
	private long framesOut;
	/**
	 * Set when decode returns DONE, so the next decode reopens from the start instead of returning
	 * DONE again.
	 */
	private boolean rewind;

	public void setDataSource(FileInputStream fis) {
		channel = fis.getChannel();
		// With pcm cleared, decode returns ERROR and seekTo does nothing until prepare runs on the
		// new channel.
		pcm = null;
		sampleRate = 0;
		channels = 0;
	}

	/**
	 * Reads the stream from its start: its format, sample rate, channels and length.
	 * 
	 * @throws IOException for a stream that can't be decoded
	 */
	public void prepare() throws IOException {
		byte[] magic = new byte[4];
		InputStream in = input();
		// readNBytes keeps reading until it has 4 bytes or reaches the end, so a file shorter than
		// 4 bytes gives n < 4 and fails the Ogg test.
		int n = in.readNBytes(magic, 0, 4);
		ogg = n == 4 && new String(magic, "ISO-8859-1").equals("OggS");
		// An MP3 either starts with an ID3 tag or with frame sync: the first byte is 0xff and the
		// top three bits of the second are set, so 0xff 0xfb passes and 0xff 0x1b does not.
		boolean mp3 = n >= 3 && (new String(magic, 0, 3, "ISO-8859-1").equals("ID3")
				|| ((magic[0] & 0xff) == 0xff && (magic[1] & 0xe0) == 0xe0));
		if (!ogg && !mp3) {
			throw new IOException("neither an MP3 nor an Ogg Vorbis stream");
		}
		// The constructors parse the stream headers and throw IOException when they can't, so
		// prepare fails here before any length is worked out.
		PcmStream stream = open();
		// Reads a separate stream from byte zero. For Ogg the count is the last page's granule
		// position; for MP3 it is the sum of samples per frame.
		long frames = ogg ? OggPcm.countFrames(input()) : Mp3Pcm.countFrames(input());
		sampleRate = stream.rate;
		channels = stream.channels;
		// frames is a long, so the product can't overflow an int: 66150 frames at 22050 Hz gives
		// 66150000 / 22050 = 3000 ms.
		lengthMs = (int) (frames * 1000 / sampleRate);
		// pcm is assigned only after opening and counting have both succeeded.
		pcm = stream;
		framesOut = 0;
		rewind = false;
	}

	private PcmStream open() throws IOException {
		return ogg ? new OggPcm(input()) : new Mp3Pcm(input());
	}

	/** A stream over the file from its start that leaves the file's own position alone. */
	private InputStream input() {
		// Each call gets its own position counter. FileChannel.read(ByteBuffer, long) leaves the
		// channel's own position unchanged, so several of these streams can read the same file at
		// once.
		return new BufferedInputStream(new InputStream() {
			private long position = 0;

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = channel.read(ByteBuffer.wrap(b, off, len), position);
				// channel.read returns -1 at the end of the file; the position moves only when
				// bytes arrived.
				if (n > 0) {
					position += n;
				}
				return n;
			}
		}, 16384);
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getOutblockSize() {
		return OUTBLOCK_SIZE;
	}

	/**
	 * Fills the whole block, the last one of the stream padded with silence.
	 */
	public ErrorCode decode(byte[] out) throws IOException {
		if (pcm == null) {
			return ErrorCode.ERROR;
		}
		// This reopen is what lets a caller play the file again after DONE.
		if (rewind) {
			pcm = open();
			framesOut = 0;
			rewind = false;
		}
		int off = 0;
		int n;
		// Keeps reading until the block is full or read returns -1 at the end of the stream.
		while (off < out.length && (n = pcm.read(out, off, out.length - off)) >= 0) {
			off += n;
		}
		// off is 0 only when nothing at all was left. A partly filled last block is returned as
		// OK, and DONE comes on the following call.
		if (off == 0) {
			rewind = true;
			return ErrorCode.DONE;
		}
		// Zero bytes are silence in signed 16-bit PCM.
		Arrays.fill(out, off, out.length, (byte) 0);
		// Counts only the decoded bytes and not the padding: 4096 stereo bytes add 1024 frames.
		framesOut += off / (2 * channels);
		return ErrorCode.OK;
	}

	public int getCurrentPosition() {
		// 44100 frames out at 44100 Hz gives 1000 ms; before prepare the rate is 0 and this
		// returns 0.
		return sampleRate == 0 ? 0 : (int) (framesOut * 1000 / sampleRate);
	}

	public int getLengthMilliseconds() {
		return lengthMs;
	}

	/** Reopens the stream and passes over what comes before msec; on a read error nothing moves. */
	public void seekTo(int msec) {
		if (pcm == null) {
			return;
		}
		try {
			PcmStream stream = open();
			// 1000 ms at 44100 Hz means 44100 frames to drop, and negative times clamp to 0. skip
			// returns the frames it actually dropped, which is fewer near the end, so the position
			// matches what is left to play.
			framesOut = stream.skip((long) Math.max(0, msec) * sampleRate / 1000);
			pcm = stream;
			// Clears a pending rewind, so a seek after DONE plays from the new place rather than
			// from the start.
			rewind = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		// Only the references are dropped; decode returns ERROR afterwards.
		pcm = null;
		channel = null;
	}

	/** Decoded PCM of one format, read like a stream. */
	private abstract static class PcmStream {
		int rate;
		int channels;
		/**
		 * Holds the latest decoded piece as bytes; position up to length is the part not yet read.
		 */
		private byte[] buffer = new byte[0];
		private int position;
		private int length;

		/** Decodes the next piece into a fresh buffer; false at the end of the stream. */
		abstract boolean fill() throws IOException;

		/**
		 * Writes each sample low byte first: 0x1234 becomes 0x34 0x12, and -1 becomes 0xff 0xff.
		 * The buffer only grows, and it is reused between pieces.
		 */
		void setBuffer(short[] samples, int count) {
			if (buffer.length < 2 * count) {
				buffer = new byte[2 * count];
			}
			for (int i = 0; i < count; i++) {
				buffer[2 * i] = (byte) samples[i];
				buffer[2 * i + 1] = (byte) (samples[i] >> 8);
			}
			position = 0;
			length = 2 * count;
		}

		int read(byte[] out, int off, int len) throws IOException {
			// Loops so that a fill producing an empty piece is passed over. Once data is available
			// the method returns between 1 and len bytes, and it returns -1 only at the end.
			while (position >= length) {
				if (!fill()) {
					return -1;
				}
			}
			int n = Math.min(len, length - position);
			System.arraycopy(buffer, position, out, off, n);
			position += n;
			return n;
		}

		/** Decodes and drops frames; returns how many were dropped. */
		long skip(long frames) throws IOException {
			byte[] drop = new byte[OUTBLOCK_SIZE];
			// 44100 stereo frames is 176400 bytes; the result is divided back into whole frames.
			long bytes = frames * channels * 2;
			long done = 0;
			int n;
			while (done < bytes && (n = read(drop, 0, (int) Math.min(drop.length, bytes - done))) >= 0) {
				done += n;
			}
			return done / (channels * 2);
		}
	}

	private static class Mp3Pcm extends PcmStream {
		private final Bitstream bitstream;
		private final javazoom.jl.decoder.Decoder decoder = new javazoom.jl.decoder.Decoder();
		/** a frame read but not yet decoded */
		private Header next;

		Mp3Pcm(InputStream in) throws IOException {
			bitstream = new Bitstream(in);
			// The first frame is read here to learn the rate and channels, and it is kept in next
			// so that fill still decodes it.
			next = readFrame(bitstream);
			if (next == null) {
				throw new IOException("no MP3 frame");
			}
			rate = next.frequency();
			// Any mode other than single channel is counted as two channels.
			channels = next.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
		}

		private static Header readFrame(Bitstream bitstream) throws IOException {
			try {
				return bitstream.readFrame();
			} catch (JavaLayerException e) {
				throw new IOException(e);
			}
		}

		private Header nextFrame() throws IOException {
			Header h = next != null ? next : readFrame(bitstream);
			next = null;
			return h;
		}

		private static int samplesPerFrame(Header h) {
			return h.layer() == 1 ? 384 : h.layer() == 2 || h.version() == Header.MPEG1 ? 1152 : 576;
		}

		static long countFrames(InputStream in) throws IOException {
			Bitstream bitstream = new Bitstream(in);
			long frames = 0;
			Header h;
			while ((h = readFrame(bitstream)) != null) {
				frames += samplesPerFrame(h);
				// Each frame read by a JLayer Bitstream must be closed before the next readFrame.
				bitstream.closeFrame();
			}
			return frames;
		}

		@Override
		boolean fill() throws IOException {
			Header h = nextFrame();
			if (h == null) {
				return false;
			}
			try {
				SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
				setBuffer(out.getBuffer(), out.getBufferLength());
			} catch (JavaLayerException e) {
				throw new IOException(e);
			} finally {
				// Runs even when decoding fails, so the bitstream stays ready for the next frame.
				bitstream.closeFrame();
			}
			return true;
		}

		/** Passes over whole frames without decoding them, then decodes the rest. */
		@Override
		long skip(long frames) throws IOException {
			long done = 0;
			Header h;
			while ((h = nextFrame()) != null) {
				// The frame that would pass the target goes back into next, so super.skip decodes
				// it and drops only its leading part. For a target of 2000 frames at 1152 per
				// frame, one frame is passed whole, and 848 frames are decoded and dropped.
				if (done + samplesPerFrame(h) > frames) {
					next = h;
					break;
				}
				done += samplesPerFrame(h);
				bitstream.closeFrame();
			}
			return done + super.skip(frames - done);
		}
	}

	private static class OggPcm extends PcmStream {
		private final InputStream in;
		private final SyncState sync = new SyncState();
		private final StreamState stream = new StreamState();
		private final Page page = new Page();
		private final Packet packet = new Packet();
		private final Info info = new Info();
		private final DspState dsp = new DspState();
		private final Block block = new Block(dsp);
		/**
		 * synthesis_pcmout puts one float array per channel into pcm[0], and index gives each
		 * channel's start offset.
		 */
		private final float[][][] pcm = new float[1][][];
		private int[] index;
		private boolean started;
		/**
		 * Set from the eos flag of the last page read in; once packets run out after that page,
		 * the stream has ended.
		 */
		private boolean lastPage;
		private short[] samples = new short[0];

		OggPcm(InputStream in) throws IOException {
			this.in = in;
			sync.init();
			info.init();
			Comment comment = new Comment();
			comment.init();
			// A Vorbis stream opens with three header packets, and all three must parse before
			// synthesis can start.
			for (int i = 0; i < 3; i++) {
				if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0) {
					throw new IOException("not an Ogg Vorbis stream");
				}
			}
			dsp.synthesis_init(info);
			block.init(dsp);
			rate = info.rate;
			channels = info.channels;
			index = new int[channels];
		}

		/** Reads more of the file into the sync layer; false at its end. */
		private static boolean feed(SyncState sync, InputStream in) throws IOException {
			// The sync layer reserves 4096 bytes, and the file is read straight into its array at
			// offset i.
			int i = sync.buffer(4096);
			int n = in.read(sync.data, i, 4096);
			if (n <= 0) {
				return false;
			}
			sync.wrote(n);
			return true;
		}

		static long countFrames(InputStream in) throws IOException {
			SyncState sync = new SyncState();
			Page page = new Page();
			sync.init();
			long granule = 0;
			while (true) {
				int r = sync.pageout(page);
				// Keeps the last positive granule position, which for Vorbis is the frame count at
				// that page's end. Returns 0 when no page has one. A negative r, a lost sync, just
				// loops to try again.
				if (r == 1 && page.granulepos() > 0) {
					granule = page.granulepos();
				} else if (r == 0 && !feed(sync, in)) {
					return granule;
				}
			}
		}

		private boolean nextPacket() throws IOException {
			while (true) {
				if (started) {
					int r = stream.packetout(packet);
					if (r == 1) {
						return true;
					} else if (r < 0) {
						continue;
					} else if (lastPage) {
						return false;
					}
				}
				int r;
				// pageout gives 1 for a ready page and 0 when it needs more bytes; anything else
				// loops on.
				while ((r = sync.pageout(page)) != 1) {
					if (r == 0 && !feed(sync, in)) {
						return false;
					}
				}
				if (!started) {
					// The stream state follows the serial number of the first page.
					stream.init(page.serialno());
					started = true;
				}
				stream.pagein(page);
				lastPage = page.eos() != 0;
			}
		}

		@Override
		boolean fill() throws IOException {
			while (true) {
				// Frames that were already synthesized are handed out before another packet is
				// read.
				int frames = dsp.synthesis_pcmout(pcm, index);
				if (frames > 0) {
					int count = frames * channels;
					if (samples.length < count) {
						samples = new short[count];
					}
					for (int ch = 0; ch < channels; ch++) {
						float[] source = pcm[0][ch];
						for (int i = 0; i < frames; i++) {
							// Scales each float to 16 bits and clamps it: 1.0 gives 32767, and 1.2
							// gives 39320, which is clamped to 32767. Channels are interleaved at
							// i * channels + ch.
							int v = (int) (source[index[ch] + i] * 32767);
							samples[i * channels + ch] = (short) Math.max(-32768, Math.min(32767, v));
						}
					}
					// Marks these frames as consumed, so the next pcmout returns new frames.
					dsp.synthesis_read(frames);
					setBuffer(samples, count);
					return true;
				}
				if (!nextPacket()) {
					return false;
				}
				// A packet that doesn't decode as audio is passed over without being fed to the
				// dsp.
				if (block.synthesis(packet) == 0) {
					dsp.synthesis_blockin(block);
				}
			}
		}
	}
}
