package edu.bellalia.ict.nl.asr;

/**
 * One recognition hypothesis: its text, its rank in the n-best list, its score and the id of the
 * recogniser that made it.
 */
public class ASRResult {

	private final String text;
	/**
	 * index is the 0-based rank in the n-best list.
	 */
	private final int index;
	private final float score;
	private final String recognizerId;

	public ASRResult(String text, int index, float score, String recognizerId) {
		this.text = text;
		this.index = index;
		this.score = score;
		this.recognizerId = recognizerId;
	}

	@Override
	public String toString() {
		// The form is id#index (score): text, e.g. "BBN#0 (1.0): hi"; tests compare whole strings.
		return recognizerId + "#" + index + " (" + score + "): " + text;
	}
}
