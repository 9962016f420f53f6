package com.draririo.albizia.api.markov;

/**
 * The state of a Markov computation at a step: the states of the current graph and the properties.
 */
public interface AlbiMarkovResult {
	public int getNumber();

	public String getName();

	public int getStateCount();

	public String getNameOfState(int idx);

	public double getProbabilityOfState(int idx);

	public double getSojournTimeOfState(int idx);

	public int getPropertyCount();

	public String getNameOfProperty(int idx);

	public double getValueOfProperty(int idx);

	public double getSumOfProperty(int idx);
}
