package com.draririo.albizia.markov;

import com.draririo.albizia.expression.Expression;

/**
 * A phase of the mission: a graph computed during a duration. The next phase starts from the
 * probabilities given by the matrix.
 */
public class MarkPhase {

	private int _ID;
	private int _flag = 0;

	// Lus directement par MarkStore et MarkEngine
	MarkGraph _graph;
	MarkPhase _nextPhase = null;
	MarkMatrix _matrix = null;
	Expression _duration;

	public MarkPhase(int ID, MarkGraph graph) {
		this(ID, graph, null);
	}

	public MarkPhase(int ID, MarkGraph graph, Expression duration) {
		_ID = ID;
		_graph = graph;
		_duration = duration;
	}

	public int getID() {
		return _ID;
	}

	public MarkGraph getGraph() {
		return _graph;
	}

	public MarkPhase getNextPhase() {
		return _nextPhase;
	}

	/**
	 * The matrix used to go to the next phase.
	 */
	public MarkMatrix getMatrix() {
		return _matrix;
	}

	public Expression getDuration() {
		return _duration;
	}

	public void setDuration(Expression duration) {
		_duration = duration;
	}

	public int getFlag() {
		return _flag;
	}

	public void setFlag(int flag) {
		_flag = flag;
	}

	public void setFlag(int value, boolean propag) {
		if (!propag) return;

		_duration.setFlag(value,propag);
	}

	public void clearValue() {
		_duration.clearValue();
	}
}
