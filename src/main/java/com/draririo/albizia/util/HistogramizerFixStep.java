package com.draririo.albizia.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Default histogramizer is fixed step interval reading for given values (Anonymous), it's not a intelligant histogramizer but it's just a statistic tool.
 * Ne pas confondre avec Quantilizable où l'on spécifie les quantiles et le nombre, ici
 * on découpe en sous intervale.
 *
 */
public class HistogramizerFixStep implements AlbiHistogramizer 
{
	// TODO Ajouter des valeurs par seuil, il n'y a que des valeurs anonymes

	ArrayList<Double> _values;
	boolean _isSorted;
	int _nbrStep;
	
	public HistogramizerFixStep( int nbrStep ) 
	{
		_values = new ArrayList<Double>();
		_isSorted = false;
		// Fewer than 2 steps becomes 2 when assertions are off.
		assert( nbrStep >= 2);
		if (nbrStep < 2) 
			nbrStep = 2;
		_nbrStep = nbrStep;		
	}
	
	@Override
	public void addValue(double value) 
	{
		_values.add( value );
		_isSorted = false;
	}

	@Override
	public void reset() 
	{
		_values.clear();
	} 
	
	protected void sort()
	{
		if (_isSorted)
			return;
		Collections.sort(_values);
	}
	
	class Interval implements AlbiIntervalHistogram
	{
		long _value;

		double _begin;
		double _end;
		
		// Begin is excluded, end is included,
		// except for the first interval where begin is included
		
		boolean _bBegin;
		boolean _bEnd;

		Interval( double begin, double end )
		{
			_begin = begin;
			_end   = end;
			_bBegin = false;
			_bEnd   = true;
			_value = 0;
		}

		public double getValue() 
		{
			return _value;
		}
	
		public double getBegin()
		{
			return _begin;
		}
		
		public boolean isIncludedBegin()
		{
			return _bBegin;
		}
		
		public  double getEnd()
		{
			return _end;
		}
		
		public boolean isIncludedEnd()
		{
			return _bEnd;
		}
	}
	
	public AlbiIntervalHistogram[] computeHistogram()
	{
		if (_nbrStep <= 0 || _values.size()==0 )
			return null;
		
		Interval[] result = new Interval[_nbrStep];
		
		sort();
		double min = getMinValue();
		final double max = getMaxValue();
		// E.g. min 0, max 10, 4 steps: step 2.5, intervals [0,2.5], (2.5,5], (5,7.5], (7.5,10].
		// When all values are equal, step is 0 and every value lands in the first interval.
		final double step = (max-min)/_nbrStep;
		
		for( int i=0; i<_nbrStep; i++ )
		{
			result[i] = new Interval( min, min + step);

			if ( i == 0 )
				result[i]._bBegin = true;

			// Forcing the last end to max keeps rounding in the repeated additions from leaving
			// max outside.
			if ( i == _nbrStep -1 )
				result[i]._end = max;
			
			min += step;
		}
		
		// Interval on each value from minimum.
		// Stop interval search on find 
		int idx=0;
		Interval current = result[idx];
		// Values are sorted, so the interval index only moves forward; a value equal to an end
		// counts in the lower interval.
		for( int i=0; i<_values.size(); i++)
		{
			double value = _values.get(i).doubleValue();			
			while( value > current._end )
			{
				current = result[++idx];
			}
			
			current._value++;
		}
		
		return result;
	}
	
	@Override
	public double getMaxValue() 
	{
		if ( _values.size() == 0 )
			return Double.NaN;		
		sort();
		return _values.get( _values.size()-1 ).doubleValue();
	}

	@Override
	public double getMinValue() 
	{
		if ( _values.size() == 0 )
			return Double.NaN;
		
		sort();
		return _values.get(0).doubleValue();
	}
}
