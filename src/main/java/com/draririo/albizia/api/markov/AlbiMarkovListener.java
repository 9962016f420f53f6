package com.draririo.albizia.api.markov;

/**
 * Follows the steps of a Markov computation.
 */
public interface AlbiMarkovListener {
	/**
	 * @param isUserTime true at a time asked by the user
	 */
	public void recordStep(AlbiMarkovResult currentGraph, double currentTime, boolean isUserTime);

	public void changePhase(int oldPhaseID, int newPhaseID);
}
