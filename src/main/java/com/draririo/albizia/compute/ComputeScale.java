/*
 * Evaluates one magnitude of one system over time and reports its minimum, maximum, time integral
 * and mean, plus how long the curve stays inside each value interval (scale). verify sorts the
 * intervals and reports overlaps. run picks plain or trial results, and runCompute samples the
 * curve, adds points at the interval bounds and accumulates every statistic in one pass over the
 * sorted points. With trials, each trial's values are folded in through updateTrieResults, and a
 * last run follows the final restoreTrie. Results are handed out as proxies over the ResultMagn
 * fields.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiComputeScale;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiResultScale;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Node;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ComputeScale extends ComputePr 
		implements AlbiComputeScale, AlbiResultScale {

	ResultMagn _minResult;
	ResultMagn _maxResult;
		
	ResultMagn _meanResult;
	ResultMagn _sumResult;

	/**
	 * First and last point times of the latest run; their difference is the duration used for the
	 * mean.
	 */
	double _firstTime;
	double _lastTime;

	public ComputeScale(AlbiStore store, AlbiBDD bdd) {
		super(store, bdd);
	}

	/**
	 * Value range with a separate inclusion flag per bound; _result accumulates the time the curve
	 * spends inside it.
	 */
	class Interval implements Comparable<Interval>{
		String _name;
		double _min;
		boolean _includeMin;
		double _max;
		boolean _includeMax;
		ResultMagn _result;
	
		public Interval(String name, double min, boolean includeMin, double max, boolean includeMax) {
			_name = name;
			// Reversed bounds are swapped together with their flags, so min 10 included and max 0
			// excluded becomes (0,10].
			if ( min > max ) {
				double tmp = min;
				min = max;
				max = tmp;
				boolean btmp = includeMin;
				includeMin = includeMax;
				includeMax = btmp;
			}
			_min = min;
			_includeMin = includeMin;
			_max = max;
			_includeMax = includeMax;
			_result = new ResultMagn();
		}
		@Override
		public int compareTo(Interval o) {
			if ( _min < o._min ) return -1;
				else if ( _min > o._min ) return 1;
			if ( _includeMin && !o._includeMin ) return -1;
				else if ( o._includeMin && !_includeMin ) return 1;
			if ( _max < o._max ) return -1;
				else if ( _max > o._max ) return 1;
			if ( _includeMax && !o._includeMax ) return -1;
				else if ( o._includeMax && !_includeMax ) return 1;
			return 0;
		}
		@Override
		public boolean equals(Object obj) {
			if ( obj == null ) return false;
			if ( !(obj instanceof Interval) ) return false;
			if ( obj == this ) return true;
			Interval o = (Interval)obj;
			if ( _min != o._min ) return false;
			if ( _includeMin != o._includeMin ) return false;
			if ( _max != o._max ) return false;
			if ( _includeMax != o._includeMax ) return false;
			return true;
		}
		@Override
		public int hashCode() {
			return (_includeMin ? 1 : -1) *
				(new Double(_min).hashCode()) + (_includeMax ? 1 : -1) * 
				 (new Double(_max).hashCode());
		}
		/**
		 * True when o's lower bound lies strictly above this lower bound and below this upper
		 * bound, or sits on a closed upper bound that o also includes. [0,10) followed by [10,20]
		 * passes, while [0,10] followed by [10,20] is reported.
		 */
		public boolean isIncluded(Interval o) { // return true if o starts inside this
			if ( o._min > _min ) {
				if ( o._min < _max ) return true;
				if ( (o._min == _max) && _includeMax && o._includeMin ) return true;
			}
			return false;
		}
		public boolean isIncluded(double value) {
			if ( value < _min ) return false;
			if ( value == _min && !_includeMin ) return false;
			if ( value > _max ) return false;
			if ( value == _max && !_includeMax ) return false;
			return true;
		}
		/**
		 * Border crossed when moving from includeValue, which must lie inside, toward
		 * excludeValue: the upper bound when rising, the lower bound when falling. For [0,10)
		 * going from 8 toward 12, it is 10.
		 */
		public double getLimitValue(double includeValue, double excludeValue) {
			if ( !isIncluded(includeValue) ) {
				assert(false);
				return includeValue;
			}			
			if ( excludeValue > includeValue ) return _max;
			if ( excludeValue < includeValue ) return _min;
			return includeValue;
		}
	}
		
	ArrayList<Interval> _intervals = new ArrayList<ComputeScale.Interval>();

	/**
	 * First match in list order, or null when no interval holds the value.
	 */
	Interval getInterval(double value) {
		for(int idx = 0; idx < _intervals.size(); idx++) {
			Interval interval = _intervals.get(idx);
			if ( interval.isIncluded(value) ) 
				return interval;
		}
		return null;		
	}

	/**
	 * When no interval holds the value, returns -1 if the value is at or below the first
	 * interval's lower bound, and the list size otherwise; that fallback reads element 0, so the
	 * list must not be empty.
	 */
	int getIdxInterval(double value) {
		int idx = 0;
		while ( idx < _intervals.size() ) {
			Interval interval = _intervals.get(idx);
			if ( interval.isIncluded(value) ) 
				break;
			idx++;
		}
		if ( (idx == _intervals.size()) && (_intervals.get(0)._min >= value) ) 
			idx = -1;
		return idx;		
	}

	/**
	 * Each pair of consecutive bounds makes one interval, closed below and open above when
	 * firstInclude, and the reverse otherwise; bounds 0, 10, 20 with firstInclude give [0,10) and
	 * [10,20). The pattern receives the interval index, lower bound and upper bound as arguments
	 * 0, 1 and 2.
	 */
	public void addScales(String patternName, boolean firstInclude, double ... borne) {
		double previousBorne = Double.NaN;
		MessageFormat frm = new MessageFormat(patternName);
		for(int i = 0; i < borne.length; i++) {
			String name = frm.format(new Object[] { i-1, previousBorne, borne[i] } );
			if ( i > 0 )
				_intervals.add(new Interval(name, previousBorne, firstInclude, borne[i], !firstInclude));
			previousBorne = borne[i];
		}
	}
	
	public void addScale(String name, double min, boolean includeMin, double max, boolean includeMax) {
		_intervals.add(new Interval(name, min, includeMin, max, includeMax));
	}

	public int getNbrScale() {
		return _intervals.size();
	}
	
	public String getNameOfScaleAt(int idx) {
		return _intervals.get(idx)._name;
	}
	
	public double getMinOfScaleAt(int idx) {
		return _intervals.get(idx)._min;
	}
	
	public double getMaxOfScaleAt(int idx) {
		return _intervals.get(idx)._max;
	}
	
	public boolean isIncludedMaxOfScaleAt(int idx) {
		return _intervals.get(idx)._includeMax;
	}
	
	public boolean isIncludedMinOfScaleAt(int idx) {
		return _intervals.get(idx)._includeMin;
	}
	
	@Override
	public boolean verify() {
		boolean result = super.verify();
		// With no magnitude or no system, super.verify has already reported it.
		if ( _magnitudes != null && _magnitudes.size() != 1 )
			error("MSG_ONLY_ONE_MAGNITUDE");
		if ( _roots != null && _roots.size() != 1 )
			error("MSG_ONLY_ONE_SYSTEM");
		// Sorting drops intervals equal to another, and only the first overlap found is reported.
		TreeSet<Interval> iordered = new TreeSet<ComputeScale.Interval>(_intervals);
		Interval previousInterval = null;
		for(Interval interval : iordered) {
			if ( previousInterval != null ) {
				if ( previousInterval.isIncluded(interval) ) {
					error("MSG_INTERVAL_INCLUDED", previousInterval.toString(), interval.toString());
					break;
				}
			}
			previousInterval = interval;
		}
		// The list is replaced by the sorted order, so indexes given to the scale getters follow
		// that order after verify.
		_intervals = new ArrayList<ComputeScale.Interval>(iordered);
		if ( !isAddSingularPoints() )
			warning("MSG_NO_ADD_SINGULAR_POINT_WITH_SCALE_COMPUTE", Resources.NAME);
		return result && _errors.isEmpty();
	}

	@Override
	protected void runCompute() {
		final Node root = _roots.iterator().next();
		final AlbiComputePr.PrMagnitude magnitude = _magnitudes.iterator().next();
		// The TreeMap keeps points sorted by time, which the one-pass accumulation below needs.
		Map<Double, Double> points = new TreeMap<Double, Double>();
		_store.prepareCompute(_times);		
		try {
			for(double time : _times) {
				_store.setTime(time);
				Double value = computeValue(root, magnitude);			
				points.put(time, value);
			}
			Set<Double> values = new TreeSet<Double>();
			for(Interval interval : _intervals) {
				values.add(interval._min); values.add(interval._max);
			}
			// Every distinct interval bound, sorted; the helper gets these with a callback that
			// evaluates the magnitude at any time X, and its returned map replaces the sampled
			// points.
			List<Double> singularValues = new ArrayList<Double>(values);			
			HelperCurveCompute helper = new HelperCurveCompute(
					new FunctionComputeY() {
				public double computeY(double X) {
					_store.setTime(X);
					return computeValue(root, magnitude);
				}
			});			
			points = helper.addSingularPoints(points, singularValues, false);			
		} finally {
			// The store's prepared times are reset even when evaluation throws.
			_store.prepareCompute(new TreeSet<Double>());			
		}		
		setTimes(points.keySet());
		createResults();	
		int idx = 0;
		// Min and max start at the extremes so that the first point replaces both.
		_minResult._value = Double.MAX_VALUE;
		_maxResult._value = -Double.MAX_VALUE;
		_sumResult._value = 0;
		for(Interval interval : _intervals)
			interval._result._value = 0;
		// -1 marks that no point has been seen yet, which requires point times to be non-negative.
		double previousTime = -1, previousValue = 0;
		Interval previousInterval = null;
		for(Map.Entry<Double, Double> point : points.entrySet()) {
			double value = point.getValue();
			double diffTime = point.getKey() - previousTime;
			// results
			setResult(0, _cptMagnitudes.get(magnitude), idx++, value);
			_minResult._value = Math.min(_minResult._value, value);
			_maxResult._value = Math.max(_maxResult._value, value);
			if ( previousTime >= 0 )
				_sumResult._value += (previousValue + value) / 2 * diffTime;
			else
				_firstTime = point.getKey();
			// A step that ends in the same interval counts fully for it; otherwise the step is
			// split at the crossed border by linear interpolation. Going from 8 to 12 over 4 time
			// units across a border at 10, the interval left gets 4 * |(8-10)/(8-12)| = 2 and the
			// interval entered gets 4 * |(12-10)/(8-12)| = 2.
			if ( previousTime >= 0 ) {
				if ( previousInterval != null && previousInterval.isIncluded(value)  )
					previousInterval._result._value += diffTime;
				else {
					Interval currentInterval = getInterval(value);
					if ( previousInterval != null ) {
						double limitValue = previousInterval.getLimitValue(previousValue, value);
						previousInterval._result._value += diffTime * Math.abs(((previousValue - limitValue) / (previousValue - value)));
					}
					if ( currentInterval != null ) {
						double limitValue = currentInterval.getLimitValue(value, previousValue);
						currentInterval._result._value += diffTime * Math.abs(((value - limitValue) / (previousValue - value)));
					}
					previousInterval = currentInterval;
				}
			} else
				previousInterval = getInterval(value);
			previousTime = point.getKey();
			previousValue = value;
		}		
		_lastTime = previousTime;
		// Integral divided by duration; with a single point, this is 0 / 0, which gives NaN.
		_meanResult._value = _sumResult._value / (_lastTime - _firstTime);
	}
	
	@Override
	protected void updateTrieResults(long size) {
		assert(_tries > 0);
		_minResult.updateTrie(size);
		_maxResult.updateTrie(size);
		_sumResult.updateTrie(size);
		_meanResult.updateTrie(size);
		for(Interval interval : _intervals) 
			interval._result.updateTrie(size);
	}
		
	@Override
	public boolean run() throws IOException {
		// A failed verify stops the run only when the error handler reports errors.
		if (!verify() && getErrorHandler().withError())
			return false;
		if (_tries > 0) {
			int quantiles = getComputeQuantiles();
			_minResult = new ResultMagnTrie(quantiles);
			_maxResult = new ResultMagnTrie(quantiles);
			_sumResult = new ResultMagnTrie(quantiles);
			_meanResult = new ResultMagnTrie(quantiles);
			for (Interval interval : _intervals)
				interval._result = new ResultMagnTrie(quantiles);
		} else {
			_minResult = new ResultMagn();
			_maxResult = new ResultMagn();
			_sumResult = new ResultMagn();
			_meanResult = new ResultMagn();			
			for (Interval interval : _intervals) 
				interval._result = new ResultMagn();
		}
		// _bdd is given this compute for the whole run and is given null at the end.
		_bdd.defineProperties(this);
		if (_tries > 0) {
			// Each run starts from a fresh copy of the original times, since runCompute sets the
			// times to the augmented point set.
			Set<Double> times = new TreeSet<Double>(_times);
			for (int i = 0; i < _tries; i++) {				
				prepareTrie(_random);
				_times = new TreeSet<Double>(times); validateTimes(_times, _times.first(), _times.last());				
				runCompute();
				displayTrie(i + 1, this);
				updateTrieResults(i + 1);
				restoreTrie();
			}
			_times = new TreeSet<Double>(times); validateTimes(_times, _times.first(), _times.last());
			// After the trials, one more run sets the plain values.
			runCompute();
		} else {
			validateTimes(_times, _times.first(), _times.last());
			runCompute();
		}
		_bdd.defineProperties(null);
		return true;
	}

	public AlbiResultScale getResultScale() {
		return this;
	}
		
	private void printResult() {
		System.out.println("Min\t" + _minResult._value);
		System.out.println("Max\t" + _maxResult._value);
		System.out.println("Mean\t" + _meanResult._value);
		for(int i = 0; i < _intervals.size(); i++) {
			Interval interval = _intervals.get(i);
			System.out.print(interval._name);
			System.out.print("\t" + interval._result._value);
			System.out.println("\t" + interval._result._value / (_lastTime - _firstTime));
		}
	}
	
	public double getMinTime() {
		return _firstTime;
	}
	
	public double getMaxTime() {
		return _lastTime;
	}
	
	public double getMissionDuration() {
		return (_lastTime - _firstTime);
	}
	
	/**
	 * Proxy over one result that takes its quantile count from this compute.
	 */
	private class ResultMagnProxyScale extends ResultMagnProxyNoTimes {
		
		ResultMagnProxyScale(ResultMagn delegate) {
			super(delegate);
		}
			
		@Override
		protected int getQuantiles() {
			return ComputeScale.this._quantiles;
		}
		
	}
	
	/**
	 * Each call wraps the current result object in a new proxy.
	 */
	public AlbiResultMagn getMinValue() {
		return new ResultMagnProxyScale(_minResult);
	}
	
	public AlbiResultMagn getMaxValue() {
		return new ResultMagnProxyScale(_maxResult);	
	}
	
	public AlbiResultMagn getMeanValue() {
		return new ResultMagnProxyScale(_meanResult);
	}
	
	public AlbiResultMagn getSumValue() {
		return new ResultMagnProxyScale(_sumResult);		
	}
	
	/**
	 * After verify, idx follows the sorted interval order.
	 */
	public AlbiResultMagn getValueOfScaleAt(int idx) {
		return new ResultMagnProxyScale(_intervals.get(idx)._result);
	}	
	
}
