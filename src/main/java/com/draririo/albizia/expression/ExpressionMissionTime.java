package com.draririo.albizia.expression;

import java.io.IOException;
import java.io.Writer;

/**
* Mission time of a store, shared by all the expressions that read the time.
*
* Its value is the live time: Store.setTime changes it, and bound-time laws set it for their inner
* law and restore it.
*/
public class ExpressionMissionTime extends Expression
{
	double	_time;

	public ExpressionMissionTime()
	{
		_time = 0.;
	}

	public void setTime(double time)
	{
		_time = time;
	}

	/**
	 * Overridden to read the time directly, bypassing the cache in the base class.
	 */
	@Override
	public double getValue()
	{
		return _time;
	}

	@Override
	protected double evaluate()
	{
		return _time;
	}

	@Override
	public boolean isTimeDependant()
	{
		return true;
	}

	@Override
	public void printDAG(Writer out) throws IOException
	{
		out.write("mission-time");
	}

	@Override
	public void printXML(Writer out, String indent) throws IOException
	{
		out.write(indent);
		out.write("<system-mission-time/>\n");
	}
}
