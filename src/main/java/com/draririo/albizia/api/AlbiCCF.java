package com.draririo.albizia.api;

import java.util.Collection;
import java.util.Map;

/**
 * Base abstract class for all common cause factor models.
 */
public abstract class AlbiCCF implements AlbiData {
	/**
	 * Same key texts as the AlbiNode constants; keep the two in step.
	 */
	public static final String ATTR_ATLEAST = "#AtLeast";
	public static final String ATTR_ATMOST = "#AtMost";

	/**
	 * CCF Type
	 */
	public static enum Type {
		BETA("beta-factor"), //
		BETAMod("beta-factor-mod"), //
		MGL("MGL"), //
		ALPHA("alpha-factor"), //
		PHI("phi-factor");

		private String _id;

		public String getID() {
			return _id;
		}

		Type(String id) {
			_id = id;
		}

		/**
		 * Linear, case-sensitive match on the identifier. An unknown or null id returns null
		 * rather than throwing.
		 */
		public static Type fromID(String id) {
			Type[] values = Type.values();
			for (int i = 0; i < values.length; i++) {
				if (values[i]._id.equals(id)) {
					return values[i];
				}
			}
			return null;
		}
	}

	public abstract int getFlag();

	public abstract void setFlag(int flag);

	/**
	 * Return model type
	 * 
	 * @return model type
	 */
	public abstract Type getModel();

	/**
	 * Return associated factor order
	 * 
	 * @param order
	 *            factor order
	 * @return model factor
	 */
	public abstract AlbiExpression getModelFactor(int order);

	/**
	 * Factors keyed by order, the same ones getModelFactor returns one at a time.
	 */
	public abstract Map<Integer, ? extends AlbiExpression> getModelFactors();

	/**
	 * Return associated group-CCF distribution
	 * 
	 * @return distribution
	 */
	public abstract AlbiExpression getDistribution();

	/**
	 * Return associated members to apply CCF
	 * 
	 * @return members
	 */
	public abstract Collection<AlbiNode> getMembers();
}
