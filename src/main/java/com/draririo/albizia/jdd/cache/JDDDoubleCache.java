/*
 * Adapts a jdd.bdd.DoubleCache to PrCacheAbstract for the CACHE_PR operation only, keying entries
 * on bddA alone so bddB never affects a hit. lookup copies the delegate's outcome into the local
 * hit and miss counts, answer and hash_value. changeTime swaps in an empty delegate of the same
 * name and size, dropping every stored entry.
 */
package com.draririo.albizia.jdd.cache;

import com.draririo.albizia.jdd.PrCacheAbstract;

public class JDDDoubleCache extends PrCacheAbstract {
	jdd.bdd.DoubleCache _delegate;

	public JDDDoubleCache(String name, int size) {
		_delegate = new jdd.bdd.DoubleCache( name, size );
	}
	
	@Override
	public void insert(int hash, char opType, int bddA, int bddB, double result) {
		assert opType == CACHE_PR;
		_delegate.insert( hash, bddA, result );
	}

	@Override
	public boolean lookup(char opType, int bddA, int bddB) {
		assert opType == CACHE_PR;
		boolean result = _delegate.lookup( bddA );
		if (result) {
			_hits++;
			answer = _delegate.answer;
		} else {
			_miss++;
			hash_value = _delegate.hash_value;
		}
		return result;
	}

	@Override
	public void changeTime() {
		String name = _delegate.getName();
		int size = _delegate.getSize();
		_delegate = new jdd.bdd.DoubleCache( name, size );
	}}
