package edu.bellalia.ict.nl.asr.web;

import edu.bellalia.ict.nl.asr.ASRResult;

import java.util.List;

/**
 * A web speech recogniser: one-shot recognition of WAV, raw or FLAC audio returning an n-best
 * list (null when there is none), and optional streaming through postCurrentData.
 */
public interface WebASR {

	String getID();

	/**
	 * The longest audio accepted, in ms; 0 when unknown.
	 */
	int getMaxLength();

	void kill();

	boolean supportsRealTimeStreaming();

	List<ASRResult> sendWavDataAndGetResult(byte[] data) throws Exception;

	/**
	 * Raw audio has no header, so its format is passed: bytes per sample, channels and rate in Hz,
	 * e.g. 2, 1, 16000.
	 */
	List<ASRResult> sendRawDataAndGetResult(byte[] data, int sampleSizeBytes, int channels, int sampleRate) throws Exception;

	List<ASRResult> sendFlacDataAndGetResult(byte[] data) throws Exception;

	/**
	 * Sends the chunk of a stream that starts numPrevBytes into it; isFinal marks the last chunk.
	 */
	List<ASRResult> postCurrentData(byte[] data, long numPrevBytes, boolean isFinal, int sampleSizeBytes, int channels, int sampleRate) throws Exception;
}
