/*
 * Collects errors and warnings in insertion order and keeps a separate count of each, sorted by
 * isWarning at the moment an entry is added.
 */
package com.draririo.albizia.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Error Handler
 */
public class AlbiErrorHandler implements Iterable<AlbiError> {
	/**
	 * The counters are updated only in addError, so entries must go through it for withError to
	 * stay accurate.
	 */
	Collection<AlbiError> _errors;
	int _nbrError = 0;
	int _nbrWarning = 0;

	public AlbiErrorHandler() {
		_errors = new ArrayList<AlbiError>();
	}

	public void addError(AlbiError error) {
		_errors.add(error);
		if (error.isWarning())
			_nbrWarning++;
		else
			_nbrError++;
	}

	@Override
	public Iterator<AlbiError> iterator() {
		return _errors.iterator();
	}

	/**
	 * @return true if no error or warning
	 */
	public boolean isEmpty() {
		// Counts warnings too: a handler holding only warnings is not empty, yet withError returns
		// false.
		return _errors.size() == 0;
	}

	public boolean withError() {
		return _nbrError > 0;
	}

	@Override
	public String toString() {
		// Capacity is a guess of 128 characters per entry; every entry, the last included, ends
		// with a newline.
		StringBuffer sb = new StringBuffer(_errors.size() * 128);
		for (AlbiError err : _errors) {
			sb.append(err).append("\n");
		}
		return sb.toString();
	}
}
