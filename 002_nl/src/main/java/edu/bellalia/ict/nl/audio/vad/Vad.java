/*
 * Runs a capture thread that reads microphone audio in 512-byte blocks, turns each block into
 * floats, takes a real FFT in place and plots the result. The spectrum is summed into three
 * magnitude bands. These go to the Trainer window as a possible training line and, when a model
 * file was loaded, to a separate SvmFeatures for prediction. That predictor has no writer, and its
 * history follows its own predictions while the trainer's follows the mouse labels.
 */
package edu.bellalia.ict.nl.audio.vad;

import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D;
import edu.bellalia.ict.nl.audio.util.Audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.SourceDataLine;

import libsvm.svm;
import libsvm.svm_model;

public class Vad extends Thread {

	private static final AudioFormat formatControls = Audio.MonoSigned16bits16000HertzLittleEndian;
	private static final int channels = formatControls.getChannels();
	private static final int bytes = formatControls.getSampleSizeInBits() / 8;

	private static final int MAX = (int) Math.pow(2, 9);
	private byte[] buffer = new byte[MAX];

	private FloatFFT_1D fft;

	private Graph graph;
	private Trainer trainer;
	
	private svm_model model;
	private Trainer.SvmFeatures svmFeaturesGenerator;
	
	public Vad() {
		
		try {
			// The model is read from a file named model in the working directory. On an
			// IOException, prediction is skipped for the whole run.
			model = svm.svm_load_model("model");
		} catch (IOException e) {
			e.printStackTrace();
			model = null;
		}
		
		trainer = Trainer.createAndShowGUI("svm-training");
		// An inner instance needs an enclosing Trainer. The null writer is not used here, because
		// this thread only calls predict on it.
		svmFeaturesGenerator = trainer.new SvmFeatures(null);
		
		graph = new Graph();

		// FFT length is the number of samples per block: for a mono 16-bit format, 512 / 2 / 1 =
		// 256.
		fft = new FloatFFT_1D(MAX / bytes / channels);
	}

	public enum VAD_STATUS {
		VOICE, SILENCE, NOISE
	};

	public class VadStatus {
		public VAD_STATUS status;
		public float voiceEnergy = 0;
		public float avgEnergy = 0;
		public float avgEnergyBeforeStartOfEvent;
		
		public VadStatus() {
			status = VAD_STATUS.SILENCE;
		}
		public void updateAverageEnergy(float avg) {
			// Keeps 20% of the old average and 80% of the new value: old 10 and new 20 give 18.
			avgEnergy  = weightedSum(.2f, avgEnergy, avg);			
		}
	}
	
	
	public float weightedSum(float w1, float v1, float v2) {
		return w1*v1 + (1f-w1) *v2;
	}
	
	public void run() {

		AudioInputStream mic;
		try {
			mic = Audio.openMicLine(formatControls);
		
			SourceDataLine sp = Audio.openSpeakerLine(formatControls);
			sp.start();
			float[] freqData = new float[MAX / bytes / channels];
			
			
			int status = 0;
			
			int numRead;
			// The loop ends only when Audio.read returns a negative count, after which both lines
			// are closed.
			while ((numRead = Audio.read(mic, buffer, MAX)) >= 0) {

				Audio.getLengthCorrespondingToBytesRead(numRead,
						formatControls);

				// Zeroing first means a short read leaves the tail at zero instead of holding
				// samples from the previous block.
				Arrays.fill(freqData, 0.0f);

				int fl = copyAudioData(buffer, freqData, numRead);

				

				fft.realForward(freqData);

				 graph.displayData(freqData,fl);
				
				// fl is the sample count, so the three bands split only the filled part.
				float[] energy = freqEnergy(freqData, fl, 3);
				
				trainer.addTrainingLine(energy);
				if(model!=null) {
					int newStatus = svmFeaturesGenerator.predict(energy, model);
					System.out.println(newStatus);
					if(newStatus != status) {
						status = newStatus;
					}
				}
			}

			mic.close();
			sp.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Compares the frame's mean band energy with the running average, using a 20% band on each
	 * side. On a rise it stores the average as the pre-event level unless the frame is already
	 * above that level. It then folds the frame into the average.
	 */
	private void updateStatus(VadStatus status, float[] freqEnergy,int bands) {
		float avg = 0 ;
		for(int i =0; i <  bands;i ++) {
			avg += freqEnergy[i];
		}
		avg/=3;
		float th = avg*1.2f;
		boolean[] result = new boolean[bands];
		for(int i = 0; i < bands;i++) {
			result[i] = freqEnergy[i] >= th;
		}
		boolean aboveStart = avg > status.avgEnergyBeforeStartOfEvent;
		if(avg > status.avgEnergy*1.2) {
			//silence -> voice, -> noise
			System.out.println("ABOVE "+aboveStart);
			if(!aboveStart) {
				status.avgEnergyBeforeStartOfEvent = status.avgEnergy;
			}
		}
		else {
			if(avg < status.avgEnergy*.8) {
				//voice->silence -> noise->silence
				System.out.println("BELOW "+aboveStart);
				
			}
			else { 
				System.out.println("SAME "+aboveStart);
				// voice -> noise
				// noise -> voice
				// silence
			}
		}
		
		status.updateAverageEnergy(avg);
	}

	private void lowPassFilterTime(byte[] audioBytes, int length) {
		ByteBuffer buf = ByteBuffer.wrap(audioBytes);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		int inc = channels == 2 ? 4 : 2;
		int k = 0;

		// Replaces each first-channel sample with the mean of the last seven raw samples. The
		// queue starts at zero, so the first six outputs are damped.
		short[] queue = { 0, 0, 0, 0, 0, 0, 0 };
		int j = queue.length;
		for (int i = 0; i < length; i += inc) {
			short v = buf.getShort(i);
			queue[k % j] = v;
			k++;
			short avg = 0;
			for (int h = 0; h < j; h++) {
				avg += queue[h];
			}
			avg /= j;
			buf.putShort(i, avg);
		}
	}

	private void lowPassFilter(float[] freqData, int fl) {
		if (fl > 0) {
			// Keeps only the lowest quarter: with fl 256, entries 64 to 255 are cleared.
			int ll = fl / 4;
			for (int i = ll; i < fl; i++) {
				freqData[i] = 0;
			}
		}
	}

	private void highPassFilter(float[] freqData, int fl) {
		if (fl > 0) {
			int ll = fl / 4;
			// Clears entries 1 to fl/4 - 1 and keeps entry 0.
			for (int i = 1; i < ll; i++) {
				freqData[i] = 0;
			}
		}
	}

	private float[] freqEnergy(float[] spectrum, int length) {
		return freqEnergy(spectrum, length, 1);
	}

	private float[] freqEnergy(float[] spectrum, int length, int bins) {
		if (bins > 0) {
			float[] result = new float[bins];
			Arrays.fill(result, 0.0f);
			// Pairs start at odd indices, and each magnitude goes to bin (i - 1) / delta. With
			// length 256 and 3 bins, delta is about 85.3, so i = 85 lands in bin 0, i = 87 in bin
			// 1, and the last, i = 253, in bin 2.
			float delta = ((float) length) / bins;
			for (int i = 1; i < length - 1; i += 2) {
				int binIndex = (int) ((i - 1) / delta);
				float v = (float) Math.sqrt(Math.pow(spectrum[i], 2)
						+ Math.pow(spectrum[i + 1], 2));
				result[binIndex] += v;
			}
			return result;
		} else
			return null;
	}

	private int copyAudioData(byte[] audioBytes, float[] samples,
			int bytesInInput) {
		ByteBuffer buf = ByteBuffer.wrap(audioBytes);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		// Stereo advances four bytes and keeps only the first sample of each frame, so samples
		// must hold at least bytesInInput / inc values.
		int inc = channels == 2 ? 4 : 2;
		int j = 0;
		for (int i = 0; i < bytesInInput; i += inc) {
			short v = buf.getShort(i);
			samples[j] = v;
			j++;
		}

		return j;
	}

	private void copyAudioData(float[] samples, byte[] audioBytes,
			int valuesInInput) {
		ByteBuffer buf = ByteBuffer.wrap(audioBytes);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		for (int i = 0; i < valuesInInput; i++) {
			// The float is truncated to short, writing starts at the array's beginning, and stereo
			// frames get a zero second sample.
			short v = (short) samples[i];
			buf.putShort(v);
			if (channels == 2) {
				buf.putShort((short) 0);
			}
		}

	}

	public static void main(String[] args) {
		Vad vad = new Vad();
		vad.start();
	}
}
