/*
 * Runs a phased Markov computation over a store of graphs, phases and properties, and fills a
 * table of results by magnitude and time. run checks the store, optionally adds the store's
 * singular points to the time grid, sizes the result table and adds the system properties it
 * needs. It then calls compute, which steps each phase's graph from one requested time or phase
 * end to the next and carries state probabilities into the next phase through that phase's matrix.
 * Steps reported during compute go through the inner DelegateMarkPlot, which advances all
 * properties, writes PR, CFI and UFI at requested times, shifts times onto the mission clock and
 * forwards them to the registered listeners.
 */
package com.draririo.albizia.markov;

import com.draririo.albizia.api.markov.AlbiMarkovCompute;
import com.draririo.albizia.api.markov.AlbiMarkovListener;
import com.draririo.albizia.api.markov.AlbiMarkovResult;
import com.draririo.albizia.compute.ComputeResult;
import com.draririo.albizia.compute.ResultMagn;
import com.draririo.albizia.expression.ExpressionConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

 /**************************************************************************
 *
 * Classe <b>MarkEngine</b>.<br>
 * Cette classe implemente le calcul.<br>
 *
 **************************************************************************/

public class MarkEngine 
extends ComputeResult
implements AlbiMarkovCompute {


	/**************************************************************************
	 *
	 * Gestion des proprietes.<br>
	 *
	 **************************************************************************/

	double _dtRatio 			= 1.;
	double _epsilon 			= 1e-12;
	/**
	 * Only the dt-ratio and epsilon keys are read, and both are passed unchanged to every graph
	 * compute call. Other keys are ignored. Text that Double.parseDouble rejects throws
	 * NumberFormatException and leaves the field as it was.
	 */
	@Override
	public void setProperty(String key, String value) {
		if (PROP_DTRATIO.equals(key)) {
			_dtRatio = Double.parseDouble(value);
		}
		else if (PROP_EPSILON.equals(key)) {
			_epsilon = Double.parseDouble(value);
		}
	}


	/**************************************************************************
	 *
	 * Le calcul se passe dans ce store.<br>
	 * On memorise le stockage des grahes et des proprietes
	 *
	 **************************************************************************/

	MarkStore _store;

	/**
	 * The store is kept as given, so properties that createSystemProperties adds stay in it for
	 * later runs, where findProperty returns them instead of adding new ones.
	 */
	public MarkEngine(MarkStore store) {
		_store = store;
	}


	/* Cette classe delegue les informations au Plotter
	 * en calculant lee temps du step a la mission.<br>
	 *
	 */

	class DelegateMarkPlot
	implements AlbiMarkovListener, AlbiMarkovResult {

		/**
		 * _idxTime is the column for the next requested time, so it must advance once per
		 * requested time, in the order of _times. _addTime is the absolute start of the segment
		 * being computed, and the times the graph reports are added to it.
		 */
		int _idxTime = 0;
		double _addTime = 0;

		/**
		 * _currentGraph must be set before any of the result getters below are called; compute
		 * sets it before the first phase and again at each phase change.
		 */
		MarkGraph _currentGraph = null;
		AlbiMarkovListener _delegate = null;

		DelegateMarkPlot(AlbiMarkovListener delegate) {
			_delegate = delegate;
		}

		@SuppressWarnings("unused")
		@Override
		public void recordStep(AlbiMarkovResult currentGraph, double currentTime, boolean isUserTime) {

			// Forward au plotter
			for (MarkProperty property : _store.getProperties()) 
				property.stepInPhase(currentTime + _addTime);

			// Results are written only at requested times and only when a magnitude was selected;
			// with no magnitudes the table has no cells. Properties were stepped just above, so PR
			// and CFI hold values for this instant.
			if (isUserTime && _nbrMagn>0) {
				Integer index;
				//=> Placer les PR
				index = _cptMagnitudes.get(MarkovMagnitude.PR);
				if (index!=null)
					setResult(index,_idxTime,_propertySystemPR.getValue());
				//=> Placer les CFI
				index = _cptMagnitudes.get(MarkovMagnitude.CFI);
				if (index!=null)
					setResult(index,_idxTime,_propertySystemCFI.getValue());
				//=> Placer les UFI
				index = _cptMagnitudes.get(MarkovMagnitude.UFI);
				if (index!=null) {
					double pr  = _propertySystemPR.getValue();
					double cfi = _propertySystemCFI.getValue();
					// UFI is CFI weighted by the probability of not being in an unavailable state,
					// e.g. CFI 2e-5 and PR 0.01 give 2e-5 * 0.99 = 1.98e-5. createSystemProperties
					// creates both system properties whenever UFI is selected.
					setResult(index,_idxTime,cfi*(1.-pr));
				}

				_idxTime++;
			}
			// Listeners receive the absolute time, so they see one continuous mission clock across
			// phases.
			_delegate.recordStep(currentGraph,currentTime + _addTime, isUserTime);
		}

		@Override
		public void changePhase(int oldPhaseID, int newPhaseID) {
			_delegate.changePhase(oldPhaseID,newPhaseID);
		}

		@Override
		public int getNumber() {
			return _currentGraph.getNumber();
		}
		@Override
		public String getName() {
			return _currentGraph.getName();
		}
		@Override
		public int getStateCount() {
			return _currentGraph.getStateCount();
		}
		@Override
		public String getNameOfState(int idx) {
			return _currentGraph.getNameOfState(idx);
		}
		@Override
		public double getProbabilityOfState(int idx) {
			return _currentGraph.getProbabilityOfState(idx);
		}
		@Override
		public double getSojournTimeOfState(int idx) {
			return _currentGraph.getSojournTimeOfState(idx);
		}

		/**
		 * The PR and CFI system properties held in the store are left out of the count given to
		 * listeners, one for each that is set.
		 */
		@Override
		public int getPropertyCount() {
			int nbr = _store.getPropertyCount();
			if(_propertySystemPR!=null)  nbr--;
			if(_propertySystemCFI!=null) nbr--;

			return nbr;
		}


		@Override
		public String getNameOfProperty(int idx) {
			return _store.getNameOfProperty(idx);
		}
		@Override
		public double getValueOfProperty(int idx) {
			return _store.getValueOfProperty(idx);
		}
		@Override
		public double getSumOfProperty(int idx) {
			return _store.getSumOfProperty(idx);
		}
	}





	/**
	 * Walks the mission segment by segment, each segment ending at whichever comes first: the next
	 * requested time or the end of the current phase. It needs a non-empty _times and a first
	 * phase in the store, and the last time in _times is the mission end.
	 */
	public void compute(AlbiMarkovListener originPlot) {

		// Recherche les temps de calcul ************************
		double missionTime = _times.last().doubleValue();

		// t is the absolute time reached so far, and nextTime is the first requested time not yet
		// passed.
		double t = 0.;
		Iterator<Double> iComputeTime = _times.iterator();
		double nextTime = iComputeTime.next().doubleValue();

		// Recherche la premiere phase **************************
		MarkPhase previousPhase = null;
		MarkPhase currentPhase = _store.getFirstPhase();

		// Recherche le graphe a executer
		MarkGraph currentGraph = currentPhase._graph;

		// Limite la duree de la plage au temps de mission
		double currentMissionTime = Math.nextAfter(t + currentPhase._duration.getValue(),-1); // epsilon=1 pas implemente
		// The phase end is the double just below t plus the duration, so a requested time equal to
		// that sum falls in the next phase. Only the mission time bounds the last phase. E.g. t 0,
		// duration 10 and mission 25 give a bound just under 10.
		if (currentPhase._nextPhase==null)
			currentMissionTime = Double.MAX_VALUE;
		if (currentMissionTime>missionTime)
			currentMissionTime = missionTime;


		// Initialise les graphes et les proprietes
		currentGraph.initialise(true);
		for (MarkProperty property : _store.getProperties()) {
			// The store keeps its properties from run to run, so each run restarts their sums.
			property._resultCumuled = property._resultPrevious = property._timePrevious = 0;
			// Each property starts on the first graph at time 0, which sets its previous time and
			// value for later steps.
			property.beginPhase(currentGraph,0);
		}


		// Initialise l'enregistrement 
		DelegateMarkPlot resultPlot = new DelegateMarkPlot(originPlot);
		resultPlot._currentGraph = currentGraph;		
		// -1 is passed as the old phase ID when the first phase begins.
		resultPlot.changePhase(-1,currentPhase.getID());

		// Calcul ************************************
		while (t<missionTime) {

			resultPlot._addTime = t;
			// When the phase ends no later than the next requested time, the graph runs to the
			// phase end. The step counts as a requested time only if the two are exactly equal.
			if (currentMissionTime<=nextTime) {
				currentGraph.compute(currentMissionTime - t, currentMissionTime==nextTime, _dtRatio, _epsilon, resultPlot, resultPlot);
				t = currentMissionTime;

				// Fin de la mission
				if (t>=missionTime)
					break;

				// Pas de phase suivante
				if (currentPhase._nextPhase==null)
					break;

				// Changement de phase
				MarkPhase nextPhase = currentPhase._nextPhase;
				// When the next phase reuses the same graph, its probability array would be both
				// source and destination, so it is copied first. Otherwise the reset and the
				// matrix's accumulation into the destination would read values already
				// overwritten.
				MarkGraph nextGraph = nextPhase._graph; // Recherche un eventuellement nouveau graphe
				double[] srcProba = currentGraph._computeProba;
				if (currentGraph==nextGraph) { // Copie des probabilites
					srcProba = new double[srcProba.length];
					System.arraycopy(currentGraph._computeProba, 0, srcProba, 0, srcProba.length);
				}
				// Mise a zero
				nextGraph.initialise(false);
				// Calcul de l'etat de depart
				currentPhase._matrix.compute(srcProba,nextGraph._computeProba);
				// Gestion du graphe d'interet
				previousPhase = currentPhase;
				currentPhase = nextPhase;
				currentGraph = nextGraph;
				// Initialise les proprietes
				resultPlot._currentGraph = currentGraph;
				// The new phase starts one ulp after the old one ended. With the bound set just
				// below t plus the duration, this places the start exactly at the sum, e.g. 10
				// after a first phase of length 10.
				t = Math.nextUp(t);
				for (MarkProperty property : _store.getProperties()) 
					property.beginPhase(currentGraph,t);


				// Incremente le numero de contexte
				resultPlot._addTime = t;
				// Listeners learn of the phase change before the step at the new phase's start is
				// recorded. That step passes time 0 with _addTime t, and it counts as a requested
				// time only if t is itself in _times.
				resultPlot.changePhase(previousPhase.getID(),currentPhase.getID());

				// Ecriture des probabilites en temps courant
				resultPlot.recordStep(resultPlot,0,_times.contains(t));


				// Reinitialise la borne sur le temps en m'assurant
				// qu'il n'y a pas eu de saut de trop avec les points singuliers
				while(t>=nextTime)
					if (iComputeTime.hasNext())
						nextTime = iComputeTime.next().doubleValue();
					else
						nextTime = Double.MAX_VALUE;

				// Limite la duree de la plage au temps de mission
				currentMissionTime = Math.nextAfter(t + currentPhase._duration.getValue(),-1); // epsilon=1 pas implemente
				// The bound for the new phase is computed from its start in the same way as for
				// the first phase.
				if (currentPhase._nextPhase==null)
					currentMissionTime = Double.MAX_VALUE;
				if (currentMissionTime>missionTime)
					currentMissionTime = missionTime;
			}
			else {

				// The next requested time comes before the phase end, so the graph runs up to it
				// and the step always counts as a requested time.
				currentGraph.compute(nextTime - t, true, _dtRatio, _epsilon, resultPlot, resultPlot);

				// Reinitialise la borne sur le temps 
				t = nextTime;
				// Past the last requested time, nextTime becomes Double.MAX_VALUE, so only phase
				// ends and the mission time bound the remaining segments.
				if (iComputeTime.hasNext())
					nextTime = iComputeTime.next().doubleValue();
				else
					nextTime = Double.MAX_VALUE;
			}
		}
	}




	/**************************************************************************
	 *
	 * Ajout des magnitudes.<br>
	 *
	 **************************************************************************/

	protected Set<MarkovMagnitude>	_magnitudes = null;

	/**
	 * Replaces the selection with a copy that keeps the caller's iteration order, which
	 * ForeachMagnitude later follows.
	 */
	public void setMagnitudes(Set<MarkovMagnitude> magnitudes) {
		_magnitudes = new LinkedHashSet<MarkovMagnitude>(magnitudes);
	}

	public void addMagnitudes(MarkovMagnitude ... magnitudes) {
		if(_magnitudes==null)
			_magnitudes = new LinkedHashSet<MarkovMagnitude>();
		_magnitudes.addAll(Arrays.asList(magnitudes));
	}

	/**
	 * Returns null before any selection, otherwise a read-only view that also shows later
	 * additions.
	 */
	public Set<MarkovMagnitude> getMagnitudes() {
		if(_magnitudes==null)
			return null;
		return Collections.unmodifiableSet(_magnitudes);
	}


	/**
	 * This adds to any existing selection rather than replacing it. Names that are not exact
	 * MarkovMagnitude constant names are skipped.
	 */
	public void setMagnitudes(Collection<String> magnitudes) {
		if(_magnitudes==null)
			_magnitudes = new LinkedHashSet<MarkovMagnitude>();
		for(String name : magnitudes) {
			MarkovMagnitude magnitude;
			try { magnitude = MarkovMagnitude.valueOf(name); } catch(IllegalArgumentException e) { magnitude = null; }
			if(magnitude!=null)
				_magnitudes.add(magnitude);
		}
	}

	public void addMagnitudes(String ... magnitudes) {
		if(_magnitudes==null)
			_magnitudes = new LinkedHashSet<MarkovMagnitude>();
		for(String name : magnitudes) {
			MarkovMagnitude magnitude;
			try { magnitude = MarkovMagnitude.valueOf(name); } catch(IllegalArgumentException e) { magnitude = null; }
			if(magnitude!=null)
				_magnitudes.add(magnitude);
		}
	}





	/*************************************************************************
	 * 
	 * Verification.
	 * 
	 **************************************************************************/

	@Override
	public boolean verify() {

		// Verifie les proprietes
		_store.verify(getErrorHandler());

		// Verification generale
		return super.verify();
	}


	/*************************************************************************
	 * 
	 * Gestion des ecouteurs sur le calcul.
	 * Ceci permet de faire des choses avec la representation en cours.
	 * 
	 **************************************************************************/

	List<AlbiMarkovListener> _markovListeners = new ArrayList<>();

	/**
	 * Null and already registered listeners are ignored, so each listener gets every event once,
	 * in registration order.
	 */
	public void addMarkovListener(AlbiMarkovListener listener) {
		if (listener==null) return;
		if (!_markovListeners.contains(listener)) {
			_markovListeners.add(listener);
		}
	}

	public void removeMarkovListener(AlbiMarkovListener listener) {
		if (listener==null) return;
		_markovListeners.remove(listener);
	}

	/*************************************************************************
	 * 
	 * EXECUTION.
	 * 
	 **************************************************************************/

	@Override
	public boolean run()
	throws IOException {

		// Verification
		if (!verify() && getErrorHandler().withError())
			return false;

		// Ajout des points singuliers
		if (_addSingularPoints)
			_store.addSingularPoints(_times,_times.first(),_times.last());

		// Creation des resultats
		createResults();

		// Creation des systemes
		createSystemProperties();

		// Fabrique le delegue pour rediriger les infos
		compute(new AlbiMarkovListener(){

			// Each event is forwarded to every registered listener in registration order.
			@Override
			public void recordStep(AlbiMarkovResult currentGraph, double currentTime, boolean isUserTime) {
				for (AlbiMarkovListener ploter : _markovListeners) {
					ploter.recordStep(currentGraph, currentTime, isUserTime);
				}
			}

			@Override
			public void changePhase(int oldPhaseID, int newPhaseID) {
				for (AlbiMarkovListener ploter : _markovListeners) {
					ploter.changePhase(oldPhaseID,newPhaseID);
				}
			}

		});

		// Also reached when verify fails but the error handler reports no error.
		return true;
	}



	/*************************************************************************
	 * 
	 * Resultats.
	 * 
	 **************************************************************************/

	MarkProperty _propertySystemPR  = null;
	MarkProperty _propertySystemCFI = null;

	protected int _nbrMagn; // Nombre de magnitudes
	protected int _nbrTime; // Nombre de points de temps

	protected static final int IDX_MAGNITUDE = 1;

	/**
	 * Reads _cptMagnitudes, so it must run after createResults.
	 */
	protected void createSystemProperties() {

		// Traite les probas de presence
		if (_cptMagnitudes.get(MarkovMagnitude.PR)!=null
				|| _cptMagnitudes.get(MarkovMagnitude.UFI)!=null) {
			// An existing property with this name in the store is reused unchanged; only a newly
			// added one is filled in.
			_propertySystemPR = _store.findProperty(MarkStore.__PROPERTY_FOR_PR);
			if (_propertySystemPR==null) {
				// PR is a RESULT property worth 1 on unavailable states and 0 elsewhere, so its
				// value is the probability of being in an unavailable state.
				_propertySystemPR = _store.addProperty(MarkStore.__PROPERTY_FOR_PR,MarkProperty.Type.RESULT,0.0);
				for(MarkGraph graph : _store.getGraphs())
					for (MarkState state : graph.getStates()) {
						if (!state.isAvailable())
							_propertySystemPR.setProperty(graph,state.getID(),new ExpressionConstant(1.0));
					}
			}
		}

		// Traite les frequence d'indisponibilite
		if (_cptMagnitudes.get(MarkovMagnitude.CFI)!=null
				|| _cptMagnitudes.get(MarkovMagnitude.UFI)!=null) {
			_propertySystemCFI = _store.findProperty(MarkStore.__PROPERTY_FOR_CFI);
			if (_propertySystemCFI==null) {
				// CFI is a LOSS property worth 0 on unavailable states and 1 elsewhere. Its value
				// is rate times source probability, summed over transitions from available to
				// unavailable states, divided by the probability of being available when that is
				// nonzero.
				_propertySystemCFI = _store.addProperty(MarkStore.__PROPERTY_FOR_CFI,MarkProperty.Type.LOSS,1.0);
				for(MarkGraph graph : _store.getGraphs())
					for (MarkState state : graph.getStates()) {
						if (!state.isAvailable())
							_propertySystemCFI.setProperty(graph,state.getID(),new ExpressionConstant(0.0));
					}

			}
		}

	}

	/**
	 * Results are stored magnitude by magnitude, each with _nbrTime cells; e.g. with 5 times,
	 * magnitude index 1 and time index 2 give cell 7.
	 */
	protected void setResult(int idxMagn, int idxTime, double value) {
		_results[idxMagn*_nbrTime + idxTime]._value = value;
	}

	protected ResultMagn getResult(int idxMagn, int idxTime) {
		return _results[idxMagn*_nbrTime + idxTime];
	}

	@Override
	protected ResultMagn getResult(int indexes[]) {
		return _results[indexes[IDX_MAGNITUDE]*_nbrTime + indexes[IDX_TIME]];
	}


	/**
	 * Result indexes follow the fixed order PR, UFI, CFI whatever the selection's order. The table
	 * is rebuilt each run with a fresh cell per magnitude and time. With no selection set,
	 * _cptMagnitudes keeps its earlier content.
	 */
	protected void createResults() {

		// Cree les resultats
		if (_magnitudes!=null) {
			_cptMagnitudes.clear();
			int idx = 0;
			if (_magnitudes.contains(MarkovMagnitude.PR) )
				_cptMagnitudes.put(MarkovMagnitude.PR,idx++);
			if (_magnitudes.contains(MarkovMagnitude.UFI) )
				_cptMagnitudes.put(MarkovMagnitude.UFI,idx++);
			if (_magnitudes.contains(MarkovMagnitude.CFI) )
				_cptMagnitudes.put(MarkovMagnitude.CFI,idx++);
		}

		_nbrMagn = _cptMagnitudes.size();
		_nbrTime = _times.size();
		_resultMask = 0;

		_results = new ResultMagn[_nbrTime * _nbrMagn];
		for (int idx=_results.length; --idx >= 0;)
			_results[idx] = new ResultMagn();
	}



	/*************************************************************************
	 * 
	 * Foreachable.
	 * 
	 **************************************************************************/

	protected LinkedHashMap<MarkovMagnitude,Integer> _cptMagnitudes = new LinkedHashMap<MarkovMagnitude,Integer>();

	//=> Parcours les magnitudes
	protected class ForeachMagnitude
	implements Foreachable {
		@SuppressWarnings("hiding")
		MarkovMagnitude _amagns[];
		int _aimagns[];

		int _cursor;

		/**
		 * Lists the selected magnitudes in selection order, each with its result index. It needs
		 * _magnitudes set and createResults already run.
		 */
		ForeachMagnitude() {
			_amagns = new MarkovMagnitude[_magnitudes.size()];
			_aimagns = new int[_magnitudes.size()];
			int idx = 0;
			for (MarkovMagnitude magnitude:_magnitudes) {
				_amagns[idx] 	= magnitude;
				_aimagns[idx] 	= _cptMagnitudes.get(magnitude).intValue();
				idx++;
			}
		}

		@Override
		public String getKey() {
			return "Magnitude";
		}

		@Override
		public Object getParamAt(int idx) {
			return _amagns[idx];
		}	

		@Override
		public int size() {
			return _amagns.length;
		}

		@Override
		public void first(int[] indexes) {
			_cursor = 0;
			indexes[IDX_MAGNITUDE] = _aimagns[_cursor];
		}

		/**
		 * Past the last magnitude, the index is set to -1, which marks the end of the walk.
		 */
		@Override
		public void next(int[] indexes) {
			_cursor++;
			if (_cursor < _aimagns.length)
				indexes[IDX_MAGNITUDE] = _aimagns[_cursor];
			else
				indexes[IDX_MAGNITUDE] = -1;
		}

	}


	@Override
	protected Foreachable createForeachable(String key) {

		if (key.equals("Magnitude"))
			return new ForeachMagnitude();

		return super.createForeachable(key);
	}



	/*************************************************************************
	 * 
	 * Gestion des ordres de selections.
	 * 
	 **************************************************************************/

	@Override
	protected int getQuantiles() {
		return 10;
	}

	/**
	 * Only Magnitude and Time are accepted, each at most once; any other key or a repeat gives
	 * null. Missing keys are appended, Magnitude first, so [Time] becomes [Time, Magnitude].
	 */
	@Override
	protected ArrayList<String> verifyOrders(List<String> orders) {
		ArrayList<String> worders = null;

		boolean fTime	 = false;
		boolean fMagn = false;

		for (String order : orders) {
			if (order.equals("Magnitude")) {
				if (fMagn)
					return null;
				fMagn = true;
			}
			else if (order.equals("Time")) {
				if (fTime)
					return null;
				fTime = true;
			}
			else
				return null;
		}

		worders = new ArrayList<String>(orders);
		if (!fMagn) worders.add("Magnitude");
		if (!fTime) worders.add("Time");
		return worders;
	}

	@Override
	protected ArrayList<String> defineOrders() {
		ArrayList<String> worders = new ArrayList<>();
		worders.add("Magnitude");
		worders.add("Time");
		return worders;
	}

}
