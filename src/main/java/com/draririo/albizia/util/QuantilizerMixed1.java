/*
 * Stores values through the parent on-the-fly quantilizer while counting them; up to 1000 values,
 * quantiles come from the Excel interpolation over the values copied from the inherited buffers,
 * and above that from the parent.
 */
package com.draririo.albizia.util;

import java.util.ArrayList;

/**
 * Use QuantilizeExcel for value under 1000 values.
 * Use QuantilizerOnTheFly above this range
 * 
 *
 */
public class QuantilizerMixed1 extends QuantilizerOnTheFly
{
	/**
	 * Cleared together with the parent state; at 1001 values computeQuantiles switches to the
	 * parent computation.
	 */
	int _nbrValues = 0;
	public QuantilizerMixed1()
	{
		super( 5, 200 );
	}

	@Override
	public void reset()
	{
		super.reset();
		_nbrValues = 0;
	}

	@Override
	public void addValue(double value)
	{
		super.addValue(value);
		_nbrValues++;
	}

	@Override
	public double[] computeQuantiles(int nbrQuantiles)
	{
		if ( _nbrValues == 0 )
			return null;

		if ( _nbrValues <= 1000 )
		{
			ArrayList<Double> values = new ArrayList<Double>(_nbrValues+1);

			for(int i=0; i<_b_number; i++)
			{
				QuantilizerBuffer buffer = _buffers[i];
				for( int j=0; j<buffer._number; j++)
				{
					values.add( buffer._values[j]);
				}
			}

			return QuantilizerExcel.quantiles( values, nbrQuantiles );
		}
		else
		{
			return super.computeQuantiles(nbrQuantiles);
		}
	}
}
