package com.draririo.albizia.expression;

import com.draririo.albizia.api.AlbiExpression;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;

/**
* This abstrac class define a numerical expression, whose tree form a Albizia composition.
*/
public abstract class Expression implements AlbiExpression, Cloneable
{
	/**
	 * Boolean results are stored as doubles; isTrue treats any nonzero value, NaN included, as
	 * true, so these two values are only what logical and comparison functions produce.
	 */
	public static final double	TRUE	= 1.;
	public static final double	FALSE	= 0.;

	/**
	 * Transform a number value to boolean.
	 *
	 * @param a
	 *            Value to transform
	 * @return Value different to 0.
	 */
	public static boolean isTrue(double a)
	{
		return a != 0;
	}

	/**
	 * Transform a number value to boolean.
	 *
	 * @param a
	 *            Value to transform
	 * @return Value equal to 0.
	 */
	public static boolean isFalse(double a)
	{
		return a == 0;
	}

	/**
	 * This method displays the expression within Albizia format.
	 *
	 * @param out
	 *            The output stream.
	 * @throws IOException
	 *             In case of output problem.
	 */
	public abstract void printDAG(Writer out) throws IOException;

	/**
	 * This method displays the expression within XML format of Albizia.
	 *
	 * @param out
	 *            The output stream.
	 * @param indent
	 *            The carriage return of the current element.
	 * @throws IOException
	 *             In case of output problem.
	 */
	public abstract void printXML(Writer out, String indent) throws IOException;

	/**
	 * Compute resulting value of the expression
	 *
	 * @return The computed value.
	 */
	protected abstract double evaluate();

	/**
	 * The initial -1 is never returned, because _refreshValue starts at 0 and forces evaluate() on
	 * the first getValue().
	 */
	private double	_cacheValue	= -1;									///< Cached value of the expression

	/**
	 * Cache state: for the value, 0 is initial, 1 is dirty, 2 is cached.
	 * For the constant flag, 0 is unknown, 1 is constant, 2 is not constant.
	 */
	private char	_refreshValue	= 0;
	/**
	 * Worked out once from isConstant() on the first clearValue() and never recomputed afterwards.
	 */
	private char	_refreshCst		= 0;

	private int		_flag;

	/**
	 * Get numerical value of the expression
	 *
	 * @return The computed value
	 */
	public double getValue()
	{
		// Both 0 (never computed) and 1 (cleared) lead to a new evaluate(); only 2 returns the
		// cached value.
		if (_refreshValue != 2) {
			_cacheValue = evaluate();
			_refreshValue = 2;
		}
		return _cacheValue;
	}

	/**
	 * Clear the value of the expression if it's not a constant.
	 */
	public void clearValue()
	{
		if (_refreshCst == 0) {
			_refreshCst = isConstant() ? (char)1 : (char)2;
		}
		// A constant keeps its cached value across clearValue(), so it is evaluated at most once
		// unless setValue() replaces it.
		if (_refreshCst == 1)
			return;
		_refreshValue = 1;
	}

	/**
	 * Set the expression value to the desired value.
	 *
	 * @param value
	 */
	public void setValue(double value)
	{
		_cacheValue = value;
		_refreshValue = 2;
	}

	/**
	 * Is the expression constant ?
	 *
	 * @return <code>true</code> if the expression is constant
	 */
	public boolean isConstant()
	{
		return false;
	}

	/**
	 * Dynamic type of expression
	 *
	 * @return <code>true</code> if it is a probabilistic expression
	 */
	public boolean isDistribution()
	{
		return false;
	}

	/**
	 * Dynamic type of expression
	 *
	 * @return <code>true</code> if the expression depend on time.
	 */
	public boolean isTimeDependant()
	{
		return false;
	}

	/**
	 * Compute UFI Value of Markovian expression at current time.
	 *
	 * @return The computed value.
	 */
	public double getUFIValue()
	{
		return 0;
	}

	/* ************************************************************************* */
	/* Function necessary to the Markovian computation */

	/**
	 * Add the singular points of the expression.
	 *
	 * @param times
	 *            List to add singular points.
	 * @param min
	 *            Min of the interval.
	 * @param max
	 *            Max of the interval.
	 */
	public final void addSingularPoints(Set<Double> times, double min, double max)
	{
		Collection<Double> addTimes = getSingularPoints(min, max);

		// The default getSingularPoints() returns null, which means there are no points to add.
		if (addTimes == null)
			return;

		for (double T : addTimes) {
			// Points outside [min, max] are dropped; both bounds are kept.
			if (T < min || T > max)
				continue;

			// The adjacent doubles on each side are added so the left and right limits of a jump
			// are both sampled. The 1E-4 only gives the direction. No neighbour is added past min
			// or max. Because times is a Set, repeated points collapse.
			if (T > min)
				times.add(Math.nextAfter(T, T - 1E-4));
			times.add(T);
			if (T < max)
				times.add(Math.nextAfter(T, T + 1E-4));
		}
	}

	/**
	 * Return the singular points of the expression.
	 *
	 * @param min
	 *            Min of the interval.
	 * @param max
	 *            Max of the interval.
	 * @return List of singular points.
	 */
	protected Collection<Double> getSingularPoints(double min, double max)
	{
		return null;
	}

	/**
	 * Add the times up to <code>T</code> that the UFI value is unreliable.
	 *
	 * @param times
	 *            List to add unreliable times.
	 * @param T
	 *            Limit of times to the unreliable UFI value.
	 */
	public void addUnreliableTimes(Set<Double> times, double T)
	{
	}

	/**
	 * This method is called before a Markov evaluation. For Markovian constraint, it's evaluate all UFI. Nothing if no Markovian epxression
	 *
	 * @param times	 Times to compute of requirements magnitudes.
	 */
	public void prepareCompute(SortedSet<Double> times)
	{
	}

	/* End markovian section */

	/* ************************************************************************* */
	/* Flag function */

	/**
	 * Return a processing flag. This is not a thread safe.
	 *
	 * @return current flag.
	 */
	public int getFlag()
	{
		return _flag;
	}

	/**
	 * Change the processing flag. This is not a thread safe.
	 *
	 * @param value
	 *            New value to set flag.
	 * @param propag
	 *            Propag on son.
	 */
	public void setFlag(int value, boolean propag)
	{
		// propag is not used here; subclasses that hold other objects pass the flag on themselves.
		_flag = value;
	}

	/* End flag function */

	/* ************************************************************************* */

	/**
	 * Return a clone of this instance.
	 *
	 * @return A copy of this
	 */
	@Override
	public Expression clone() throws CloneNotSupportedException
	{
		// Shallow copy made by Object.clone(): the cache state and flag are copied with it, and
		// referenced sub-expressions are shared.
		return (Expression)super.clone();
	}

	/**
	 * Return if the expression has a random component.
	 *
	 * @return <code>true</code> if the expression has a random component.
	 */
	public boolean withSensibility()
	{
		return false;
	}

	/**
	 * Play one step of the random value to the expression.
	 *
	 * @param random
	 *            Generator of the usable random.
	 */
	public void playSensibility(Random random)
	{
	}

	/* ************************************************************************* */

	@Override
	public String toString()
	{
		StringWriter writer = new StringWriter(64);
		try {
			printDAG(writer);
		}
		catch (IOException e) {
			// If printDAG fails, the text written up to that point is returned.
			e.printStackTrace();
		}
		return writer.toString();
	}
}
