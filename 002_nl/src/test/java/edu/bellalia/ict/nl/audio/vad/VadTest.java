/*
 * Tests the voice-activity code from both the training side and the prediction side. Two tests
 * drive a Trainer through its toggle action and mouse events. One checks the labelled lines it
 * writes; the other checks that toggling while another thread writes never makes a write throw. A
 * small libsvm model, trained here on four seven-feature vectors, backs two more tests. One checks
 * that a prediction's class becomes the next vector's last value; the other runs Vad over a
 * generated WAV whose tone and hiss segments must yield classes 1 and -1, frame by frame.
 */
package edu.bellalia.ict.nl.audio.vad;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import edu.bellalia.ict.nl.audio.util.Audio;
import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

import org.junit.Test;

/** Runs in the module's target folder (see the pom), where Vad reads "model". Needs a display. */
public class VadTest {

	@Test
	public void trainerWritesLabelledLinesWhileStoring() throws Exception {
		File file = File.createTempFile("svm-training", "");
		Trainer trainer = new Trainer(file.getPath());
		float[] energy = {10f, 1f, 1f};
		// Storing is off before the first toggle, so this line writes nothing; both expected lines
		// come from additions made while storing is on.
		trainer.addTrainingLine(energy);
		trainer.actionPerformed(new java.awt.event.ActionEvent(trainer, 0, "toggle"));
		trainer.addTrainingLine(energy);
		trainer.mousePressed(new MouseEvent(trainer.field, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
		trainer.addTrainingLine(energy);
		trainer.mouseReleased(new MouseEvent(trainer.field, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
		trainer.actionPerformed(new java.awt.event.ActionEvent(trainer, 0, "toggle"));
		// Storing is off again after the second toggle, so this addition writes nothing either.
		trainer.addTrainingLine(energy);
		assertEquals(Arrays.asList("-1 0:1.0 1:1.0 2:0.0 3:1.0 4:1.0 5:0.0 6:0.0", "1 0:1.0 1:1.0 2:0.0 3:1.0 4:1.0 5:0.0 6:0.0"),
				Files.readAllLines(file.toPath()));
	}

	/** Stop, pressed while the audio thread writes a line, neither loses the line's writer nor fails the write. */
	@Test
	public void stopWhileTheAudioThreadWrites() throws Exception {
		Trainer trainer = new Trainer(File.createTempFile("svm-training", "").getPath());
		java.util.concurrent.atomic.AtomicReference<Exception> failure = new java.util.concurrent.atomic.AtomicReference<Exception>();
		Thread audio = new Thread(() -> {
			try {
				// Thread.interrupted clears the flag as it reads it; the loop ends at the first
				// check after interrupt.
				while (!Thread.interrupted()) {
					trainer.addTrainingLine(new float[] {10f, 1f, 1f});
				}
			} catch (Exception e) {
				failure.set(e);
			}
		});
		audio.start();
		// At most 2000 toggles, stopping early once the writer has recorded an exception.
		for (int i = 0; i < 2000 && failure.get() == null; i++) {
			trainer.actionPerformed(new java.awt.event.ActionEvent(trainer, 0, "toggle"));
		}
		audio.interrupt();
		// join waits for the writer to finish, so any exception it recorded is visible to the
		// check below.
		audio.join();
		assertNull(failure.get());
	}

	private static svm_node[] vector(int... values) {
		svm_node[] nodes = new svm_node[values.length];
		for (int i = 0; i < values.length; i++) {
			nodes[i] = new svm_node();
			// Indices start at 0, as in the lines the Trainer writes.
			nodes[i].index = i;
			nodes[i].value = values[i];
		}
		return nodes;
	}

	/** Writes a WAV of tone and high-frequency hiss segments, each of the given seconds, alternating. */
	private static File writeWav(File file, double seconds, int segments) throws Exception {
		// Samples per segment: 0.4 s gives 6400, so three segments hold 19200 samples and 38400
		// bytes.
		int n = (int) (16000 * seconds);
		byte[] pcm = new byte[2 * n * segments];
		java.util.Random r = new java.util.Random(1);
		for (int i = 0; i < n * segments; i++) {
			boolean tone = (i / n) % 2 == 0;
			// Even segments carry a 300 Hz sine of amplitude 8000; odd ones flip sign every sample
			// with a magnitude of 200 to 400, the highest frequency 16 kHz sampling allows.
			double v = tone ? 8000 * Math.sin(2 * Math.PI * 300 * i / 16000.0) : (i % 2 == 0 ? 1 : -1) * 200 * (1 + r.nextDouble());
			short s = (short) v;
			// Little-endian: the low byte comes first, then the high byte.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), Audio.MonoSigned16bits16000HertzLittleEndian, n * segments),
				AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** Voice where the ratio flags are set; the last feature is the previous class. */
	private static svm_model model() {
		svm_problem problem = new svm_problem();
		// The class follows the first six features; the last is 0 in one vector and 1 in the other
		// of each class, so the previous class alone doesn't decide.
		problem.x = new svm_node[][] {vector(1, 1, 1, 1, 1, 1, 0), vector(1, 1, 1, 1, 1, 1, 1),
				vector(0, 0, 0, 0, 0, 0, 0), vector(0, 0, 0, 0, 0, 0, 1)};
		problem.y = new double[] {1, 1, -1, -1};
		problem.l = 4;
		svm_parameter p = new svm_parameter();
		p.svm_type = svm_parameter.C_SVC;
		p.kernel_type = svm_parameter.RBF;
		p.gamma = 0.5;
		p.C = 10;
		p.eps = 1e-3;
		p.cache_size = 10;
		// Silences libsvm's training output.
		svm.svm_set_print_string_function(s -> { });
		return svm.svm_train(problem, p);
	}

	/** After a -1 prediction the history holds class 0, as training put it there. */
	@Test
	public void aPredictionFeedsItsClassBack() throws Exception {
		// SvmFeatures is an inner class, so it is created through a Trainer instance.
		Trainer.SvmFeatures features = new Trainer(File.createTempFile("svm-training", "").getPath()).new SvmFeatures(null);
		float[] silence = {1f, 1f, 1f};
		// On this model, the silence vector {1, 1, 1} predicts -1.
		assertEquals(-1, features.predict(silence, model()));
		assertEquals(0.0, features.getFeaturesInSVMLIBFormat(silence)[6].value, 0);
	}

	@Test
	public void vadPredictsAClassPerFrame() throws Exception {
		// Written to the working folder under the file name Vad reads.
		svm.svm_save_model("model", model());
		System.setProperty("stubs.microphone.wav", writeWav(new File("vad.wav"), 0.4, 3).getPath());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures what Vad prints, one class per frame; the finally block restores System.out
		// even if run throws.
		System.setOut(new PrintStream(printed, true));
		try {
			new Vad().run();
		} finally {
			System.setOut(out);
		}
		List<String> classes = Arrays.asList(printed.toString().trim().split("\\s+"));
		// 1.2 s at 16 kHz in frames of 256 samples
		assertEquals(75, classes.size());
		// Frame 10 starts at sample 2560, inside the first tone segment (samples 0 to 6399).
		assertEquals("1", classes.get(10));
		// Frame 35 starts at sample 8960, inside the hiss segment (samples 6400 to 12799).
		assertEquals("-1", classes.get(35));
		// Frame 60 starts at sample 15360, inside the second tone segment (samples 12800 to
		// 19199).
		assertEquals("1", classes.get(60));
	}
}
