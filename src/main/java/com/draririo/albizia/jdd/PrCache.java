package com.draririo.albizia.jdd;

import java.util.Arrays;

/**
 * Probability cache, keyed by operation type and two BDD nodes.
 */
public class PrCache extends PrCacheAbstract {
	

        
    /**
     * Java property path for the cache table
     */
    protected final static String PROPERTY_PATH=PrCache.class.getName();

    /**
     * Overriding the default cache size can be done via the java arguments.
     * If the property path is not defined, the following sizes are used :
     * PROPERTY_SIZE_CURRENT = 1023;
     * PROPERTY_SIZE_MIN     = 1023;
     * PROPERTY_SIZE_MAX     = 32747;
     */
    protected static int PROPERTY_SIZE_CURRENT = Integer.getInteger(PROPERTY_PATH+".Size",   1023).intValue();
    protected static int PROPERTY_SIZE_MIN     = Integer.getInteger(PROPERTY_PATH+".MinSize",1023).intValue();
    protected static int PROPERTY_SIZE_MAX     = Integer.getInteger(PROPERTY_PATH+".MaxSize",32747).intValue();
    
    /**
     * At -1 the test in changeTime always holds, so every call empties the table.
     */
    private static final int MAX_CHANGE_TIME=-1;

    
    /**
     * _opType : the id of the queried operator, combined with the time.
     * _bddA   : the id of the queried left hand-side node.
     * _bddB   : the id of the queried right hand-side node.
     * _output : the cached result.
     */
     int _opType[] = null;
     int _bddA[] = null;
     int _bddB[] = null;
	double _output[] = null; 	//The result

	int _size; 		// Size of the cache tables
	int _maxSize; 	// Max value reached by _size
	int _minSize; 	// Min value reached by _size
	int _chgTime;   // Current time, combined into the operation type
	int _nbrData; 	// Number of data inside the cache 

	float _ratioGrow;	// The ratio of use used before extending the space
						// available inside the maxSize
	float _ratioReduce; // The ratio of use used before shrinking the space
						// available inside the minSize

	/**
     * Just use the Default cache
     */
    public PrCache(){
    	this(PROPERTY_SIZE_MIN, PROPERTY_SIZE_CURRENT, PROPERTY_SIZE_MAX);
    }
   	

    public PrCache(int min, int size, int max) {
    	_size = size;

		_opType = new int[_size];
		_bddA   = new int[_size];
		_bddB   = new int[_size];
		_output = new double[_size];
				
		resetCacheTable();
		
		setBorneSize(min, max);
		
		_chgTime=0;
		
		// By default, grow by .25 (capacity factor), and reduce by 1%
		_ratioGrow = .25f;
		_ratioReduce = .01f;
    }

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
		if(_size<min) setSize(min);
		if( _size>max) setSize(max);
    }

	public boolean setSize(int size) {
		// Recopy the array
		int[] opType = _opType;
		int[] bddA   = _bddA;
		int[] bddB   = _bddB;
		double[] output = _output;
		try {
			_opType = new int   [size];
			_bddA   = new int[size];
			_bddB   = new int[size];
			_output = new double[size];
		} catch(OutOfMemoryError mem) {
			_opType=opType;
			_bddA=bddA;
			_bddB=bddB;
			_output=output;
			return false;
		}
		
		resetCacheTable();

		int oldSize = _size;
		_size = size;
		
		// Default slot is (0, -1, -1, NaN)
		for(int i=0; i<oldSize; i++) {
			int opT = opType[i];
			int bdA = bddA[i];
			int bdB = bddB[i];
			if(opT!=0 || bdA>=0 || bdB>=0) {
				int hash = computeHash(opT, bdA, bdB);
				this.add(hash, opT, bdA, bdB, output[i]);
			}
		}
		return true;
	}

	private void resetCacheTable() {
		Arrays.fill(_opType, 0);
		Arrays.fill(_bddA, -1);	// Empty out the cache
		Arrays.fill(_bddB, -1);	// Empty out the cache
		Arrays.fill(_output, Double.NaN);	// Empty out the cache
        
		_nbrData=0; // No data
	}

	private void add(int hash, int opType, int bddA, int bddB, double result) {
		// A slot counts as occupied if any key field differs from the empty value (0, -1, -1);
		// only filling an empty slot raises _nbrData.
		boolean oldData = (_opType[hash] != 0);
		_opType[hash] = opType;
		oldData |= (_bddA[hash] >= 0);
		_bddA  [hash] = bddA;
		oldData |= (_bddB[hash] >= 0);
		_bddB   [hash] = bddB;
        
		if(!oldData) _nbrData++;
        
		_output[hash] = result;
	}

	private int computeHash(int opType, int bddA, int bddB) {
		// Example: opType 36, bddA 10, bddB 20 in 1023 slots gives 180+70+220 = 470. The sum must
		// stay non-negative, or the index falls outside the table.
		int idx = (opType * 5 + bddA * 7 + bddB * 11);
		return idx % _size;
	}

	private int timedOpType(char opType) {
		// Example: time 2 and CACHE_PR (4) give (2<<4)+4 = 36, so entries stored under other times
		// do not match.
		return (_chgTime << PrCacheAbstract.CACHE_SHIFT_BITS)+opType;
	}

	@Override
	public boolean lookup(char opType, int bddA, int bddB) {
		int opTimed = timedOpType(opType); 
		
		int hash = computeHash(opTimed, bddA, bddB);
		
		// A hit needs all three key fields equal; a different key in the same slot counts as a
		// miss.
		if(_opType[hash]==opTimed && _bddA[hash]==bddA && _bddB[hash]==bddB) {
			// Cache hit
			_hits++;
			answer = _output[hash];

			return true;
		}
		// Cache miss
		_miss++;

		hash_value = hash;
		return false;
	}
    
	@Override
	public void insert(int oldHash, char opType, int bddA, int bddB, double result) {
		// Surely as good chance to grow the Size space
		if(_nbrData%1000==0) {
			// Check to see if the threshold of used space (max capacity) is reached
			if( ((float) _nbrData)/_size > _ratioGrow && _size < _maxSize) {
				
				// Same rule as the check above: 1023 slots grow to 2045, then 4089, and so on,
				// capped at _maxSize.
				int newSize = (_size*2) - 1; // Ensure odd size tables
				if(newSize>_maxSize) newSize = _maxSize;
				
				this.setSize(newSize);
			}
		}
		
		int opTimed = timedOpType(opType);
		
		// Recomputed rather than taken from oldHash, because the growth above may have resized the
		// table.
		int hash = computeHash(opTimed, bddA, bddB);
		
		this.add(hash, opTimed, bddA, bddB, result);
	}
	
	@Override
	public void changeTime() {
		// With MAX_CHANGE_TIME at -1 this always holds: the table is emptied and the time restarts
		// at 1.
		if(_chgTime>=MAX_CHANGE_TIME) {
			resetCacheTable();
			_chgTime=0;
		}
		_chgTime++;
	}

}
