package com.draririo.albizia.api;

import java.util.Random;
import java.util.Set;
import java.util.SortedSet;

/**
 * Base interface for mathematical expressions.
 * <p>
 * Methods prepareCompute, getValue, getUFIValue are used by compute classes.
 */
public interface AlbiExpression {
	/**
	 * Return last or runtime value.
	 * 
	 * @return value
	 */
	public double getValue();

	/**
	 * Counterpart of getValue; clearValue discards the value. The type comment lists
	 * prepareCompute, getValue and getUFIValue as the methods used by the compute classes.
	 */
	public void setValue(double value);

	/**
	 * Clear value
	 */
	public void clearValue();

	/**
	 * Add singular points for given boundaries to internal expression.
	 * 
	 * @param points
	 *            where to add singular points
	 */
	public void addSingularPoints(Set<Double> points, double minBound,
			double maxBound);

	/**
	 * Prepare compute for given times.
	 * 
	 * @param times
	 *            to compute
	 */
	public void prepareCompute(SortedSet<Double> times);

	/**
	 * Return last or runtime UFI value.
	 * 
	 * @return UFI value
	 */
	public double getUFIValue();

	/**
	 * Return expression flag value
	 * 
	 * @return flag
	 */
	public int getFlag();

	/**
	 * Mark or un-mark sub-tree (this)
	 * 
	 * @param flag
	 *            mask
	 * @param withChildren
	 *            (un)mark children recursive
	 */
	public void setFlag(int flag, boolean withChildren);

	/**
	 * Tell if there are sensibility parameters in this expression
	 * 
	 * @return true if there is sensibility
	 */
	public boolean withSensibility();

	/**
	 * Set sensibility parameters value using the given random generator
	 * 
	 * @param random
	 */
	public void playSensibility(Random random);
}
