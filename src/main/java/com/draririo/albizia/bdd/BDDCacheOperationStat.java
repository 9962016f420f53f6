/*
 * Wraps another operation cache, forwarding every call and counting lookups, hits and misses for
 * showStats. A hit copies the delegate's answer or doubleAnswer into this object's own fields,
 * because callers read those fields from the wrapper. Inserts, clearing and time changes pass
 * straight through, and timedOpType asks the delegate so timed codes match what the delegate
 * stores.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.bdd.BDDManager.BDDInitialisable;

import java.util.Properties;

/**
 * Cache des opérations déléguant à un autre cache et comptant les
 * recherches, les succès et les échecs.
 */
public class BDDCacheOperationStat extends BDDCacheOperationAbstract implements BDDManager.BDDInitialisable {
	/**
	 * _lookup always equals _hits plus _miss; inserts are not counted.
	 */
	public long _lookup;
	public long _miss;
	public long _hits;
	/**
	 * Counts changeTime calls made through this wrapper.
	 */
	public long _chgTime;
	
	BDDCacheOperationAbstract _delegate;

	public BDDCacheOperationStat() {
		// The wrapped cache is built without arrays, so initialise(Properties) must run before any
		// lookup or insert.
		this(new BDDCacheOperation());
	}

	public BDDCacheOperationStat(BDDCacheOperationAbstract delegate) {
		_delegate = delegate;
		_chgTime = 0;
		_hits = 0;
		_miss = 0;
	}

	public void initialise(Properties properties) {
		if (_delegate instanceof BDDInitialisable)
			((BDDInitialisable) _delegate).initialise(properties);
	}

	@Override
	public boolean lookupITE(int bddA, int bddB, int bddC) {
		boolean result = _delegate.lookupITE(bddA, bddB, bddC);
		if (result) {
			answer = _delegate.answer;
			_hits++;
		} else
			_miss++;
		_lookup++;
		return result;
	}

	@Override
	public void insertITE(int bddA, int bddB, int bddC, int bddR) {
		_delegate.insertITE(bddA, bddB, bddC, bddR);
	}

	@Override
	public boolean lookup(int op, int bddA, int bddB, int param) {
		boolean result = _delegate.lookup(op, bddA, bddB, param);
		if (result) {
			answer = _delegate.answer;
			_hits++;
		} else
			_miss++;
		_lookup++;
		return result;
	}

	@Override
	public void insert(int op, int bddA, int bddB, int param, int bddR) {
		_delegate.insert(op, bddA, bddB, param, bddR);
	}

	@Override
	public boolean lookupDouble(int op, int bddA, int bddB) {
		boolean result = _delegate.lookupDouble(op, bddA, bddB);
		if (result) {
			doubleAnswer = _delegate.doubleAnswer;
			_hits++;
		} else
			_miss++;
		_lookup++;
		return result;
	}

	@Override
	public void insertDouble(int op, int bddA, int bddB, double result) {
		_delegate.insertDouble(op, bddA, bddB, result);
	}

	@Override
	public void changeTime() {
		_chgTime++;
		_delegate.changeTime();
	}

	@Override
	protected int timedOpType(char opType) {
		return _delegate.timedOpType(opType);
	}

	@Override
	public void clear() {
		_delegate.clear();
	}
	
	@Override
	public void showStats() {
		_delegate.showStats();
		System.out.println("HC lookup/miss/hit:" + _lookup + "/" + _miss + "/" + _hits);
	}
}
