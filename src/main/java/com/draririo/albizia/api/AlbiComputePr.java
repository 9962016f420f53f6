package com.draririo.albizia.api;

import com.draririo.albizia.Resources;

import java.util.Set;

/**
 * Base interface for probability computing.
 */
public interface AlbiComputePr extends AlbiComputeQ {

	/** Discontinuous test period */
	public static final String PROP_UFI_DISCONT_TP = Resources.NAME
			+ ".UFI.TestPeriodic";
	/** Normalize discontinuous UFI */
	public static final String PROP_UFI_NORM = Resources.NAME + ".UFI.Norm";
	/** UFI without event */
	public static final String PROP_UFI_WITHOUT = Resources.NAME
			+ ".UFI.Without";
	/** UFI without attribute */
	public static final String ATTR_UFI_WITHOUT = Resources.NAME
			+ ".UFI.without";

	/**
	 * PROP_UFI_WITHOUT and ATTR_UFI_WITHOUT differ only in the case of "Without"/"without", so
	 * they are two distinct keys. The magnitudes below select what the probability compute
	 * produces.
	 */
	public static enum PrMagnitude {
		/**
		 * Probability P(x).
		 */
		PR,
		/**
		 * UFI(x).
		 */
		UFI,
		/**
		 * CFI(x).
		 */
		CFI
	};

	/**
	 * Define magnitude to compute. Replace previous magnitude(s).
	 * 
	 * @param magnitudes
	 *            set
	 */
	public void setMagnitudes(final Set<PrMagnitude> magnitudes);

	/**
	 * @return magnitude(s) to compute
	 */
	public Set<PrMagnitude> getMagnitudes();

	/**
	 * Add magnitude(s) to compute
	 * 
	 * @param magnitudes
	 *            to be added
	 */
	public void addMagnitudes(PrMagnitude... magnitudes);
}
