package edu.bellalia.ict.nl.audio.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class AudioTest {

	/** Writes a WAV of tone and high-frequency hiss segments, each of the given seconds, alternating. */
	public static File writeWav(File file, double seconds, int segments) throws Exception {
		int n = (int) (16000 * seconds);
		byte[] pcm = new byte[2 * n * segments];
		java.util.Random r = new java.util.Random(1);
		for (int i = 0; i < n * segments; i++) {
			boolean tone = (i / n) % 2 == 0;
			double v = tone ? 8000 * Math.sin(2 * Math.PI * 300 * i / 16000.0) : (i % 2 == 0 ? 1 : -1) * 200 * (1 + r.nextDouble());
			short s = (short) v;
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), Audio.MonoSigned16bits16000HertzLittleEndian, n * segments),
				AudioFileFormat.Type.WAVE, file);
		return file;
	}

	@Test
	public void readsWavToTheEndOfTheStream() throws Exception {
		File wav = writeWav(File.createTempFile("audio", ".wav"), 0.1, 1);
		AudioInputStream in = Audio.openWavFile(wav.getPath(), Audio.MonoSigned16bits16000HertzLittleEndian);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] data = new byte[512];
		int n;
		while ((n = Audio.read(in, data, data.length, all)) > 0) {
			assertTrue(n <= 512);
		}
		assertEquals(-1, n);
		assertEquals(3200, all.size());
		assertEquals(0.1f, Audio.getLengthCorrespondingToBytesRead(all.size(), Audio.MonoSigned16bits16000HertzLittleEndian), 1e-6);
	}
}
