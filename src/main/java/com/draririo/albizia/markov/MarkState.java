package com.draririo.albizia.markov;

/**
 * A state of a Markov graph.
 */
public class MarkState {

	// Etat d'un graphe, identifie par son numero (a partir de 1).
	private int _ID;
	private String _name;
	private double _initialProbability = 0;
	private boolean _immediate = false;
	private boolean _available = false;

	public MarkState(int ID, String name) {
		_ID = ID;
		// A null or empty name defaults to "State" followed by the ID.
		if (name==null || name.length()==0)
			name = "State"+_ID;
		_name = name;
	}

	public int getID() {
		return _ID;
	}

	public String getName() {
		return _name;
	}

	public double getInitialProbability() {
		return _initialProbability;
	}

	public void setInitialProbability(double initial) {
		_initialProbability = initial;
	}

	public boolean isImmediate() {
		return _immediate;
	}

	public void setImmediate(boolean immediate) {
		_immediate = immediate;
	}

	public boolean isAvailable() {
		return _available;
	}

	public void setAvailable(boolean available) {
		_available = available;
	}
}
