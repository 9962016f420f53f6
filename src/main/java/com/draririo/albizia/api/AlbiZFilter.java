package com.draririo.albizia.api;

import java.io.IOException;

/**
 * Filter interface for MCS or PI when generating products.
 */
public interface AlbiZFilter {
	/** Push internal iterator */
	public void pushLiteral(AlbiNode node, boolean inc);

	/** Pop internal iterator */
	public void popLiteral(AlbiNode node, boolean inc);

	/**
	 * When generating and appearing one or more node (are at iterator front),
	 * filters are called to continue to this level or stop.
	 * 
	 * @return true if continue else ignore
	 */
	public boolean checkCurrent();

	/**
	 * When generating and appearing the terminal node (set is complete), filters
	 * are called to accept or ignore result
	 */
	public boolean checkFinal() throws IOException;
}
