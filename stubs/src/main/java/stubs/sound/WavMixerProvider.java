/*
 * Stand-in for a microphone and a speaker (a sound device). While the system property
 * "stubs.microphone.wav" names a WAV file, Java Sound gets one more mixer from this provider: its
 * capture line plays that file, converted to the requested format, at real-time pace and stops at
 * its end; its playback line accepts and drops what it is given.
 */
package stubs.sound;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class WavMixerProvider extends MixerProvider {
	public static final String PROPERTY = "stubs.microphone.wav";
	static final Mixer.Info INFO = new Mixer.Info("WAV file microphone", "stubs", "A WAV file as microphone, a null speaker", "1") {};
	private static final AudioFormat[] FORMATS = {new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
			AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false)};
	private static final Line.Info CAPTURE = new DataLine.Info(TargetDataLine.class, FORMATS, 0, AudioSystem.NOT_SPECIFIED);
	private static final Line.Info PLAYBACK = new DataLine.Info(SourceDataLine.class, FORMATS, 0, AudioSystem.NOT_SPECIFIED);

	@Override
	public Mixer.Info[] getMixerInfo() {
		return System.getProperty(PROPERTY) == null ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (!INFO.equals(info)) {
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		}
		return new WavMixer();
	}

	static class WavMixer implements Mixer {
		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] {PLAYBACK}; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[] {CAPTURE}; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return info.matches(PLAYBACK) ? getSourceLineInfo() : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return info.matches(CAPTURE) ? getTargetLineInfo() : new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.matches(CAPTURE) || info.matches(PLAYBACK); }
		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("unsupported line " + info);
			}
			return new WavLine(info.matches(CAPTURE) ? CAPTURE : PLAYBACK);
		}
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		/**
		 * Both lists stay empty even while lines from this mixer are open, whereas a Java Sound
		 * mixer lists its open lines.
		 */
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		/**
		 * Open and close do nothing, and the mixer always reports itself open, whereas a Java
		 * Sound mixer is closed until it is opened.
		 */
		public void open() { }
		public void close() { }
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	/** The capture line reads the WAV file; the playback line drops its bytes. */
	static class WavLine implements TargetDataLine, SourceDataLine {
		private final Line.Info info;
		private AudioFormat format;
		private AudioInputStream wav;
		private volatile boolean running;
		private long bytes;
		private long started;

		WavLine(Line.Info info) {
			this.info = info;
		}

		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			open(format);
		}

		public void open(AudioFormat format) throws LineUnavailableException {
			this.format = format;
			if (info == CAPTURE) {
				try {
					wav = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(System.getProperty(PROPERTY))));
				} catch (Exception e) {
					throw (LineUnavailableException) new LineUnavailableException("cannot play " + System.getProperty(PROPERTY) + " as " + format).initCause(e);
				}
			}
		}

		public void open() throws LineUnavailableException {
			open(FORMATS[0]);
		}

		public int read(byte[] b, int off, int len) {
			if (!running || wav == null) {
				return 0;
			}
			try {
				int n = 0;
				while (n < len) {
					int r = wav.read(b, off + n, len - n);
					if (r < 0) {
						running = false;
						break;
					}
					n += r;
				}
				bytes += n;
				// Real-time pace: never run ahead of the time since start.
				long due = started + (long) (1000 * bytes / (format.getFrameSize() * format.getFrameRate()));
				long wait = due - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
				return n;
			} catch (IOException | InterruptedException e) {
				running = false;
				return 0;
			}
		}

		/**
		 * Write drops the bytes and returns at once, whereas a Java Sound SourceDataLine blocks
		 * until its buffer has room for them.
		 */
		public int write(byte[] b, int off, int len) {
			bytes += len;
			return len;
		}

		public void start() {
			running = true;
			started = System.currentTimeMillis() - (long) (1000 * bytes / (format.getFrameSize() * format.getFrameRate()));
		}

		public void stop() { running = false; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public void drain() { }
		public void flush() { }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return format == null ? 0 : (int) (format.getFrameRate() * format.getFrameSize()); }
		/**
		 * Always 0, whereas a Java Sound line reports how many bytes can be read or written
		 * without blocking.
		 */
		public int available() { return 0; }
		public int getFramePosition() { return (int) getLongFramePosition(); }
		public long getLongFramePosition() { return format == null ? 0 : bytes / format.getFrameSize(); }
		public long getMicrosecondPosition() { return format == null ? 0 : (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return info; }

		public void close() {
			running = false;
			try {
				if (wav != null) {
					wav.close();
				}
			} catch (IOException e) {
				// nothing left to release
			}
			wav = null;
		}

		public boolean isOpen() { return format != null && (info != CAPTURE || wav != null); }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
		/**
		 * Listeners are ignored, so none gets the OPEN, START, STOP or CLOSE events that a Java
		 * Sound line sends.
		 */
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}
}
