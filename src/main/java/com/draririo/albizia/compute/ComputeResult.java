/*
 * Lays out computed results over nested parameter dimensions and streams them to an
 * AlbiResultHandler as nested elements, with one value at each leaf. Subclasses supply the
 * dimension order through verifyOrders and defineOrders, one Foreachable per dimension key, and
 * getResult, which maps an index vector to a ResultMagn. Before any display, computeTimeValues
 * makes sure each stored result carries the running MIN, MAX, SUM and MEAN over time that the
 * handler asks for. These are kept in per-result _optsValue slots whose layout _resultMask
 * records. A single ProxyResultMagn is repointed at each leaf's result and reads those slots.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.util.AlbiQuantilizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ComputeResult extends Compute {

	/**
	 * One result per stored point, reached through getResult with an index vector.
	 */
	protected ResultMagn[] _results;
	/**
	 * Bits of the time aggregates already stored in every result's _optsValue; slot k holds the
	 * k-th set bit, counted in Displayable declaration order.
	 */
	protected int _resultMask;
	/**
	 * Slot of the index vector that ForeachTime advances, whatever position Time has in the order
	 * list.
	 */
	protected static final int IDX_TIME = 0;

	protected abstract ResultMagn getResult(int[] indexes);

	protected abstract ArrayList<String> verifyOrders(List<String> orders);

	protected abstract ArrayList<String> defineOrders();

	/**
	 * Only the Time key is known here and any other key yields null, so subclasses that accept
	 * further keys override this.
	 */
	protected Foreachable createForeachable(String key) {
		if (key.equals("Time"))
			return new ForeachTime();
		return null;
	}
	
	/**
	 * One iteration dimension: first and next move its own slot in the shared index vector, while
	 * getParamAt gives the label passed to the handler.
	 */
	protected interface Foreachable {
		String getKey();
		Object getParamAt(int idx);
		int size();
		void first(int[] indexes);
		void next(int[] indexes);		
	}
	
	protected class ForeachTime implements Foreachable {
		ArrayList<Double> _ltimes;
		ForeachTime() {
			// The times are copied when the object is created, so size and labels stay fixed for
			// the walk even if _times is later replaced.
			_ltimes = new ArrayList<Double>(_times);
		}
		public String getKey() {
			return "Time";
		}
		public Object getParamAt(int idx) {
			return _ltimes.get(idx);
		}
		public int size() {
			return _ltimes.size();
		}
		public void first(int[] indexes) {
			indexes[IDX_TIME] = 0;
		}
		public void next(int[] indexes) {
			indexes[IDX_TIME]++;
		}
	}

	public boolean displayResult(AlbiResultHandler resultHandler,
			List<String> orders) throws IOException {
		// Returns false without touching the handler when nothing has been computed yet.
		if (_results == null)
			return false;
		return doDisplayResult(resultHandler, orders, false);
	}

	protected boolean doDisplayResult(AlbiResultHandler resultHandler,
			List<String> orders, boolean forOneTrie) throws IOException {
		ArrayList<String> worders = verifyOrders(orders);
		// A null order list from the subclass rejects the request, and nothing is emitted.
		if (worders == null)
			return false;
		ProxyResultMagn resultProxy = new ProxyResultMagn(forOneTrie);
		// Must run before the walk, because it fixes the slot indexes the proxy reads and may
		// widen every result's slot array.
		computeTimeValues(resultProxy, resultHandler);

		int[] accessIndexes = new int[worders.size()];
		Foreachable[] foreachs = new Foreachable[worders.size()];
		for (int i = 0; i < worders.size(); i++)
			foreachs[i] = createForeachable(worders.get(i));

		resultHandler.startDocument();
		displayResult_rec(0, foreachs, accessIndexes, resultHandler, resultProxy);
		resultHandler.endDocument();
		return true;
	}

	// if idx == foreachs.length then
	// the idx elements of foreachs are used to determine
	// indexes
	protected void displayResult_rec(int idx, Foreachable[] foreachs, int[] accessIndexes, 
			AlbiResultHandler resultHandler, ProxyResultMagn resultProxy) throws IOException {
		// Each dimension brackets its deeper output in startElement and endElement for every
		// parameter value; once all dimensions are fixed, the index vector names one result. With
		// orders of sizes 2 and 3, playValue runs 6 times.
		if (idx < foreachs.length) {
			Foreachable foreach = foreachs[idx];
			String key = foreach.getKey();
			foreach.first(accessIndexes);
			for (int i = 0; i < foreach.size(); i++) {
				Object paramAt = foreach.getParamAt(i);
				resultHandler.startElement(key, paramAt);
				displayResult_rec(idx + 1, foreachs, accessIndexes, resultHandler, resultProxy);
				resultHandler.endElement(key, paramAt);
				foreach.next(accessIndexes);				
			}
		} else {
			// The same proxy object is reused for every leaf, so a handler must read its values
			// during playValue.
			resultProxy._delegate = getResult(accessIndexes);			
			resultHandler.playValue(resultProxy);
		}
	}
	
	protected abstract int getQuantiles();
	
	/**
	 * Adapter handed to the handler; each _idx field is the delegate's slot for that aggregate, or
	 * -1 when it was not computed, which reads as NaN.
	 */
	protected class ProxyResultMagn implements AlbiResultMagn {
		ResultMagn _delegate;
		int _displayMask;
		int _idxMin;
		int _idxMax;
		int _idxSum;
		int _idxMean;
		/**
		 * When set, values come from the raw _value, and every sensibility statistic reads as
		 * empty.
		 */
		boolean _bForceNoSensibility;
		
		ProxyResultMagn(boolean forceNoSensibility) {
			_delegate = null;
			_bForceNoSensibility = forceNoSensibility;
			_displayMask = 0;
			_idxMean = -1;
			_idxSum = -1;
			_idxMax = -1;
			_idxMin = -1;
		}		
		
		public double getValue() {
			if (_bForceNoSensibility)
				return _delegate._value;
			return _delegate.getValue();
		}
		
		/**
		 * Used by the time pass to read the previous point's value.
		 */
		protected double getTimeValue() {
			return _delegate.getTimeValue();
		}
		
		public boolean isTimeResult() {
			return true;
		}
		
		public double getSumValue() {
			if (_idxSum == -1)
				return Double.NaN;
			return _delegate.getValueAt(_idxSum);
		}
		public double getMinValue() {
			if (_idxMin == -1)
				return Double.NaN;
			return _delegate.getValueAt(_idxMin);
		}
		public double getMeanValue() {
			if (_idxMean == -1)
				return Double.NaN;
			return _delegate.getValueAt(_idxMean);
		}
		public double getMaxValue() {
			if (_idxMax == -1)
				return Double.NaN;
			return _delegate.getValueAt(_idxMax);
		}
		public boolean isSensibilityResult() {
			if (_bForceNoSensibility)
				return false;
			return _delegate.isSensibility();
		}
		public double getSensibilityMean() {
			if (_bForceNoSensibility)
				return Double.NaN;
			return _delegate.getSensibilityMean();
		}
		public double getSensibilityStdDev() {
			if (_bForceNoSensibility)
				return Double.NaN;
			return _delegate.getSensibilitySD();
		}
		
		public long getSensibilitySize() {
			if (_bForceNoSensibility)
				return 0;
			return _delegate.getSensibilitySize();
		}
		public double[] getSensibilityQuantiles() {
			if (_bForceNoSensibility)
				return null;
			AlbiQuantilizer quantilizer = _delegate.getQuantilizer();
			if (quantilizer == null)
				return null;			
			return quantilizer.computeQuantiles(getQuantiles());
		}
	}
	
	/**
	 * Adds missing time aggregates to every stored result. If only MAX was stored and MEAN is
	 * requested, SUM is added as well because the mean is derived from it. The stored MAX moves to
	 * its new slot, and only MEAN and SUM are computed.
	 */
	protected void computeTimeValues(ProxyResultMagn resultProxy, AlbiResultHandler resultHandler) {
		for(AlbiResultHandler.Displayable dsp : AlbiResultHandler.Displayable.values())
			if (resultHandler.withDisplay(dsp)) resultProxy._displayMask |= dsp.getMask();		
		// When the handler wants no aggregate, every index stays -1 and the getters return NaN.
		if (resultProxy._displayMask == 0)
			return; // no need to take in our computations
		int resultMask = _resultMask | resultProxy._displayMask;
		if ((resultMask & AlbiResultHandler.Displayable.MEAN.getMask()) != 0)
			resultMask = resultMask | AlbiResultHandler.Displayable.SUM.getMask();
		// Slots are numbered by walking Displayable in declaration order over the set bits, so
		// with two bits set, the earlier-declared one gets slot 0 and the other slot 1.
		int idx = 0;
		for(AlbiResultHandler.Displayable dsp : AlbiResultHandler.Displayable.values())
			if ( (dsp.getMask() & resultMask) != 0 ) {
				switch (dsp) {
				case MAX :
					resultProxy._idxMax = idx;
					break;
				case MEAN :
					resultProxy._idxMean = idx;
					break;
				case MIN:
					resultProxy._idxMin = idx;
					break;
				case SUM:
					resultProxy._idxSum = idx;
					break;
				}
				idx++;
			}
		if ( resultMask == _resultMask )
			return; // no need to recompute time values
		// For each aggregate already stored, in the same order, this lists the slot it moves to in
		// the wider layout: old slot j is copied to new slot oldIdxResult[j], and new slots start
		// at zero.
		ArrayList<Integer> oldIdxResult = new ArrayList<Integer>();
		int nbr = 0;
		int newIdx = 0;
		for(AlbiResultHandler.Displayable dsp : AlbiResultHandler.Displayable.values())
			if ( (dsp.getMask() & resultMask) != 0 ) {
				nbr++;
				if ( (dsp.getMask() & _resultMask) != 0 ) 
					oldIdxResult.add(newIdx);
				newIdx++;
			}
		for(int i = _results.length - 1; i >= 0; i--) {
			double[] otherValues = new double[nbr];			
			for(int j = 0; j < oldIdxResult.size(); j++) {
				int k = oldIdxResult.get(j);
				otherValues[k] = _results[i]._optsValue[j];				
			}
			_results[i]._optsValue = otherValues;
		}					
		// Only aggregates added now are computed; stored ones keep their values.
		int computeMask = (resultMask & ~_resultMask);
		ArrayList<String> worders = defineOrders();
		// Time is moved to the end so that the last recursion level is the time walk.
		worders.remove("Time"); worders.add("Time");	
		int[] accessIndexes = new int[worders.size()];
		Foreachable[] foreachs = new Foreachable[worders.size()];
		for (int i = 0; i < worders.size(); i++)
			foreachs[i] = createForeachable(worders.get(i));
		computeTimeValues_rec(0, foreachs, accessIndexes, resultProxy, computeMask);
		// Recorded only after the computation, so a later call sees the full layout.
		_resultMask = resultMask;
	}
	
	/**
	 * Visits every combination of the non-time dimensions. At the last level it walks the times in
	 * order, so each aggregate at a time is built from the previous time's result, which the proxy
	 * holds.
	 */
	private void computeTimeValues_rec(int idx, Foreachable[] foreachs, int[] accessIndexes, 
			ProxyResultMagn resultProxy, int computeMask) {
		if ( idx < foreachs.length - 1 ) {
			Foreachable foreach = foreachs[idx];
			foreach.first(accessIndexes);
			for (int i = 0; i < foreach.size(); i++) {
				computeTimeValues_rec(idx + 1, foreachs, accessIndexes, resultProxy, computeMask);
				foreach.next(accessIndexes);				
			}
		} else {
			// The time slot restarts for each combination; the last Foreachable is not used, and
			// the times are walked directly instead.
			accessIndexes[IDX_TIME] = 0;
			double firstTime = -1, previousTime = -1;
			resultProxy._delegate = null; // take value without compute values
			for(double time : _times) {
				ResultMagn result = getResult(accessIndexes);
				for(AlbiResultHandler.Displayable dsp : AlbiResultHandler.Displayable.values()) {
					if ( (dsp.getMask() & computeMask) != 0 ) {
						switch (dsp) {
						case MAX:
							// At the first time, MAX, MIN and MEAN are seeded with the value
							// itself.
							if ( firstTime == -1 )
								result._optsValue[resultProxy._idxMax] = result.getTimeValue();
							else							
								result._optsValue[resultProxy._idxMax] = Math.max(result.getTimeValue(), 
																								 resultProxy.getMaxValue());
							break;
						// Reads the SUM slot of this same result; with the SUM example below, the
						// mean at time 1 is 3 / (1 - 0) = 3.
						case MEAN:
							if ( firstTime == -1 )
								result._optsValue[resultProxy._idxMean] = result.getTimeValue();
							else
								// result._optsValue[resultProxy._idxSum] contains the surface not divided by delta of time
								result._optsValue[resultProxy._idxMean] = result._optsValue[resultProxy._idxSum] / (time - firstTime); 
							break;
						case MIN:
							if ( firstTime == -1 )
								result._optsValue[resultProxy._idxMin] = result.getTimeValue();
							else							
							result._optsValue[resultProxy._idxMin] = Math.min(result.getTimeValue(), 
																			 resultProxy.getMinValue());
							break;
						case SUM:
							// Trapezoid rule: with 2 at time 0 and 4 at time 1, the sum at time 1
							// is 0 + (4+2)/2 * 1 = 3, while at the first time the slot keeps its
							// zero.
							if ( firstTime != -1 )
							// accumulate the surface between prior/current points and the x axis
							result._optsValue[resultProxy._idxSum] = resultProxy.getSumValue() + (((result.getTimeValue() + resultProxy.getTimeValue())/2)*(time-previousTime));
							break;
						}							
					}					
				}
				if ( firstTime == -1 )
					firstTime = time;
				// The proxy now points at this result, so the next time reads it as the previous
				// point.
				resultProxy._delegate = result;
				previousTime = time;
				accessIndexes[IDX_TIME]++;
			}
		}
	}

}
