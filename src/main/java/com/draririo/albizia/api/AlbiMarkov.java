package com.draririo.albizia.api;

import com.draririo.albizia.api.markov.AlbiMarkovCompute;

/**
 * Base interface for Markov stuff.
 */
public interface AlbiMarkov extends AlbiData {
	/**
	 * Builds the compute object used to evaluate this Markov model.
	 */
	public AlbiMarkovCompute createCompute();
}
