package com.draririo.albizia.markov;

import com.draririo.albizia.expression.Expression;

/**
 * A transition from a source state to a target state. In a graph its expression is a rate; in a
 * matrix it is the probability to go from the source state to the target state at a phase change.
 */
public class MarkTrans {

	private int _ID;
	private int _sourceID;
	private int _targetID;
	private Expression _expression;

	public MarkTrans(int ID, int sourceID, int targetID) {
		_ID = ID;
		_sourceID = sourceID;
		_targetID = targetID;
	}

	public int getID() {
		return _ID;
	}

	public int getSourceID() {
		return _sourceID;
	}

	public int getTargetID() {
		return _targetID;
	}

	public Expression getExpression() {
		return _expression;
	}

	public void setExpression(Expression expression) {
		_expression = expression;
	}

	public double getRate() {
		return _expression.getValue();
	}
}
