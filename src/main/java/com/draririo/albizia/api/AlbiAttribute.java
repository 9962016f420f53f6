/*
 * Holds string constants used as attribute keys and values: three quoted keys, then the allowed
 * words for parameter types and for event types.
 */
package com.draririo.albizia.api;

/**
 * Attributes identifiers
 */
public interface AlbiAttribute {

	/**
	 * The single quotes are part of each key's string value, so a key written without them is a
	 * different string.
	 */
	public static final String ATTR_TYPE = "'Type@Albizia'";
	public static final String ATTR_PLANE = "'Plane@Albizia'";
	public static final String ATTR_MACRO = "'Macro@Albizia'";

	/*
	 * Parameter type
	 */
	public static final String ATTR_PARAM_TYPE_OTHER = "other";
	/**
	 * Parameter and event type values below are plain lowercase words, without the quotes that the
	 * three keys above carry.
	 */
	public static final String ATTR_PARAM_TYPE_PROBA = "probability";
	public static final String ATTR_PARAM_TYPE_RATE = "rate";
	public static final String ATTR_PARAM_TYPE_DURATION = "duration";
	public static final String ATTR_PARAM_TYPE_FACTOR = "factor";
	public static final String ATTR_PARAM_TYPE_BOOL = "boolean";

	/*
	 * Event type
	 */
	public static final String ATTR_BEVT_TYPE_BASIC = "basic";
	public static final String ATTR_BEVT_TYPE_DEFAULT = "default";
	public static final String ATTR_BEVT_TYPE_EXPAND = "expand";
	public static final String ATTR_BEVT_TYPE_COND = "condition";
	public static final String ATTR_BEVT_TYPE_DORMANT = "dormant";
}
