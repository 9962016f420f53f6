package com.draririo.albizia.api;

/**
 * Formats the numbers that the writers print.
 */
public interface AlbiDoubleFormat {
	public String format(double val);
}
