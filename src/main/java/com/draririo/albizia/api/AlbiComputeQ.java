package com.draririo.albizia.api;

import java.util.Random;
import java.util.Set;

/**
 * A computation over systems of the store, by tries when the store has uncertainties.
 */
public interface AlbiComputeQ extends AlbiCompute {
	public void setSystems(Set<String> systems);

	public void addSystems(String... systems);

	public Set<String> getSystems();

	public void setTries(long tries);

	public long getTries();

	public void setComputeQuantiles(int quantiles);

	public int getComputeQuantiles();

	public void setRandom(Random rnd);

	public Random getRandom();

	public void addTrieListener(AlbiTrieListener listener);

	public void removeTrieListener(AlbiTrieListener listener);
}
