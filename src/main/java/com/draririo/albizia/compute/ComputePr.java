package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class for probability of failure and Q2f type calculations
 *
 *
 */
public class ComputePr extends ComputeQResult implements AlbiComputePr {


	///////////////////////////// Magnitudes /////////////////////////////////


	/** BDD calculation engine */
	AlbiBDD _bdd;

	public ComputePr(AlbiStore store, AlbiBDD bdd) {
		super(store);
		this._bdd = bdd;
	}

	/** requested magnitudes */
	protected Set<AlbiComputePr.PrMagnitude> _magnitudes = null;


	/**
	 * Sets the types of calculations in the list
	 * 
	 * @param magnitudes
	 *            List of calculations to be performed Pr, UFI, CFI
	 */
	public void setMagnitudes(Set<AlbiComputePr.PrMagnitude> magnitudes) {
		// Copies the given set and keeps its order, so later changes to the caller's set have no
		// effect here. A null argument throws NullPointerException.
		this._magnitudes = new LinkedHashSet<PrMagnitude>(magnitudes);
	}

	/**
	 * Add one or more calculations to the list of calculations to be performed
	 * 
	 * @param magnitudes
	 *            List of calculations to be performed Pr, UFI, CFI
	 */
	public void addMagnitudes(AlbiComputePr.PrMagnitude... magnitudes) {
		if (this._magnitudes == null)
			this._magnitudes = new LinkedHashSet<PrMagnitude>();
		this._magnitudes.addAll(Arrays.asList(magnitudes));
	}

	/**
	 * Returns the list of requested calculations
	 */
	public Set<AlbiComputePr.PrMagnitude> getMagnitudes() {
		if (this._magnitudes == null)
			return null;
		return Collections.unmodifiableSet(this._magnitudes);
	}

	/**
	 * Sets the types of calculations in the list
	 * 
	 * @param magnitudes
	 *            List of calculations to be performed Pr, UFI, CFI
	 */
	public void setMagnitudes(Collection<String> magnitudes) {
		// Unlike the Set overload, this adds to any magnitudes already requested instead of
		// replacing them.
		if (this._magnitudes == null)
			this._magnitudes = new LinkedHashSet<PrMagnitude>();
		for (String string : magnitudes) {
			// Enum valueOf throws IllegalArgumentException for an unknown or wrongly cased name;
			// names before it in the collection stay added.
			AlbiComputePr.PrMagnitude magnitude = AlbiComputePr.PrMagnitude.valueOf(string);
			if (magnitude != null)
				this._magnitudes.add(magnitude);
		}
	}

	/**
	 * Add one or more calculations to the list of calculations to be performed
	 * 
	 * @param magnitudes
	 *            List of calculations to be performed Pr, UFI, CFI
	 */
	public void addMagnitudes(String... magnitudes) {
		if (this._magnitudes == null)
			this._magnitudes = new LinkedHashSet<PrMagnitude>();
		for (String string : magnitudes) {
			AlbiComputePr.PrMagnitude magnitude = AlbiComputePr.PrMagnitude.valueOf(string);
			if (magnitude != null)
				this._magnitudes.add(magnitude);
		}
	}


	/////////////////////////// Initialisation des options ////////////////////////
	

	/** Position index */
	protected LinkedHashMap<AlbiComputePr.PrMagnitude, Integer> _cptMagnitudes//
		= new LinkedHashMap<AlbiComputePr.PrMagnitude, Integer>();

	/** dimensions of the result array */
	protected int _nbrRoot;
	protected int _nbrMagn;
	protected int _nbrTime;
	
	/** position index of the magnitude in _results*/
	protected static final int IDX_MAGNITUDE = 2;
	
	@Override
	public boolean verify() {

		if (this._magnitudes == null || this._magnitudes.size() == 0) {
			error("MSG_NO_MAGNITUDE");
		} else {
			int cpt = 0;
			for (AlbiComputePr.PrMagnitude magnitude : this._magnitudes) {
				switch (magnitude) {
					case PR:
						cpt++;
						break;
					case UFI:
						cpt++;
						break;
					case CFI:
						cpt++;
						break;
				}
			}
			if (cpt == 0)
				error("MSG_NO_MAGNITUDE");
		}
		
		// super.verify builds _roots and _leaves, so it must run before the leaf flag loop below.
		if (!super.verify() && getErrorHandler().withError())
			return false;
		
		if (this._magnitudes.contains(AlbiComputePr.PrMagnitude.UFI)//
			|| this._magnitudes.contains(AlbiComputePr.PrMagnitude.CFI)) {
			// Flags are rewritten on every verify. When the property is off, every leaf gets 0;
			// when it is on, only leaves whose attribute equals "true" (case ignored) get 1.
			boolean without = getBooleanProperty(PROP_UFI_WITHOUT, false);
			for (Node leaf : this._leaves) {
				String value = without ? leaf.getAttribute(ATTR_UFI_WITHOUT) : null; 
				if (value != null && value.equalsIgnoreCase("true"))
					leaf.setBddFlag(1);
				else
					leaf.setBddFlag(0);
			}
		}

		return true;
	}
	
	
	///////////////////////////// Initialisation ///////////////////////////////
	
	
	/**
	 * Write a result in a single dimension array &lt;Assign | Node&gt;
	 * &lt;Magnitude&gt; &lt;Time&gt;
	 * 
	 * @param idxRoot
	 *            index of the node
	 * @param idxMagn
	 *            index of the magnitude
	 * @param idxTime
	 *            time index
	 * @param value
	 *            value of the result
	 */
	protected void setResult(int idxRoot, int idxMagn, int idxTime, double value) {
		// Layout is magnitude, then root, then time. With 3 roots and 4 times, magnitude 1, root
		// 2, time 3 gives (1*3+2)*4+3 = 23. That is the last cell of a 2-magnitude array of 24.
		_results[(idxMagn * _nbrRoot + idxRoot) * _nbrTime + idxTime]._value = value;
	}

	/**
	 * Reads a result in a single dimension array &lt;Assign | Node&gt;
	 * &lt;Magnitude&gt; &lt;Time&gt;
	 * 
	 * @param idxNode
	 *            index of the node
	 * @param idxMagn
	 *            index of the magnitude
	 * @param idxTime
	 *            time index
	 * @return
	 */
	protected ResultMagn getResult(int idxNode, int idxMagn, int idxTime) {
		return _results[(idxMagn * _nbrRoot + idxNode) * _nbrTime + idxTime];
	}

	/**
	 * Read a result in a single dimension array &lt;Assign | Node&gt;
	 * &lt;Magnitude&gt; &lt;Time&gt;
	 * 
	 * @param indexes
	 *            indexes axes [0 - time, 1 - <Assign | Node>,
	 *            2 - magnitude]
	 */
	@Override
	protected ResultMagn getResult(int[] indexes) {
		// indexes[0] is time, indexes[IDX_SYSTEM] the root and indexes[IDX_MAGNITUDE] the
		// magnitude. The arithmetic matches setResult.
		return _results[(indexes[IDX_MAGNITUDE] * _nbrRoot + indexes[IDX_SYSTEM]) * _nbrTime
			+ indexes[IDX_TIME]];
	}

	/**
	 * Create the array of results calculated according to options
	 */
	protected void createResults() {

		// 1. positionne les calculs durant le prochain calcul
		_cptMagnitudes.clear();
		int idx = 0;
		// CFI is read from the stored PR and UFI results, so both are stored whenever CFI is asked
		// for. Insertion order PR, UFI, CFI lets runCompute fill PR and UFI before CFI for the
		// same root and time.
		if (this._magnitudes.contains(AlbiComputePr.PrMagnitude.PR)//
			|| this._magnitudes.contains(AlbiComputePr.PrMagnitude.CFI))
			_cptMagnitudes.put(AlbiComputePr.PrMagnitude.PR, idx++);
		if (this._magnitudes.contains(AlbiComputePr.PrMagnitude.UFI)//
		|| this._magnitudes.contains(AlbiComputePr.PrMagnitude.CFI))
			_cptMagnitudes.put(AlbiComputePr.PrMagnitude.UFI, idx++);
		if (this._magnitudes.contains(AlbiComputePr.PrMagnitude.CFI))
			_cptMagnitudes.put(AlbiComputePr.PrMagnitude.CFI, idx++);
		
		
		// 2. Détermine les dimensions
		_nbrRoot = this._roots.size();
		_nbrMagn = _cptMagnitudes.size();
		_nbrTime = this._times.size();
		
		// 3. Création des résultats
		_resultMask = 0;
		// If there are no roots or no times, the array is empty and nothing is computed.
		_results = new ResultMagn[_nbrTime * _nbrRoot * _nbrMagn];
		// In Monte Carlo mode every cell must be a ResultMagnTrie, because updateTrieResults casts
		// each one.
		if (_tries > 0) { // Calculs en valeurs moyennes
			int quantiles = getComputeQuantiles();
			for (int i = _results.length - 1; i >= 0; i--) {
				_results[i] = new ResultMagnTrie(quantiles);
			}
		} else {
			for (int i = _results.length - 1; i >= 0; i--) {
				_results[i] = new ResultMagn();
			}
		}
	}

	//////////////////////////// Calculs /////////////////////////////// 

	
	/**
	 * Calculate a value according to its magnitude
	 * 
	 * @param root
	 *            The top node of the BDD to calculate
	 * @param magnitude
	 *            The type of calculation to perform
	 * @return
	 */
	protected double computeValue(Node root, AlbiComputePr.PrMagnitude magnitude) {

		switch (magnitude) {
			case PR:
				return _bdd.computePr(root);
			case UFI:
				if (getBooleanProperty(PROP_UFI_DISCONT_TP, true))
					return computeUFI(_bdd, root, _store);
				return _bdd.computeUFI(root);
			case CFI:
				// This overload recomputes PR and UFI through the BDD instead of reading stored
				// results.
				double pr = computeValue(root, AlbiComputePr.PrMagnitude.PR);
				double ufi = computeValue(root, AlbiComputePr.PrMagnitude.UFI);
				// A PR of 1 makes the divisor 0, giving infinity or NaN. Example: pr 0.2 and ufi
				// 0.04 give 0.05.
				return ufi / (1 - pr);
		}
		return Double.NaN;
	}

	/**
	 * computes the UFI magnitude taking into account the requested failures (in
	 * the store of the actual values)
	 * 
	 * @param bdd
	 *            calculation engin for BDD
	 * @param root
	 *            Item node in the BDD
	 * @param store
	 *            Data
	 * @return
	 */
	public double computeUFI(AlbiBDD bdd, AlbiNode root, Store store) {
		
		boolean without = getBooleanProperty(PROP_UFI_WITHOUT, false);
		return computeUFI(bdd, root, store, without);
	}
	
	
	/**
	 * Calculates the UFI magnitude taking into account the requested failures (in
	 * the store of the actual values)
	 * 
	 * @param bdd
	 *            calculation engin for BDD
	 * @param root
	 *            Item node in the BDD
	 * @param store
	 *            Data
	 * @return
	 */
	public static double computeUFI(AlbiBDD bdd, AlbiNode root, Store store, boolean without) {
		
		double currentTime = store.getExpressionMissionTime().getValue();
		Set<Double> specificTimes = store.getUnreliableTimes(root, without, currentTime);
		
		// if the time tested in the specific times, the UFI is calculated as a speed
		if (specificTimes.contains(currentTime)) {
			// The step back is a single ulp. At 1000.0 it is about 1.14e-13, so a jump of 0.01 in
			// Pr gives roughly 8.8e10.
			double previousTime = Math.nextAfter(currentTime, currentTime - 1.0);
			
			// compute with current time
			double currentPr = bdd.computePr(root);

			// compute with previous time
			store.setTime(previousTime);
			double previousPr = bdd.computePr(root);
			// Puts the mission time back so that later calculations at this time see currentTime.
			store.setTime(currentTime); // reset current time

			// A smooth change over one ulp stays small, so only a jump in Pr pushes the quotient
			// above 1. Otherwise the BDD UFI is returned.
			double result = (currentPr - previousPr) / (currentTime - previousTime);

			// Keep the value corresponding to a speed when it exceeds 1,
			// otherwise, return the calculated UFI
			if (result > 1.0)
				return result;
		}
		
		return bdd.computeUFI(root);
	}

	/**
	 * Calculate a value based on its magnitude and positions of the result array
	 * 
	 * @param root
	 *            The top node of the BDD to calculate
	 * @param magnitude
	 *            The type of calculation to perform
	 * @param idxRoot
	 *            index of the root node
	 * @param idxTime
	 *            time index
	 */
	protected double computeValue(Node root, AlbiComputePr.PrMagnitude magnitude, int idxRoot, int idxTime) {

		switch (magnitude) {
			case PR:
				return _bdd.computePr(root);
			case UFI:
				if (getBooleanProperty(PROP_UFI_DISCONT_TP, true))
					return computeUFI(_bdd, root, _store);
				return _bdd.computeUFI(root);
			case CFI:
				// Reads PR and UFI already stored for this root and time. This relies on the PR,
				// UFI, CFI order set in createResults; a missing key would unbox null and throw.
				double pr = getResult(idxRoot, _cptMagnitudes.get(PrMagnitude.PR), idxTime)._value;
				double ufi = getResult(idxRoot, _cptMagnitudes.get(PrMagnitude.UFI), idxTime)._value;
				return ufi / (1 - pr);
		}
		return Double.NaN;
	}

	/**
	 * Run a bdd calculation based on the parameters
	 */
	protected void runCompute() {
		
		int idxTime = 0;

		// Details of the discontinuation times
		if (getBooleanProperty(PROP_UFI_DISCONT_TP, true)) {
			boolean without = getBooleanProperty(PROP_UFI_WITHOUT, false);
			for (Node root : this._roots) {
				// The returned set is not used here; the call is made for every root with the last
				// time, before prepareCompute.
				_store.getUnreliableTimes(root, without, this._times.last());
			}
		}

		// The store is prepared with all times before stepping through them.
		_store.prepareCompute(this._times);
		try {
			// the calculations are done over time
			for (double time : this._times) {
				_store.setTime(time);

				// for each node
				int idxRoot = 0;
				for (Node root : this._roots) {

					// for each magnitude
					for (Map.Entry<AlbiComputePr.PrMagnitude, Integer> magnitude : _cptMagnitudes.entrySet()) {

						// calculates and stores result
						double result = computeValue(root, //
							magnitude.getKey(), idxRoot, idxTime);
						setResult(idxRoot, magnitude.getValue(), idxTime, result);
					}
					idxRoot++;
				}
				idxTime++;
			} // end time

		} finally {
			// Runs even when a calculation throws, so the prepared time data is always released.
			_store.prepareCompute(new TreeSet<Double>()); // free resources
		}
	}

	/**
	 * Running an Pr / UFI / CFI calculation based on the parameters
	 * @throws IOException 
	 */
	public boolean run() throws IOException {
		
		// verify the parameters
		if (!verify() && getErrorHandler().withError())
			return false;

		// add singular times
		if (_addSingularPoints)
			validateTimes(_times, _times.first(), _times.last());

		// prepare the calculation
		createResults();
		// The BDD engine sees this computation's properties only while the run lasts.
		_bdd.defineProperties(this);
		
		if (_tries > 0) {// for Monte Carlo

			// Each draw writes over the single-draw values in _results. They must be displayed and
			// added to the trie statistics before restoreTrie and the next draw.
			for (int i = 0; i < _tries; i++) {
				prepareTrie(_random);
				runCompute();
				displayTrie(i + 1, null);
				updateTrieResults(i + 1);
				restoreTrie();
			}
		} else
			runCompute();

		_bdd.defineProperties(null);
		
		return true;
	}

	///////////////////////////////// Result processing /////////////////////////////
	
	
	/**
	 * Iterator on the magnitudes to calculate
	 *
	 */
	protected class ForeachMagnitude implements ComputeResult.Foreachable {

		/**
		 * Array of magnitudes to calculate
		 */
		AlbiComputePr.PrMagnitude[] _amagns;
		
		
		/**
		 * Array of positions of magnitudes to calculate
		 */
		int[] _aimagns;
		
		/**
		 * Current index of iteration
		 */
		int _cursor;

		ForeachMagnitude() {

			// Iterates only the requested magnitudes, in request order, each mapped to its storage
			// slot. PR and UFI stored only for CFI are not shown. createResults must have run
			// first.
			_amagns = new AlbiComputePr.PrMagnitude[_magnitudes.size()];
			_aimagns = new int[_magnitudes.size()];
			int idx = 0;
			for (PrMagnitude magnitude : _magnitudes) {
				_amagns[idx] = magnitude;
				_aimagns[idx] = _cptMagnitudes.get(magnitude);
				idx++;
			}
		}

		public String getKey() {
			return "Magnitude";
		}

		public Object getParamAt(int idx) {
			return _amagns[idx];
		}

		public int size() {
			return _amagns.length;
		}

		public void first(int[] indexes) {
			_cursor = 0;
			indexes[IDX_MAGNITUDE] = _aimagns[_cursor];
		}

		public void next(int[] indexes) {
			_cursor++;
			if (_cursor < _aimagns.length)
				indexes[IDX_MAGNITUDE] = _aimagns[_cursor];
			else
				indexes[IDX_MAGNITUDE] = -1;
		}
	};

	@Override
	protected ComputeResult.Foreachable createForeachable(String key) {
		
		if(key.equals("Magnitude"))
			return new ForeachMagnitude();
		return super.createForeachable(key);
	}

	@Override
	protected ArrayList<String> verifyOrders(List<String> orders) {
		
		// Each axis may appear at most once. A duplicate or an unknown name returns null, and
		// missing axes are appended in System, Magnitude, Time order. For example ["Time"] becomes
		// ["Time", "System", "Magnitude"].
		ArrayList<String> worders = null;
		boolean fTime = false;
		boolean fMagn = false;
		boolean fSyst = false;
		for (String order : orders) {
			if (order.equals("System")) {
				if(fSyst)
					return null;
				fSyst = true;
			}
			else if (order.equals("Magnitude")) {
				if(fMagn)
					return null;
				fMagn = true;
			}
			else if (order.equals("Time")) {
				if(fTime)
					return null;
				fTime = true;
			}
			else
				return null;
		}
		
		worders = new ArrayList<String>(orders);
		if (!fSyst)
			worders.add("System");
		if (!fMagn)
			worders.add("Magnitude");
		if (!fTime)
			worders.add("Time");
		return worders;
	}

	@Override
	protected ArrayList<String> defineOrders() {

		ArrayList<String> worders = new ArrayList<String>();
		worders.add("System");
		worders.add("Magnitude");
		worders.add("Time");
		return worders;
	}
};
