/*
 * Direct-mapped cache from a BDD node handle to a long, with hit and miss counters. Callers call
 * lookup first: on a hit the value is in answer, and on a miss the computed slot is left in
 * hash_value. insert then stores the result, overwriting that slot. A negative key marks an empty
 * slot, and the arrays double toward _maxSize as they fill, rehashing the entries kept.
 */
package com.draririo.albizia.bdd;

import java.util.Arrays;

/**
 * Hash cache associating a long value to a BDD node
 */
public class BDDCacheLong {

	/**
	 * Holds the cached value only after lookup has returned true.
	 */
	public long answer;

	/**
	 * Slot computed by the last missed lookup; insert recomputes the slot instead of reading it.
	 */
	public int hash_value;

	public long _miss;

	public long _hits;

	int[] _bddA;

	long[] _output;

	int _size;

	int _maxSize;

	int _minSize;

	int _nbrData;

	float _ratioGrow;

	float _ratioReduce;

	protected static final String	PROPERTY_PATH	= BDDCacheLong.class.getName();

	protected static int			PROPERTY_SIZE_CURRENT;
	protected static int			PROPERTY_SIZE_MIN;
	protected static int			PROPERTY_SIZE_MAX;

	static {
		// Read once at class load from system properties with .Size, .MinSize and .MaxSize
		// suffixes, so later property changes do not affect new caches.
		BDDCacheLong.PROPERTY_SIZE_CURRENT = Integer.getInteger(
				BDDCacheLong.PROPERTY_PATH + ".Size", 1023).intValue();
		BDDCacheLong.PROPERTY_SIZE_MIN = Integer.getInteger(
				BDDCacheLong.PROPERTY_PATH + ".MinSize", 1023).intValue();
		BDDCacheLong.PROPERTY_SIZE_MAX = Integer.getInteger(
				BDDCacheLong.PROPERTY_PATH + ".MaxSize", 32747).intValue();
	}

	public BDDCacheLong() {

		// minsize, size, maxsize
		this(
				BDDCacheLong.PROPERTY_SIZE_MIN, // minsize
				BDDCacheLong.PROPERTY_SIZE_CURRENT, // size
				BDDCacheLong.PROPERTY_SIZE_MAX); // maxsize
	}

	public BDDCacheLong(int min, int size, int max) {

		_size = size;
		_bddA = new int[_size];
		_output = new long[_size];
		resetCacheTable();
		// Applied after the arrays exist, so a start size outside min..max is resized at once.
		setBorneSize(min, max);
		_ratioGrow = (float) 0.25;
		_ratioReduce = (float) 0.01;
		_hits = 0;
		_miss = 0;
	}

	/**
	 * @return the size of the cache
	 */
	public int getSize() {

		return _size;
	}

	public int getMinSize() {

		return _minSize;
	}

	public int getMaxSize() {

		return _maxSize;
	}

	public void setBorneSize(int min, int max) {

		_minSize = min;
		_maxSize = max;

		// Raises the size to min first, then lowers it to max, so when min exceeds max, max wins.
		if (_size < min) setSize(min);
		if (_size > max) setSize(max);
	}

	public boolean setSize(int size) {

		// The old arrays are held so that, if allocation fails, they are restored and false is
		// returned with the cache unchanged.
		int[] bddA = _bddA;
		long[] output = _output;
		try {
			_bddA = new int[size];
			_output = new long[size];
		}
		catch (OutOfMemoryError mem) {
			_bddA = bddA;
			_output = output;
			return false;
		}

		// Clears the new arrays before _size changes; old entries are then rehashed against the
		// new size, and the later key wins any collision.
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

	public void resetCacheTable() {

		Arrays.fill(_bddA, -1);
		Arrays.fill(_output, -1);
		_nbrData = 0;
	}

	private void add(int hash, int bddA, long result) {

		// _nbrData counts occupied slots, so overwriting a used slot leaves it unchanged.
		if (_bddA[hash] < 0) _nbrData++;
		_bddA[hash] = bddA;
		_output[hash] = result;
	}

	private int computeHash(int bddA) {

		// Multiplies by 7 and takes the remainder by the size; for example, bddA 5 with size 1023
		// gives slot 35.
		int idx = (bddA * 7);
		return idx % _size;
	}

	public boolean lookup(int bddA) {

		// Only the key is compared: a hit counts in _hits and copies the value, and a miss counts
		// in _miss and records the slot.
		int hash = computeHash(bddA);
		if (_bddA[hash] == bddA) {
			_hits++;
			answer = _output[hash];
			return true;
		}
		_miss++;
		hash_value = hash;
		return false;
	}

	@SuppressWarnings("unused")
	public void insert(int oldHash, int bddA, long result) {

		// Growth is checked only when the count is a multiple of 1000 and the load exceeds
		// _ratioGrow; the new size is 2 × size − 1, capped at _maxSize.
		if ((_nbrData % 1000) == 0) {
			if ((float) _nbrData / (float) _size > _ratioGrow && _size < _maxSize) {
				int newSize = _size * 2 - 1;
				if (newSize > _maxSize) newSize = _maxSize;
				setSize(newSize);
			}
		}

		// oldHash is not read; the slot is recomputed from bddA, possibly against a size that just
		// changed.
		int hash = computeHash(bddA);
		add(hash, bddA, result);
	}
}
