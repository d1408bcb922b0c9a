package edu.bellalia.ict.npc.editor;

/**
 * An estimated link score as a table cell value; NaN stands for "not estimated" and shows empty.
 */
public class LinkValueEstimation {
	private final float mValue;

	private LinkValueEstimation(float inValue) {
		mValue = inValue;
	}

	/**
	 * A null value becomes NaN, so it reads as not estimated and shows as an empty string.
	 */
	public static LinkValueEstimation instance(Float inValue) {
		return new LinkValueEstimation(inValue == null ? Float.NaN : inValue);
	}

	public boolean isValidValue() {
		return !Float.isNaN(mValue);
	}

	public Float getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		// One decimal in the default locale: 2.46f shows as "2.5".
		return isValidValue() ? String.format("%.1f", mValue) : "";
	}
}
