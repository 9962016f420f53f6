package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class de calculs de Q
 *
 */
public abstract class ComputeQResult extends ComputeQ {


	public ComputeQResult(AlbiStore store) {
		super(store);
	}
	
	//////////////////////////// Monte Carlo ////////////////////////////
	
	
	/**
	 * Update the result to scrap the number of specified draws
	 * 
	 * @param size
	 *            scrap desired number of draw
	 */
	protected void updateTrieResults(long size) {
		// The assert only runs with assertions enabled. Without them, a cell that is not a
		// ResultMagnTrie fails with ClassCastException.
		assert this._tries > 0;

		// Adds result to result monte carlo
		for (int i = 0; i < this._results.length; i++) {
			ResultMagnTrie result = (ResultMagnTrie) this._results[i];
			result.updateTrie(size);
		}
	}
	
	////////////////////////// Iterator ////////////////////////////

	/** Position index */
	protected static final int IDX_SYSTEM = 1;
	
	/**
	 * Item Iterator
	 *
	 */
	protected class ForeachSystem implements ComputeResult.Foreachable {

		ArrayList<String> _lsystems;
		ForeachSystem() {
			// Copies _systems in insertion order, so position i names the root stored at index i.
			_lsystems = new ArrayList<String>(_systems);
		}

		public String getKey() {
			return "System";
		}

		public Object getParamAt(int idx) {
			return _lsystems.get(idx);
		}

		public int size() {
			return _lsystems.size();
		}

		public void first(int[] indexes) {
			// next increments without a bound; callers stop using size().
			indexes[IDX_SYSTEM] =  0;
		}

		public void next(int[] indexes) {
			indexes[IDX_SYSTEM]++;
		}
	};

	/**
	 * Create the Result Enumeration
	 */
	@Override
	protected ComputeResult.Foreachable createForeachable(String key) {

		if (key.equals("System"))
			return new ForeachSystem();
		return super.createForeachable(key);
	}
	
	/**
	 * Return the number of ranks of calculations
	 */
	@Override
	protected int getQuantiles() {
		
		// Returns the same value as getComputeQuantiles.
		return this._quantiles;
	}

	/**
	 * Show the results in the given order
	 * 
	 * @param resultHandler
	 *            Receiver data
	 * @param orders
	 *            Order of the result axes
	 * @param forOneTrie
	 *            whether the results are those of a single draw
	 */
	@Override
	protected boolean displayResult(AlbiResultHandler resultHandler, List<String> orders,
		boolean forOneTrie) throws IOException {

		return super.doDisplayResult(resultHandler, orders, forOneTrie);
		
	}
}
