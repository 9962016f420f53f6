package com.draririo.albizia.util;

import java.util.ArrayList;
import java.util.Collections;

public class QuantilizerExcel implements AlbiQuantilizer
{
	/**
	 * Keep all values
	 */
	ArrayList<Double> _values;

	public QuantilizerExcel()
	{
		_values = new ArrayList<Double>();
	}

	@Override
	public void addValue(double value) 
	{
		_values.add( value );
	}

	/**
	 * Excel use : 
	 * v = (N - 1) . p + 1
	 * @param values value is sorted here
	 * @param nbrQuantiles
	 * @return quantile bounds, or null when there is no value
	 */
	static double[] quantiles( ArrayList<Double> values, int nbrQuantiles )
	{		
		int size = values.size();
		if ( size==0)
			return null;

		// nbrQuantiles+1 bounds: index 0 is the minimum, the last is the maximum.
		double[] results = new double[nbrQuantiles+1];
	
		// The caller's list is sorted in place.
		Collections.sort( values );
		
		results[0] = values.get(0).doubleValue();	
		for (int k=1; k<nbrQuantiles; k++)
		{
			double p = (double)k/(double)nbrQuantiles;

			// E.g. 4 values, k=1 of 4: f=1.75, j=1, so the bound is v0 + (v1-v0)*0.75.
			double f = ((double)size - 1.0) * p + 1.0;

			int j = (int)Math.floor(f);

			// with a single value there is no next value to interpolate with
			double next = j < size ? values.get(j).doubleValue() : values.get(j-1).doubleValue();
			results[k] = values.get(j-1).doubleValue() + (next - values.get(j-1).doubleValue()) * (f-j);
		}
		
		results[nbrQuantiles] = values.get(size-1).doubleValue();

		return results;
	}

	@Override
	public double[] computeQuantiles( int nbrquantiles )
	{
		return quantiles( _values, nbrquantiles );
	}

	@Override
	public void reset() 
	{
		_values.clear();
	}
}
