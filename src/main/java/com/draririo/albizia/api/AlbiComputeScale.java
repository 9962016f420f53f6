package com.draririo.albizia.api;

/**
 * Computes the time spent by the systems in each interval of a scale.
 */
public interface AlbiComputeScale extends AlbiComputePr {
	public void addScales(String patternName, boolean firstInclude, double... borne);

	public void addScale(String name, double min, boolean includeMin, double max, boolean includeMax);

	public AlbiResultScale getResultScale();
}
