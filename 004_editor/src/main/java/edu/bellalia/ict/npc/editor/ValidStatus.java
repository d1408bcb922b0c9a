package edu.bellalia.ict.npc.editor;

/**
 * Whether an utterance, or a whole list, is valid, with a message to show.
 */
public class ValidStatus {

	/**
	 * Only two kinds. Counting code treats anything but VALID as bad.
	 */
	public enum Type {
		VALID, ERROR
	}

	private final Type mType;
	private final String mMessage;

	public ValidStatus(Type inType, String inMessage) {
		mType = inType;
		mMessage = inMessage;
	}

	public Type getType() {
		return mType;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		// The message alone, so a status renders as its text.
		return mMessage;
	}
}
