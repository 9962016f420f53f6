/*
 * Stores results of BDD operations in a direct-mapped hash table made of five parallel int arrays,
 * where each key hashes to one slot and a new entry overwrites whatever sat there. Integer results
 * are keyed by operation code, two operands and a parameter. Double results are keyed by the code
 * and the two operands only, and the double's 64 bits are split across the data and output arrays.
 * Inserts count occupied slots and grow the table to about twice its size, rounded to a prime,
 * once that count passes the ratio limit, until the maximum is reached or allocation fails.
 * changeTime advances a stamp that timed operation codes carry in their upper bits.
 */
package com.draririo.albizia.bdd;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Properties;

/**
 * Cache en table de hash pour les opérations sur les diagrammes de décision
 * binaire.
 */
public class BDDCacheOperation extends BDDCacheOperationAbstract implements BDDManager.BDDInitialisable {
	/**
	 * One slot per index across these arrays; a code of 0 marks an empty slot, which add relies on
	 * to count occupied slots.
	 */
	int[] _code;
	int[] _bdd1;
	int[] _bdd2;
	int[] _data;
	int[] _output;
	int _size;
	int _maxSize;
	/**
	 * Occupied slots, recounted from zero on every resize and clear.
	 */
	int _nbrData;
	double _enlargeRatio;
	int _enlargeLimit;
	/**
	 * Set once the table has reached _maxSize or an allocation failed, so inserts stop trying to
	 * grow it.
	 */
	boolean _enlargeStop;
	/**
	 * When false, resize starts from an empty table instead of rehashing the old entries.
	 */
	boolean _collectResize;

	int _chgTime;

	protected static final String PROPERTY_PATH = BDDCacheOperation.class.getName();
	/**
	 * Defaults are read from system properties at class load; initialise(Properties) can override
	 * them.
	 */
	protected static int PROPERTY_SIZE_CURRENT = Integer.getInteger(PROPERTY_PATH + ".Size", 16381);
	protected static int PROPERTY_SIZE_MAX = Integer.getInteger(PROPERTY_PATH + ".MaxSize", 131071);

	BDDCacheOperation() {
		this(false);
	}

	/**
	 * With init false, as the no-argument constructor passes, the arrays stay null until
	 * initialise(Properties) runs.
	 */
	BDDCacheOperation(boolean init) {
		_size = PROPERTY_SIZE_CURRENT;
		_maxSize = PROPERTY_SIZE_MAX;
		_enlargeRatio = 0.5;
		_collectResize = true;
		if (init)
			initialise();
	}

	public void initialise(Properties properties) {
		String startName = BDDCacheOperation.class.getName();
		// The prefix test also accepts keys of classes whose names begin with this one's, such as
		// BDDCacheOperationStat, and only the text from the last dot on decides which setting
		// applies.
		for (String key : properties.stringPropertyNames()) {
			if (!key.startsWith(startName))
				continue;
			String prop = properties.getProperty(key);
			int pos = key.lastIndexOf('.');
			if (pos != -1)
				key = key.substring(pos);
			// Size values become the first probable prime strictly above the given number, which
			// spreads the modulo in computeHash; a non-numeric value throws NumberFormatException
			// from the parse.
			if (key.equalsIgnoreCase(".Size"))
				_size = BigInteger.valueOf(Integer.parseInt(prop)).nextProbablePrime().intValue();
			else if (key.equalsIgnoreCase(".Max"))
				_maxSize = BigInteger.valueOf(Integer.parseInt(prop)).nextProbablePrime().intValue();
			else if (key.equalsIgnoreCase(".Ratio"))
				_enlargeRatio = Double.parseDouble(prop);
		}
		// A start size above the maximum is cut down to it, and with _size equal to _maxSize
		// growth is disabled from the start.
		if (_size > _maxSize)
			_size = _maxSize;
		initialise();
	}

	private void initialise() {
		setBorneSize(_maxSize);
		_code = new int[_size];
		_bdd1 = new int[_size];
		_bdd2 = new int[_size];
		_data = new int[_size];
		_output = new int[_size];
		_chgTime = 1;
		// With the default 16381 slots and ratio 0.5 the limit is 8190, so the 8191st occupied
		// slot triggers enlarge.
		_enlargeLimit = (int) (_enlargeRatio * _size);
		_enlargeStop = (_size >= _maxSize);
	}

	public int getSize() {
		return _size;
	}

	public int getMaxSize() {
		return _maxSize;
	}

	public void setBorneSize(int max) {
		_maxSize = max;
		if (_size > max)
			_size = max;
	}

	public boolean resize(int size) {
		int[] code = _code;
		int[] bdd1 = _bdd1;
		int[] bdd2 = _bdd2;
		int[] data = _data;
		int[] output = _output;
		// All five arrays are allocated before anything is rehashed, so an OutOfMemoryError
		// restores the old arrays untouched and the cache keeps working at its old size.
		try {
			_code = new int[size];
			_bdd1 = new int[size];
			_bdd2 = new int[size];
			_data = new int[size];
			_output = new int[size];
		} catch (OutOfMemoryError mem) {
			_code = code;
			_bdd1 = bdd1;
			_bdd2 = bdd2;
			_data = data;
			_output = output;
			return false;
		}
		int oldSize = _size;
		_size = size;
		_nbrData = 0;
		// Réinsertion des entrées existantes dans la nouvelle table
		if (_collectResize) {
			for (int i = 0; i < oldSize; i++) {
				int opT = code[i];
				if (opT == 0)
					continue;
				// Codes above LIMIT_CACHE carry a time stamp from timedOpType in bits 8 and up;
				// the mask clears the low operation byte.
				if (opT > LIMIT_CACHE)
					opT &= 0xffffff00;
				// Each entry is rehashed with the hash form its lookup uses: four keys for ITE and
				// for codes below LIMIT_CACHE_LONG, three keys for double-valued codes.
				if (opT == CACHE_ITE) {
					int hash = computeHash(opT, bdd1[i], bdd2[i], data[i]);
					add(hash, opT, bdd1[i], bdd2[i], data[i], output[i]);
				} else if (opT < LIMIT_CACHE_LONG) {
					int hash = computeHash(opT, bdd1[i], bdd2[i], data[i]);
					add(hash, opT, bdd1[i], bdd2[i], data[i], output[i]);
				} else {
					int hash = computeHash(opT, bdd1[i], bdd2[i]);
					add(hash, opT, bdd1[i], bdd2[i], data[i], output[i]);
				}
			}
		}
		_enlargeLimit = (int) (_enlargeRatio * _size);
		_enlargeStop = (_size >= _maxSize);
		return true;
	}

	int _enlargeCount = 0;
	long _enlargeTime = 0;

	static final int DD_P1 = 12582917;
	static final int DD_P2 = 4256249;
	static final int DD_P3 = 741457;

	static final int DD_P4 = 1618033999;

	private static final int MAX_CHANGE_TIME = 0x007fffff;

	void enlarge() {
		long time = System.currentTimeMillis();
		// From 16381 slots the candidate is 32761, and the new size is the next probable prime
		// above it, capped at _maxSize.
		int newSize = BigInteger.valueOf(_size * 2 - 1).nextProbablePrime().intValue();
		if (newSize > _maxSize)
			newSize = _maxSize;
		// A failed resize leaves the table as it was and blocks any later growth attempt.
		if (!resize(newSize))
			_enlargeStop = true;
		_enlargeTime += System.currentTimeMillis() - time;
		_enlargeCount++;
	}

	@Override
	public void clear() {
		resetCacheTable();
	}

	private void resetCacheTable() {
		Arrays.fill(_code, 0);
		Arrays.fill(_bdd1, -1);
		Arrays.fill(_bdd2, -1);
		Arrays.fill(_data, -1);
		Arrays.fill(_output, 0);
		_nbrData = 0;
	}

	/**
	 * The slot is overwritten even when it holds another key, so colliding results simply replace
	 * each other; lookups compare the stored key fields before using a slot.
	 */
	void add(int hash, int code, int bddA, int bddB, int data, int result) {
		if (_code[hash] == 0)
			_nbrData++;
		_code[hash] = code;
		_bdd1[hash] = bddA;
		_bdd2[hash] = bddB;
		_data[hash] = data;
		_output[hash] = result;
	}

	private final int computeHash(int opCode, int bddA, int bddB) {
		// Masking with 0x7fffffff clears the sign bit after the products overflow, so the modulo
		// yields an index from 0 to _size - 1.
		return (((opCode * DD_P1) + (bddA * DD_P2) + (bddB * DD_P3)) & 0x7fffffff) % _size;
	}

	private final int computeHash(int opCode, int bddA, int bddB, int param) {
		return ((opCode * DD_P1) + (bddA * DD_P2) + (bddB * DD_P3) + (param * DD_P4) & 0x7fffffff) % _size;
	}

	@Override
	public boolean lookupITE(int bddA, int bddB, int bddC) {
		int hash = computeHash(CACHE_ITE, bddA, bddB, bddC);
		if ((_code[hash] == CACHE_ITE) && (_bdd1[hash] == bddA) && (_bdd2[hash] == bddB) && (_data[hash] == bddC)) {
			answer = _output[hash];
			return true;
		}
		return false;
	}

	@Override
	public void insertITE(int bddA, int bddB, int bddC, int bddR) {
		int hash = computeHash(CACHE_ITE, bddA, bddB, bddC);
		add(hash, CACHE_ITE, bddA, bddB, bddC, bddR);
		if (!_enlargeStop && _nbrData > _enlargeLimit)
			enlarge();
	}

	@Override
	public boolean lookup(int op, int bddA, int bddB, int param) {
		int hash = computeHash(op, bddA, bddB, param);
		if ((_code[hash] == op) && (_bdd1[hash] == bddA) && (_bdd2[hash] == bddB) && (_data[hash] == param)) {
			answer = _output[hash];
			return true;
		}
		return false;
	}

	@Override
	public void insert(int op, int bddA, int bddB, int param, int bddR) {
		int hash = computeHash(op, bddA, bddB, param);
		add(hash, op, bddA, bddB, param, bddR);
		if (!_enlargeStop && _nbrData > _enlargeLimit)
			enlarge();
	}

	@Override
	public boolean lookupDouble(int op, int bddA, int bddB) {
		int hash = computeHash(op, bddA, bddB);
		if ((_code[hash] == op) && (_bdd1[hash] == bddA) && (_bdd2[hash] == bddB)) {
			// The high word sits in _data and the low word in _output; shifting the low word left
			// then unsigned-right by 32 drops its sign extension, so 0x80000000 becomes
			// 0x0000000080000000 instead of 0xFFFFFFFF80000000.
			long result = ((long)_data[hash]) << 32;
			result |= (((long)_output[hash]) << 32) >>> 32;
			doubleAnswer = Double.longBitsToDouble(result);
			return true;
		}
		return false;
	}

	@Override
	public void insertDouble(int op, int bddA, int bddB, double result) {
		int hash = computeHash(op, bddA, bddB);
		// Raw bits keep NaN payloads as they are, so lookupDouble rebuilds the exact stored bit
		// pattern.
		long bits = Double.doubleToRawLongBits(result);
		int high = (int)(bits >> 32);
		int low = (int) bits;
		add(hash, op, bddA, bddB, high, low);
		if (!_enlargeStop && _nbrData > _enlargeLimit)
			enlarge();
	}

	@Override
	public void changeTime() {
		// The limit 0x007fffff shifted by CACHE_SHIFT_BITS gives 0x7fffff00, so timed codes stay
		// positive; on reaching it the table is wiped so no entry from an earlier cycle can match
		// a reused stamp, and the count restarts at 1.
		if (_chgTime >= MAX_CHANGE_TIME) {
			resetCacheTable();
			_chgTime = 0;
		}
		_chgTime++;
	}

	@Override
	protected int timedOpType(char opType) {
		// With _chgTime 3 and CACHE_AND (3) this gives 3 * 256 + 3 = 771; advancing the time
		// changes the code, so timed entries stored earlier no longer match.
		return (_chgTime << CACHE_SHIFT_BITS) + opType;
	}

	@Override
	public void showStats() {
		System.out.println("HC size/data/limit/#enlarge/enlarge-time: " + _size + "/" + _nbrData + "/" + _enlargeLimit + "/" + _enlargeCount + "/" + _enlargeTime );
	}
	
	/**
	 * Splits 0.0001 into high and low 32-bit words the way insertDouble does, rebuilds them the
	 * way lookupDouble does, and prints each step of the round trip.
	 */
	public static void main(String[] args) {
		double result = 0.0001;
		long bits = Double.doubleToRawLongBits(result);
		int high = (int)(bits >> 32);
		int low = (int) bits;
		System.out.printf("%x => (%x, %x)\n", bits, high, low);
		long l = low;
		long h = ((long)high) << 32;
		System.out.printf("%x\n", h);
		System.out.printf("%x\n", h & 0x000000000ffffffff);
		System.out.printf("%x\n", l);
		System.out.printf("%x\n", (l << 32) >>> 32);
		long construct = (((long)high) << 32) | (((long)low << 32) >>> 32);
		System.out.printf("(%x, %x) => %x\n", high, low, construct);
		double doubleAnswer = Double.longBitsToDouble(construct);
		System.out.println("" + result + " => " + doubleAnswer);
		System.out.printf("%x => %x\n", bits, construct);
	}
}
