package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDDManager;

/**
 * Cache operation overriding the standard BDD cache operation and dereferencing the cached result in the BDD table each time an
 * entry is overwritten or cleared.
 * 
 */
public class BDDCacheOperationDeref extends BDDCacheOperation {

	/**
	 * The table whose reference counts are decremented when cached results leave the cache.
	 */
	BDDTable _table;
	public BDDCacheOperationDeref(AlbiBDDManager bddMng) {
		this(bddMng, false);
	}
	
	public BDDCacheOperationDeref(AlbiBDDManager bddMng, boolean init) {
		super(init);
		// Only a BDDManager supplies a table; any other manager is rejected.
		if (bddMng instanceof BDDManager) {
			_table = ((BDDManager) bddMng).getBDDTable();
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public void clear() {
		// deref all the entries in the cache table
		for (int i = _code.length - 1; i >= 0; i--) {
			// Empty slots hold no result, so they are skipped.
			if (_code[i] != 0)			
				_table.deref(_output[i]);
		}
		super.clear();
	}

	@Override
	void add(int hash, int code, int bddA, int bddB, int data, int result) {
		// The result already in an occupied slot is released exactly once, just before the slot is
		// overwritten.
		if (_code[hash] != 0) {
			_table.deref(_output[hash]);
		}
		super.add(hash, code, bddA, bddB, data, result);
	}
	
	/**
	 * Doubles are not supported: their bits are kept in the data and output slots,
	 * and the output slot would then be dereferenced as a BDD.
	 */
	@Override
	public double getCacheDouble() {
		throw new IllegalAccessError();
	}

	@Override
	public boolean lookupDouble(int op, int bddA, int bddB) {
		throw new IllegalAccessError();
	}

	@Override
	public boolean lookupDoubleTimed(char op, int bddA, int bddB) {
		throw new IllegalAccessError();
	}

	@Override
	public void insertDouble(int op, int bddA, int bddB, double result) {
		throw new IllegalAccessError();
	}

	@Override
	public void insertDoubleTimed(char op, int bddA, int bddB, double result) {
		throw new IllegalAccessError();
	}
	
	
}
