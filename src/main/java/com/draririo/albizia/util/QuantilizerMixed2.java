package com.draririo.albizia.util;

/**
 * If insufficient data, use Quantilize Excel, else switch on powerful algorithm
 * and don't look back !
 * 
 *
 */
public class QuantilizerMixed2 extends QuantilizerExcel
{
	/**
	 * The algorithm used once there are many values.
	 */
	QuantilizerOnTheFly _delegateGrowth;

	public QuantilizerMixed2()
	{
		super();
		_delegateGrowth = null;
	}

	@Override
	public void reset()
	{
		super.reset();
		_delegateGrowth = null;
	}

	@Override
	public void addValue(double value)
	{
		if ( _delegateGrowth != null )
		{
			_delegateGrowth.addValue(value);
		}
		else
		{
			super.addValue(value);
			int size = _values.size();
			// At the 1000th value all kept values are replayed into the delegate; later values go
			// only there, until reset returns to the list.
			if ( size >= 1000 )
			{
				// When too many values,
				// switch from classical method to algorithme growing in memory
				_delegateGrowth = new QuantilizerOnTheFly();
				for (int i=0; i<size; i++)
				{
					_delegateGrowth.addValue( _values.get(i).doubleValue() );
				}
			}
		}
	}

	@Override
	public double[] computeQuantiles(int nbrQuantiles)
	{
		if ( _delegateGrowth != null )
		{
			return _delegateGrowth.computeQuantiles( nbrQuantiles );
		}
		else
			return super.computeQuantiles(nbrQuantiles);
	}
}
