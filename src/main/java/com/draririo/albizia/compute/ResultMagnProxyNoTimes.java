/*
 * Adapts a ResultMagn to the AlbiResultMagn interface for results without time statistics. The
 * value and the sensitivity figures are read from the delegate on each call, while sum, minimum,
 * mean and maximum are always NaN.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.util.AlbiQuantilizer;

public abstract class ResultMagnProxyNoTimes implements AlbiResultMagn {
	ResultMagn _delegate=null;

	/**
	 * Count handed to the quantilizer when quantiles are requested; each subclass chooses it.
	 */
	protected abstract int getQuantiles();

	public ResultMagnProxyNoTimes(ResultMagn delegate) {
		this._delegate = delegate ;
	}

	public double getValue() {
		return _delegate.getValue();
	}

	public boolean isTimeResult() {
		return false;
	}

	public double getSumValue() {
		return Double.NaN ;
	}

	public double getMinValue() {
		return Double.NaN ;
	}

	public double getMeanValue() {
		return Double.NaN ;
	}

	public double getMaxValue() {
		return Double.NaN ;
	}

	public boolean isSensibilityResult() {
		return _delegate.isSensibility();
	}

	public double getSensibilityMean() {
		return _delegate.getSensibilityMean();
	}

	public double getSensibilityStdDev() {
		return _delegate.getSensibilitySD();
	}

	public long getSensibilitySize() {
		return _delegate.getSensibilitySize();
	}
	
	/**
	 * A null quantilizer, which plain ResultMagn always gives, yields null; otherwise quantiles
	 * are computed anew on every call.
	 */
	public double[] getSensibilityQuantiles() {
		AlbiQuantilizer quantilizer = _delegate.getQuantilizer();
		if( quantilizer == null)
			return null ;
		return quantilizer.computeQuantiles(getQuantiles());
	}

}
