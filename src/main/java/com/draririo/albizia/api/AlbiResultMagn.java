package com.draririo.albizia.api;

/**
 * One result value, with its statistics over the times and its sensibility.
 */
public interface AlbiResultMagn {
	public double getValue();

	public boolean isTimeResult();

	public double getSumValue();

	public double getMinValue();

	public double getMeanValue();

	public double getMaxValue();

	public boolean isSensibilityResult();

	public double getSensibilityMean();

	public double getSensibilityStdDev();

	public long getSensibilitySize();

	public double[] getSensibilityQuantiles();
}
