package com.draririo.albizia.util;

public interface AlbiHistogramizer
{
	/**
	 * Reset internnal state
	 */
	public void reset();
	
	/**
	 * Add one value.
	 * @param value
	 */
	public void addValue( double value );

	/**
	 * Get minimum value in the value set
	 * @return min value
	 */
	public double getMinValue();
	
	/**
	 * Get also maximum value
	 * @return max value
	 */
	public double getMaxValue();

	/**
	 * Each returned interval carries its bounds, whether each bound is included, and its count of
	 * values.
	 */
	public AlbiIntervalHistogram[] computeHistogram();
}
