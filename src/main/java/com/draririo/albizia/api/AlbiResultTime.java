package com.draririo.albizia.api;

/**
 * The statistics of a result over the times of a mission.
 */
public interface AlbiResultTime {
	public double getMinTime();

	public double getMaxTime();

	public double getMissionDuration();

	public AlbiResultMagn getMinValue();

	public AlbiResultMagn getMaxValue();

	public AlbiResultMagn getMeanValue();

	public AlbiResultMagn getSumValue();
}
