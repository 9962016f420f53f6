package com.draririo.albizia.api;

/**
 * The results of a scale computation: one value for each interval of the scale.
 */
public interface AlbiResultScale extends AlbiResultTime {
	public int getNbrScale();

	public String getNameOfScaleAt(int idx);

	public double getMinOfScaleAt(int idx);

	public double getMaxOfScaleAt(int idx);

	public boolean isIncludedMinOfScaleAt(int idx);

	public boolean isIncludedMaxOfScaleAt(int idx);

	public AlbiResultMagn getValueOfScaleAt(int idx);
}
