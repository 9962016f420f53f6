package com.draririo.albizia.api;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Base interface to perform quantitative computing.
 */
public interface AlbiCompute {
	/**
	 * Fixed key texts. The time key reads "Time" in the singular even though the constant is
	 * KEY_TIMES, so search output for that exact text. Implementations and result code must agree
	 * on these strings, because changing one changes the key they look up.
	 */
	public static final String KEY_MAGNITUDE = "Magnitude";
	public static final String KEY_TIMES = "Time";

	/**
	 * Define variables of interest.
	 * 
	 * @param ids
	 *            variable identification
	 */
	public void setMagnitudes(final Collection<String> ids);

	/**
	 * Append a id to internal variable list.
	 * 
	 * @param ids
	 */
	public void addMagnitudes(String... ids);

	/**
	 * Set a property.
	 * 
	 * @param key
	 *            identifier property
	 * @param value
	 *            property value
	 */
	public void setProperty(String key, String value);

	/**
	 * Define times to compute results.
	 * 
	 * @param times
	 *            times
	 */
	public void setTimes(final Set<Double> times);

	/**
	 * Return time list to compute.
	 * 
	 * @return times like set
	 */
	public SortedSet<Double> getTimes();

	/**
	 * Append times.
	 * 
	 * @param times
	 *            times to add
	 */
	public void addTimes(Double... times);

	/**
	 * Add singular points to internal expression if methods available.
	 * 
	 * @param set
	 *            to add singular points
	 */
	public void setAddSingularPoints(boolean set);

	/**
	 * Tell if singular points are analysed
	 * 
	 * @return true if singular points added
	 */
	public boolean isAddSingularPoints();

	/**
	 * Verify that all properties are valid
	 * 
	 * @return true if no errors or ok
	 */
	public boolean verify();

	/**
	 * Launch computing
	 * 
	 * @return true if ok or no errors
	 */
	public boolean run() throws IOException;

	/**
	 * Send information about computation: attributes & results to result
	 * handler
	 * 
	 * @param result
	 *            result handler after computing
	 * @param worksheets
	 *            list of worksheets
	 */
	public boolean displayResult(AlbiResultHandler result,
			List<String> worksheets) throws IOException;

	/**
	 * Return error handler after computing if errors occurred
	 * 
	 * @return error handler
	 */
	public AlbiErrorHandler getErrorHandler();
}
