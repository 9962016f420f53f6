package com.draririo.albizia.api;

/**
 * A named parameter of the store, given by an expression.
 */
public interface AlbiParameter extends AlbiExpression, AlbiData {
	public AlbiExpression getExpression();
}
