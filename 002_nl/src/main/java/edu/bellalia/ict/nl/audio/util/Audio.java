package edu.bellalia.ict.nl.audio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Audio lines and files through Java Sound.
 */
public class Audio {

	/**
	 * Frames are 2 bytes, so 32000 bytes make one second.
	 */
	public static final AudioFormat MonoSigned16bits16000HertzLittleEndian = new AudioFormat(16000f, 16, 1, true, false);

	/**
	 * Opens and starts a capture line in the given format, read as a stream.
	 */
	public static AudioInputStream openMicLine(AudioFormat format) throws LineUnavailableException {
		// The line must be opened and started before reads return audio.
		TargetDataLine line = AudioSystem.getTargetDataLine(format);
		line.open(format);
		line.start();
		return new AudioInputStream(line);
	}

	public static SourceDataLine openSpeakerLine(AudioFormat format) throws LineUnavailableException {
		// Returned opened but not started; the caller starts it.
		SourceDataLine line = AudioSystem.getSourceDataLine(format);
		line.open(format);
		return line;
	}

	/**
	 * Reads up to max bytes into data. Returns the count, or -1 at the end of the stream; a
	 * blocking capture line that gives nothing has been stopped or closed, which is its end.
	 */
	public static int read(AudioInputStream in, byte[] data, int max) throws IOException {
		int numRead = in.read(data, 0, max);
		// A 0-byte read also maps to -1, so callers stop on it.
		return numRead > 0 ? numRead : -1;
	}

	/**
	 * Like read, and also appends the bytes read to buffer.
	 */
	public static int read(AudioInputStream in, byte[] data, int max, ByteArrayOutputStream buffer) throws IOException {
		int numRead = read(in, data, max);
		if (numRead > 0) {
			buffer.write(data, 0, numRead);
		}
		return numRead;
	}

	/**
	 * Returns the duration in seconds of numRead bytes in the given format.
	 */
	public static float getLengthCorrespondingToBytesRead(int numRead, AudioFormat format) {
		// E.g. 32000 bytes / (2 * 16000.0) = 1.0 s; the float frame rate makes this float
		// division.
		return numRead / (format.getFrameSize() * format.getFrameRate());
	}

	/**
	 * Opens a WAV file converted to the given format.
	 */
	public static AudioInputStream openWavFile(String fileName, AudioFormat format) throws UnsupportedAudioFileException, IOException {
		// The inner stream has the file's own format and the outer one converts it. AudioSystem
		// throws IllegalArgumentException when no conversion exists.
		return AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(fileName)));
	}
}
