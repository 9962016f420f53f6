package com.draririo.albizia.markov;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.markov.AlbiMarkovListener;
import com.draririo.albizia.api.markov.AlbiMarkovResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * A continuous-time Markov graph: states numbered from 1 and transitions weighted by rates.
 */
public class MarkGraph {

	private int _number;
	private String _name;
	private TreeMap<Integer,MarkState> _states = new TreeMap<Integer,MarkState>();
	private List<MarkTrans> _transs = new ArrayList<MarkTrans>();

	// Probabilites et temps de sejour courants, l'etat d'ID k est a l'indice k-1
	double[] _computeProba;
	double[] _sojournTime;



	/*******************************************************************
	 *
	 * Construit le graphe.
	 *
	 *******************************************************************/

	public MarkGraph(int number, String name) {
		_number = number;
		// A null or empty name defaults to "Graph" followed by the number.
		if (name==null || name.length()==0)
			name = "Graph"+_number;
		_name = name;
	}

	public int getNumber() {
		return _number;
	}

	public String getName() {
		return _name;
	}

	/*******************************************************************
	 *
	 * Gestion des etats et des transitions.
	 *
	 *******************************************************************/

	/**
	 * Returns false, and keeps the state already there, when the ID is taken.
	 */
	public boolean addState(MarkState state) {
		if (_states.containsKey(state.getID()))
			return false;
		_states.put(state.getID(),state);
		return true;
	}

	/**
	 * The states in the order of their IDs.
	 */
	public Collection<MarkState> getStates() {
		return _states.values();
	}

	public MarkState getStateFromID(int ID) {
		return _states.get(ID);
	}

	/**
	 * The highest state ID: states are indexed from 1 to this count, and a missing ID is a state
	 * that stays at probability 0.
	 */
	public int getStateCount() {
		if (_states.isEmpty())
			return 0;
		return _states.lastKey();
	}

	public String getNameOfState(int idx) {
		MarkState state = _states.get(idx);
		if (state==null)
			return null;
		return state.getName();
	}

	public double getProbabilityOfState(int idx) {
		return _computeProba[idx-1];
	}

	public double getSojournTimeOfState(int idx) {
		return _sojournTime[idx-1];
	}

	public boolean addTrans(MarkTrans trans) {
		_transs.add(trans);
		return true;
	}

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
	 * Verification du graphe.
	 *
	 *******************************************************************/

	/**
	 * Reports every transition whose source or target state does not exist.
	 */
	public boolean verify(AlbiErrorHandler errorHandler) {
		boolean result = true;
		for (MarkTrans tr : _transs) {
			String trans = tr.getSourceID()+"->"+tr.getTargetID();
			if (getStateFromID(tr.getSourceID())==null) {
				errorHandler.addError(new MarkStore.ErrorMarkov(
						Resources.formatMsg("OPSAEXT_MARKOV_ID_SOURCE_UNKOWN",tr.getSourceID(),trans)+"\n"));
				result = false;
			}
			if (getStateFromID(tr.getTargetID())==null) {
				errorHandler.addError(new MarkStore.ErrorMarkov(
						Resources.formatMsg("OPSAEXT_MARKOV_ID_TARGET_UNKOWN",tr.getTargetID(),trans)+"\n"));
				result = false;
			}
		}
		return result;
	}



	/*******************************************************************
	 *
	 * Calcul.
	 *
	 *******************************************************************/

	/**
	 * Starts a phase: the sojourn times restart from 0. With initial, the probabilities are the
	 * initial ones of the states; otherwise they are 0, to be filled by a matrix.
	 */
	void initialise(boolean initial) {
		int nbr = getStateCount();
		if (_computeProba==null || _computeProba.length!=nbr) {
			_computeProba = new double[nbr];
			_sojournTime = new double[nbr];
		}
		Arrays.fill(_computeProba,0.);
		Arrays.fill(_sojournTime,0.);
		if (initial)
			for (MarkState state : _states.values())
				_computeProba[state.getID()-1] = state.getInitialProbability();
	}

	/**
	 * Integrates dP/dt = P.Q over duration, Q built from the transition rates, and adds to each
	 * state its sojourn time. The slice is cut in equal steps of at most dtRatio / (fastest exit
	 * rate); each step is solved by uniformisation, the Poisson series being cut when the weight
	 * left is below epsilon. Each step is reported with its time from the start of the slice;
	 * isUserTime is passed only with the last one. A zero duration gives one step at time 0.
	 */
	void compute(double duration, boolean isUserTime, double dtRatio, double epsilon,
			AlbiMarkovListener listener, AlbiMarkovResult result) {

		int nbr = _computeProba.length;
		int nbrTrans = _transs.size();

		// Taux des transitions et taux de sortie de chaque etat
		int[] src = new int[nbrTrans];
		int[] dst = new int[nbrTrans];
		double[] rates = new double[nbrTrans];
		double[] exits = new double[nbr];
		int idx = 0;
		for (MarkTrans tr : _transs) {
			src[idx] = tr.getSourceID()-1;
			dst[idx] = tr.getTargetID()-1;
			rates[idx] = tr.getRate();
			exits[src[idx]] += rates[idx];
			idx++;
		}
		double lambda = 0;
		for (double exit : exits)
			lambda = Math.max(lambda,exit);

		// Decoupage de la plage
		long nbrStep = 1;
		if (lambda>0)
			nbrStep = Math.max(1,(long)Math.ceil(duration*lambda/dtRatio));
		double dt = duration/nbrStep;
		double lambdaDt = lambda*dt;

		double[] v = new double[nbr];
		double[] next = new double[nbr];
		double[] proba = new double[nbr];

		for (long step = 1; step <= nbrStep; step++) {

			if (lambda==0) {
				// Pas de transition : les probabilites restent constantes
				for (int i = 0; i < nbr; i++)
					_sojournTime[i] += _computeProba[i]*dt;
			}
			else {
				// P(dt) = sum_k v_k w_k with v_k = P.(I+Q/lambda)^k and w_k the Poisson weights of
				// lambda.dt; the sojourn time is sum_k v_k (1 - w_0 - ... - w_k) / lambda.
				System.arraycopy(_computeProba,0,v,0,nbr);
				double w = Math.exp(-lambdaDt);
				double left = -Math.expm1(-lambdaDt);
				for (int i = 0; i < nbr; i++) {
					proba[i] = v[i]*w;
					_sojournTime[i] += v[i]*left/lambda;
				}
				for (int k = 1; left > epsilon && w > 0; k++) {
					for (int i = 0; i < nbr; i++)
						next[i] = v[i]*(1. - exits[i]/lambda);
					for (int t = 0; t < nbrTrans; t++)
						next[dst[t]] += v[src[t]]*rates[t]/lambda;
					double[] swap = v; v = next; next = swap;

					w *= lambdaDt/k;
					left = Math.max(0.,left - w);
					for (int i = 0; i < nbr; i++) {
						proba[i] += v[i]*w;
						_sojournTime[i] += v[i]*left/lambda;
					}
				}
				System.arraycopy(proba,0,_computeProba,0,nbr);
			}

			boolean last = step==nbrStep;
			listener.recordStep(result, last ? duration : step*dt, last && isUserTime);
		}
	}
}
