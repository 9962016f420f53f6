/*
 * Interface of a Markov computation: the magnitudes to compute can be set, added to or read as a
 * set, and Markov listeners can be added or removed.
 */
package com.draririo.albizia.api.markov;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCompute;

import java.util.Set;

/**
 * Computes the magnitudes of a Markov model over its phases.
 */
public interface AlbiMarkovCompute extends AlbiCompute {

	/**
	 * Property keys built on Resources.NAME for tuning a Markov computation.
	 */
	public static final String PROP_DTRATIO = Resources.NAME + ".Markov.DtRatio";
	public static final String PROP_EPSILON = Resources.NAME + ".Markov.Epsilon";

	public static enum MarkovMagnitude {
		PR,
		UFI,
		CFI
	};

	public void setMagnitudes(final Set<MarkovMagnitude> magnitudes);

	public Set<MarkovMagnitude> getMagnitudes();

	public void addMagnitudes(MarkovMagnitude... magnitudes);

	public void addMarkovListener(AlbiMarkovListener listener);

	public void removeMarkovListener(AlbiMarkovListener listener);
}
