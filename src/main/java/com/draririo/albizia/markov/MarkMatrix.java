package com.draririo.albizia.markov;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the transitions applied at a phase change, from the states of one graph to the states of
 * another.
 */
public class MarkMatrix {

	// Matrice de passage, peut etre non completement definie, il faut lui appliquer des validations 
	// avant de pouvoir l'utiliser. Liste les transions d'un graphe a un autre.
	private int _ID;
	private String _name;
	private List<MarkTrans> _transs;



	/*******************************************************************
	 *
	 * Construit la matrice.
	 *
	 *******************************************************************/

	public MarkMatrix(int ID, String name) {
		this(ID,name,-1);
	}

	public MarkMatrix(int ID, String name, int nbrTrans) {
		_ID = ID;
		// A null or empty name defaults to "Matrix" followed by the ID. A negative capacity
		// defaults to 16.
		if (name==null || name.length()==0)
			name = "Matrix"+_ID;
		_name  = name;
		if (nbrTrans<0)
			nbrTrans = 16;
		_transs = new ArrayList<MarkTrans>(nbrTrans+1);


	}

	public int getID() {
		return _ID;
	}

	public String getName() {
		return _name;
	}

	/*******************************************************************
	 *
	 * Gestion.
	 *
	 *******************************************************************/

	public boolean addTrans(MarkTrans trans) {
			_transs.add(trans);
			return true;
	}
	

	/*******************************************************************
	 *
	 * Gestion des proprietes.
	 *
	 *******************************************************************/

	public Collection<MarkTrans> getTransitions() {
		// Returns the live list, not a copy.
		return _transs;
	}

	public void setFlag(int value, boolean propag) {
		if (!propag) return;

		for (MarkTrans trans : getTransitions())
			trans.getExpression().setFlag(value,propag);
	}

	public void clearValue() {
		for (MarkTrans trans : getTransitions())
			trans.getExpression().clearValue();
	}

	
	
	/*******************************************************************
	 *
	 * Verification complete de la matrice.
	 *
	 *******************************************************************/

	public boolean checkTransitions(MarkGraph src, MarkGraph dst) {

		Map<Integer,Double> probasFromSrcStates = new HashMap<Integer,Double>();

		for (MarkState state : src.getStates())
			probasFromSrcStates.put(state.getID(),0.);

		for (MarkTrans tr : _transs) {
			if (!probasFromSrcStates.containsKey(tr.getSourceID()))
				return false;
			if (dst.getStateFromID(tr.getTargetID())==null)
				return false;

			double pr = probasFromSrcStates.get(tr.getSourceID());
			pr += tr.getExpression().getValue();
			probasFromSrcStates.put(tr.getSourceID(),pr);
		}

		// Verifie que la matrice est valide (somme des probabilites de chaque etat source egale a 1,
		// aux arrondis pres)
		for (double pr : probasFromSrcStates.values()) {
			if (Math.abs(pr-1.)>1e-9)
				return false;
		}

		return true;
	}

	/**
	 * Accumulates into dstProba, so dstProba must be zeroed beforehand and must be a different
	 * array from srcProba. State IDs are 1-based: ID 1 maps to slot 0.
	 */
	public void compute(double[] srcProba, double[] dstProba) {
		for (MarkTrans tr : _transs) {

			int idxSrc = tr.getSourceID() -1;
			int idxDst = tr.getTargetID() -1;
			double pr = tr.getExpression().getValue();

			dstProba[idxDst] += srcProba[idxSrc] * pr;
		}

	}

}
