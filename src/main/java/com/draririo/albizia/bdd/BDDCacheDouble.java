/*
 * Direct-mapped cache from a BDD node handle to a double, used through the lookupDouble and
 * insertDouble entry points. Each key hashes to one slot, a later insert overwrites it, and a
 * negative key marks an empty slot. The table grows toward a maximum as it fills, rehashing the
 * entries it keeps. The int and ITE entry points always miss and store nothing.
 */
package com.draririo.albizia.bdd;

import java.util.Arrays;

public class BDDCacheDouble extends BDDCacheOperationAbstract {

	int[] _bddA;

	double[] _output;

	int _size;

	int _maxSize;

	int _nbrData;

	float _ratioGrow;

	protected static final String	PROPERTY_PATH	= BDDCacheDouble.class.getName();

	public BDDCacheDouble() {

		// Sizes come from system properties named after this class with .Size and .MaxSize
		// suffixes, defaulting to 1023 and 32747.
		this(
				Integer.getInteger(
						BDDCacheDouble.PROPERTY_PATH + ".Size", 1023).intValue(),
				Integer.getInteger(
						BDDCacheDouble.PROPERTY_PATH + ".MaxSize", 32747).intValue());
	}

	public BDDCacheDouble(int size, int max) {

		_size = size;
		_bddA = new int[_size];
		_output = new double[_size];
		resetCacheTable();
		setBorneSize(max);
		_ratioGrow = (float) 0.25;
	}

	public int getSize() {

		return _size;
	}

	public int getMaxSize() {

		return _maxSize;
	}

	public void setBorneSize(int max) {

		_maxSize = max;
		if (_size > max) setSize(max);
	}

	public boolean setSize(int size) {

		// The old arrays are held so that, if allocation fails, they are restored and false is
		// returned with the cache unchanged.
		int[] bddA = _bddA;
		double[] output = _output;
		try {
			_bddA = new int[size];
			_output = new double[size];
		}
		catch (OutOfMemoryError mem) {
			_bddA = bddA;
			_output = output;
			return false;
		}

		// Clears the new arrays before _size changes; old entries are then rehashed with the new
		// size, and when two keys land in one slot the later one stays.
		resetCacheTable();

		int oldSize = _size;
		_size = size;

		// Copy the old cache into the new one
		for (int n = 0; n < oldSize; n++) {
			int bdA = bddA[n];

			if (bdA < 0) continue;
			int hash = computeHash(bdA);
			add(hash, bdA, output[n]);
		}
		return true;
	}

	private void resetCacheTable() {

		Arrays.fill(_bddA, -1);
		Arrays.fill(_output, Double.NaN);
		_nbrData = 0;
	}

	private void add(int hash, int bddA, double result) {

		// _nbrData counts occupied slots, so overwriting a used slot leaves it unchanged.
		if (_bddA[hash] < 0) _nbrData++;
		_bddA[hash] = bddA;
		_output[hash] = result;
	}

	private int computeHash(int bddA) {

		// Masking the sign bit keeps the index non-negative after overflow; for example, bddA 5
		// with size 1023 gives slot 35.
		int idx = ((bddA * 7) & 0x7fffffff);
		return idx % _size;
	}

	@Override
	public void clear() {

	}

	@Override
	public boolean lookupITE(int bddA, int bddB, int bddC) {

		return false;
	}

	@Override
	public void insertITE(int bddA, int bddB, int bddC, int bddR) {

	}

	@Override
	public boolean lookup(int op, int bddA, int bddB, int param) {

		return false;
	}

	@Override
	public void insert(int op, int bddA, int bddB, int param, int bddR) {

	}

	@Override
	public boolean lookupDouble(int op, int bddA, int bddB) {

		int hash = computeHash(bddA);
		if (_bddA[hash] == bddA) {
			this.doubleAnswer = _output[hash];
			return true;
		}
		return false;
	}

	@Override
	public void insertDouble(int op, int bddA, int bddB, double result) {

		// Growth is checked only when the count is a multiple of 1000 and the load exceeds
		// _ratioGrow; 1023 slots become 2045, capped at _maxSize.
		if ((_nbrData % 1000) == 0) {
			if ((float) _nbrData / (float) _size > _ratioGrow && _size < _maxSize) {
				int newSize = _size * 2 - 1;
				if (newSize > _maxSize) newSize = _maxSize;
				setSize(newSize);
			}
		}

		int hash = computeHash(bddA);
		add(hash, bddA, result);
	}

	@Override
	public void changeTime() {

		// Nothing to do
	}

	@Override
	protected int timedOpType(char op) {

		// The char code is returned widened to an int.
		return op;
	}
}
