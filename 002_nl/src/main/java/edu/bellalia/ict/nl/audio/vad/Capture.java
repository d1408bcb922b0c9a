/*
 * Opens a microphone line for 16 kHz, 16-bit, signed, little-endian mono PCM and hands out one
 * blocking read of it per call. initLine must run before getData (start runs it), because getData
 * uses the line, read array and stream that initLine sets up. stop stops and closes the line.
 * Failures while opening go to shutDown instead of being thrown.
 */
package edu.bellalia.ict.nl.audio.vad;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

class Capture
{
	TargetDataLine line;
	Thread thread;
	private String errStr;
	private AudioInputStream audioInputStream;
	private ByteArrayOutputStream out;
	private byte[] data;
	private int bufferLengthInBytes;



	private static final AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
	private static final float rate = 16000.0f;
	private static final int sampleSize = 16;
	private static final boolean bigEndian = false;
	private static final int channels = 1;
	/**
	 * Frame size works out to (16 / 8) * 1 = 2 bytes, and the frame rate equals the sample rate.
	 */
	private static final AudioFormat formatControls =(new AudioFormat(encoding, rate, sampleSize, channels,
			(sampleSize / 8) * channels, rate, bigEndian));

	public void start()
	{
		initLine();
	}

	public void stop()
	{
		thread = null;
		if (line != null) {
			line.stop();
			line.close();
		}
	}

	/**
	 * Always records the message, but prints it and clears the thread only when both the message
	 * and the thread are non-null.
	 */
	private void shutDown(String message)
	{
		errStr = message;
		if (message != null && thread != null) {
			thread = null;
			System.err.println(errStr);
		}
	}

	//-- TargetDataLine.
	public void initLine()
	{
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, formatControls);
		if (!AudioSystem.isLineSupported(info)) {
			shutDown("Line matching " + info + " not supported.");
			return;
		}

		//-- get and open the target data line for capture.
		try {
			// Calling initLine again releases the earlier line before acquiring a new one.
			if (line != null) {
				line.stop();
				line.close();

			}
			line = (TargetDataLine) AudioSystem.getLine(info);

			line.open(formatControls, line.getBufferSize());

			line.start();

			out = new ByteArrayOutputStream();

			int frameSizeInBytes = formatControls.getFrameSize();
			// The line buffer size divided by 8 is treated as a frame count and then multiplied by
			// 2 bytes. A 32000-byte buffer gives 4000 frames and an 8000-byte read array.
			int bufferLengthInFrames = line.getBufferSize() / 8;
			bufferLengthInBytes = bufferLengthInFrames * frameSizeInBytes;
			data = new byte[bufferLengthInBytes];

		} catch (LineUnavailableException ex) {

			shutDown("Unable to open the line: " + ex);
			return;
		} catch (SecurityException ex) {

			shutDown(ex.toString());
			return;
		} catch (Exception ex) {

			shutDown(ex.toString());
			return;
		}

	}

	//-- This method captures audio input from a  TargetDataLine line and stores result in a ByteArrayOutputStream object.

	public ByteArrayOutputStream getData() {

		// The same stream is reset and refilled on each call, so a returned stream holds only the
		// latest read and changes at the next call.
		out.reset();


		int numBytesRead;

		// read blocks until the requested bytes arrive unless the line is stopped or closed, and
		// only a non-negative count is copied.
		if ((numBytesRead = line.read(data, 0, bufferLengthInBytes)) >= 0) {
			out.write(data, 0, numBytesRead);
		}

		System.out.println("read: " + numBytesRead);
		return out;
	}
}
