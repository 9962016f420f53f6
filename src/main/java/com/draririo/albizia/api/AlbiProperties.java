package com.draririo.albizia.api;

/**
 * Typed lookups in which each caller supplies the value returned when the key gives none.
 */
public interface AlbiProperties {
	/**
	 * Return boolean property of given key, or default value.
	 * 
	 * @param key
	 * @param defaultValue
	 * @return property value
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue);

	public int getIntegerProperty(String key, int defaultValue);

	public double getDoubleProperty(String key, double defaultValue);
}
