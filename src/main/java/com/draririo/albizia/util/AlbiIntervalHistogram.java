/*
 * One histogram interval: its bounds, whether each is included, and its value.
 */
package com.draririo.albizia.util;

public interface AlbiIntervalHistogram
{
	public double getBegin();
	public boolean isIncludedBegin();

	public double getEnd();
	public boolean isIncludedEnd();

	public double getValue();
}
