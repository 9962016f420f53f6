package com.draririo.albizia.api;

/**
 * An error or a warning reported to an {@link AlbiErrorHandler}.
 */
public interface AlbiError {
	public boolean isWarning();

	public String getMessag();

	/**
	 * @return where the error was met (a file, a node, a computation)
	 */
	public String getCurrent();
}
