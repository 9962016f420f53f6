package com.draririo.albizia.api;

/**
 * An error met while reading a file, with its place.
 */
public interface AlbiErrorParser extends AlbiError {
	public int getLine();

	public String getLocator();
}
