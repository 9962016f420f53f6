/*
 * Turns a stream of samples into a running mean, a sum of squared deviations and a count. Each
 * sample is placed in the inherited _value and then folded in by updateTrie, which can also feed
 * it to a quantilizer. getTimeValue and getSensibilityMean both report the running mean.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.util.AlbiQuantilizer;
import com.draririo.albizia.util.QuantilizerMixed2;

public class ResultMagnTrie extends ResultMagn{
	double _mean=0, _sumVariance=0;
	long _nbrData=0;
	AlbiQuantilizer _quantilizer=null;
	
	/**
	 * A quantilizer is made only for a positive quantile; otherwise getQuantilizer stays null and
	 * proxies report no quantiles.
	 */
	public ResultMagnTrie(int quantile) {
		if( quantile > 0 )
			_quantilizer = new QuantilizerMixed2();
	}
	
	@Override
	public boolean isSensibility(){
		return true ;
	}

	@Override
	public double getSensibilityMean() {
		return _mean ;
	}
	
	@Override
	public double getSensibilitySD() {
		// Zero or one sample gives 0; otherwise this is the sample deviation, dividing by n-1.
		if( _nbrData <= 1 )
			return 0 ;
		return Math.sqrt(_sumVariance/(_nbrData-1)) ;
	}
	
	@Override
	public long getSensibilitySize() {
		return _nbrData ;
	}
	
	@Override
	public AlbiQuantilizer getQuantilizer() {
		return _quantilizer ;
	}

	/**
	 * Take the value and update mean and standard deviation
	 */
	@Override
	public void updateTrie(long size) {
		// NaN samples are neither counted nor quantilized, but when the mean is finite a branch
		// below still turns mean and variance into NaN.
		if( !Double.isNaN(_value) ){
				_nbrData++ ;
				if(_quantilizer != null )
					_quantilizer.addValue(_value);
		}
		if( Double.isNaN(_mean))
			return ;
		// An infinite mean stays so unless an infinity of the opposite sign arrives, which makes
		// both NaN; a finite sample only lifts a zero variance to infinity.
		if( Double.isInfinite(_mean)){
			if( Double.isInfinite(_value) ){
				if( (_mean > 0 ? 1:-1) != (_value > 0 ? 1:-1)){
					_mean = Double.NaN ;
					_sumVariance = Double.NaN ;
				}
			}				
			else
				if( _sumVariance == 0.0 )
					_sumVariance = Double.POSITIVE_INFINITY ;
		}
		else if( Double.isNaN(_value) ){
			_mean = Double.NaN ;
			_sumVariance = Double.NaN ;
		}
		else if( Double.isInfinite(_value) ){
			_mean = _value ;
			if( _nbrData > 1 )
				_sumVariance = Double.POSITIVE_INFINITY ;
		}
		else{
			// Uses the count already raised. For samples 2 then 4, the first adds 0 and sets the
			// mean to 2; the second adds 2*2*(1/2)=2 and moves the mean to 3, giving a deviation
			// of sqrt(2/1).
			double nm1_n=(((double)(_nbrData-1))/((double)_nbrData));
			double diffValue = (_value-_mean) ;
			_sumVariance += (diffValue*diffValue)*nm1_n;
			_mean += ((_value-_mean)/(double)_nbrData);
			// Cleared only here, so calling again without a new value counts as a NaN sample.
			_value = Double.NaN ;
		}
	}

	/**
	 * Give the mean of the values take with the <code>updateTrie(long)</code> method.
	 */
	@Override
	public double getTimeValue() {
		return _mean ;
	}
}
