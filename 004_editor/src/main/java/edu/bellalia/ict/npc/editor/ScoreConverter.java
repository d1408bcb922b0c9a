/*
 * Holds shared converters that shift scores by 100 for display. The float converter adds 100 going
 * forward and subtracts 100 in reverse, and the link estimation converter applies the same shift
 * to valid estimations.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.bb.BindingUtilities;

import org.jdesktop.beansbinding.Converter;

class ScoreConverter {
	
	public static final FloatScore FLOAT_SCORE = new FloatScore();
	public static final LinkEstimationScore LINK_ESTIMATION_SCORE = new LinkEstimationScore();
	
	public static class FloatScore extends Converter<Float, Float> {
		@Override
		public Float convertForward(Float value) {
			// Example: -12.5 is shown as 87.5, and the reverse maps 87.5 back to -12.5.
			return 100 + value;
		}

		@Override
		public Float convertReverse(Float value) {
			return value - 100;
		}
	}
	
	public static class LinkEstimationScore extends
			BindingUtilities.ReadOnlyConverter<LinkValueEstimation, LinkValueEstimation> {
		@Override
		public LinkValueEstimation convertForward(LinkValueEstimation value) {
			// Invalid estimations pass through unchanged; a valid one becomes a new instance
			// holding the shifted value.
			return ((value.isValidValue()) ? (LinkValueEstimation
					.instance(FLOAT_SCORE.convertForward(value.getValue())))
					: (value));
		}
	}	
}
