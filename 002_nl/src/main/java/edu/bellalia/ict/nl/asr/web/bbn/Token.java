package edu.bellalia.ict.nl.asr.web.bbn;

/**
 * One token of a BBN conversation log: a word, or a sentence start "<s>" or end "</s>", at its
 * position in the conversation. A stable token is final; a pending one may still change.
 */
public class Token {

	/**
	 * Markers are matched by text equality, so a word spelled <s> counts as a start.
	 */
	static final String SENTENCE_START = "<s>";
	static final String SENTENCE_END = "</s>";

	/**
	 * pos runs from the conversation start and keeps growing across transactions.
	 */
	private final int pos;
	private final String text;
	private final boolean stable;

	Token(int pos, String text, boolean stable) {
		this.pos = pos;
		this.text = text;
		this.stable = stable;
	}

	public int getPos() {
		return pos;
	}

	public String getText() {
		return text;
	}

	public boolean getStable() {
		return stable;
	}
}
