package com.draririo.albizia.api;

/**
 * Base abstract class for error, warning handling.
 */
public abstract class AlbiErrorDefault implements AlbiError {
	/**
	 * These fields are package-private, so other classes in this package can read and change them
	 * directly.
	 */
	String _msg;
	boolean _isError;

	/**
	 * constructor
	 * 
	 * @param msg
	 *            message
	 */
	public AlbiErrorDefault(String msg) {
		// A message alone is recorded as an error, not a warning.
		this(msg, true);
	}

	/**
	 * constructor
	 * 
	 * @param msg
	 *            message
	 * @param isError
	 *            true if error, false if warning
	 */
	public AlbiErrorDefault(String msg, boolean isError) {
		_msg = msg;
		_isError = isError;
	}

	public String getMessag() {
		return _msg;
	}

	public boolean isWarning() {
		return !_isError;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		// The output has the form current, colon, message. getCurrent is not defined in this
		// class.
		sb.append(getCurrent()).append(":");
		sb.append(getMessag());
		return sb.toString();
	}
}
