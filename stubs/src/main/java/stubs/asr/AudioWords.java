/*
 * Part of the two recogniser stand-ins (AttStandIn, BbnStandIn), not a recogniser: it finds the
 * "words" of 16-bit PCM audio from its energy. A word is a voiced stretch of at least 50 ms whose
 * text is its length ("420ms"); words more than 500 ms apart belong to different sentences.
 */
package stubs.asr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

class AudioWords {
	/** RMS of a voiced 10 ms frame, about -40 dB of full scale */
	static final double THRESHOLD = 300;
	static final int MIN_WORD = 5, WORD_GAP = 10, SENTENCE_GAP = 50;

	/** One word: its first and end frame, and whether it can no longer change. */
	static class Word {
		final int start, end;
		final boolean stable;

		Word(int start, int end, boolean stable) {
			this.start = start;
			this.end = end;
			this.stable = stable;
		}

		String text() {
			return (end - start) * 10 + "ms";
		}
	}

	/** The RMS of each 10 ms frame of a WAV file. */
	static double[] wavFrames(byte[] wav) throws IOException {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
			float rate = in.getFormat().getSampleRate();
			AudioInputStream pcm = AudioSystem.getAudioInputStream(new AudioFormat(rate, 16, 1, true, false), in);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pcm.transferTo(out);
			return rawFrames(out.toByteArray(), (int) rate);
		} catch (UnsupportedAudioFileException e) {
			throw new IOException("not a WAV file", e);
		}
	}

	/** The RMS of each 10 ms frame of 16-bit little-endian mono PCM. */
	static double[] rawFrames(byte[] pcm, int sampleRate) {
		int frame = sampleRate / 100;
		double[] rms = new double[pcm.length / 2 / frame];
		for (int f = 0; f < rms.length; f++) {
			double sum = 0;
			for (int i = f * frame; i < (f + 1) * frame; i++) {
				double v = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
				sum += v * v;
			}
			rms[f] = Math.sqrt(sum / frame);
		}
		return rms;
	}

	/**
	 * The words above the threshold, in sentences. Unless the audio is complete, a word is stable
	 * once 100 ms of silence follow it.
	 */
	static List<List<Word>> sentences(double[] rms, double threshold, boolean complete) {
		List<List<Word>> sentences = new ArrayList<List<Word>>();
		int start = -1, last = -1;
		for (int f = 0; f <= rms.length; f++) {
			boolean voiced = f < rms.length && rms[f] >= threshold;
			if (voiced && start < 0) {
				start = f;
			}
			if (voiced) {
				last = f;
			}
			if (start >= 0 && (f == rms.length || f - last > WORD_GAP)) {
				if (last + 1 - start >= MIN_WORD) {
					List<Word> sentence = sentences.isEmpty() ? null : sentences.get(sentences.size() - 1);
					if (sentence == null || start - sentence.get(sentence.size() - 1).end > SENTENCE_GAP) {
						sentence = new ArrayList<Word>();
						sentences.add(sentence);
					}
					sentence.add(new Word(start, last + 1, complete || rms.length - last > WORD_GAP));
				}
				start = -1;
			}
		}
		return sentences;
	}

	/** Whether a sentence has ended: the audio is complete, or 500 ms of silence follow it. */
	static boolean ended(List<Word> sentence, int frames, boolean complete) {
		return complete || frames - sentence.get(sentence.size() - 1).end > SENTENCE_GAP;
	}
}
