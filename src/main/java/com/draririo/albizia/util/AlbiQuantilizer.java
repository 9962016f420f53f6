package com.draririo.albizia.util;

/**
 * Values are collected one at a time; bounds are computed only on request, as nbrQuantiles+1
 * numbers.
 */
public interface AlbiQuantilizer
{
	/**
	 * Reset internnal state
	 */
	public void reset();

	/**
	 * Add one value.
	 * @param value
	 */
	public void addValue(double value);

	/**
	 * Compute quantiles from actual values. 
	 * For instance :
	 * result[0] and result[4] define quartile interval.
	 * In quartile Q1, there are values between result[0] and [1]
	 * @param nbrQuantiles
	 * @return quantile bounds, or null when there is no value
	 */
	public double[] computeQuantiles( int nbrQuantiles );
}
