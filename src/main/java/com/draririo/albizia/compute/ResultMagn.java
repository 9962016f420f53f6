/*
 * Holds one public double result and answers the sensitivity queries with neutral values: no
 * sensitivity, NaN mean and deviation, size 0, no quantilizer, and an updateTrie that does
 * nothing.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.util.AlbiQuantilizer;

public class ResultMagn {
	public double _value;
	public double getValue() {
		return _value ;
	}
	
	public double getTimeValue() {
		return _value ;
	}
	
	double[] _optsValue=null;
	
	/**
	 * Returns NaN both when no extra values are attached and when idx is outside 0 to length-1.
	 */
	public double getValueAt(int idx) {
		if( _optsValue == null)
			return Double.NaN ;
		if( idx >= 0 && idx < _optsValue.length)
			return _optsValue[idx];
		return Double.NaN;
	}
	
	public void updateTrie(long size) {
	}
	
	public boolean isSensibility() {
		return false ;
	}
	
	public double getSensibilityMean() {
		return Double.NaN ;
	}
	
	public double getSensibilitySD() {
		return Double.NaN ;
	}
	
	public long getSensibilitySize() {
		return 0 ;
	}
	
	public AlbiQuantilizer getQuantilizer() {
		return null ;
	}
}
