package com.draririo.albizia.api;

import java.util.Map;

/**
 * Base interface for named data.
 */
public interface AlbiData {
	/**
	 * Return name.
	 * 
	 * @return name
	 */
	public String getName();

	/**
	 * Return label.
	 * 
	 * @return label
	 */
	public String getLabel();

	/**
	 * Return attributes.
	 * 
	 * @return attributes
	 */
	public Map<String, String> getAttributes();

	/**
	 * Return value of given key
	 * 
	 * @return value
	 */
	public String getAttribute(String key);
}
