package com.draririo.albizia.jdd;

import java.util.Arrays;

/**
 * Cache of double results, keyed by a single BDD node.
 */
public class DoubleCache  {
	

    public double answer;  // answer after a successful query
    public int hash_value; // Hash value, can be requested after a failed query.

        
    /**
     * Java property path for the cache table
     */
    protected final static String PROPERTY_PATH=DoubleCache.class.getName();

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
     * The id of the queried node.
     */
    
    int _bddA[] = null;
	/**
	 * An empty slot holds -1 in _bddA and NaN here, so node ids must be non-negative to be told
	 * apart.
	 */
	double _output[] = null; 	//The result

	int _size; 		// Size of the cache tables
	int _maxSize; 	// Max value reached by _size
	int _minSize; 	// Min value reached by _size
	int _nbrData; 	// Number of data inside the cache 

	float _ratioGrow;	// The ratio of use used before extending the space
						// available inside the maxSize
	float _ratioReduce; // The ratio of use used before shrinking the space
						// available inside the minSize
	public long _miss, _hits;


	/**
     * Just use the Default cache
     */
    public DoubleCache(){
    	this(PROPERTY_SIZE_MIN, PROPERTY_SIZE_CURRENT, PROPERTY_SIZE_MAX);
    }
   	

    public DoubleCache(int min, int size, int max) {
		_size = size;

		_bddA = new int[_size];
		_output = new double[_size];
		
		resetCacheTable();
		
		setBorneSize(min, max);
		
		// By default, grow by .25 (capacity factor), and reduce by 1%
		_ratioGrow = .25f;
		_ratioReduce = .01f;
		_hits = 0;
		_miss = 0;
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
		if(_size>max) setSize(max);
    }

	public boolean setSize(int size) {
		// Recopy the array
		int[] bddA   = _bddA;
		double[] output = _output;
		try {
			_bddA   = new int[size];
			_output = new double[size];
		} catch(OutOfMemoryError mem) {
			// If allocation fails, both old arrays are restored and the cache keeps its old size
			// and content.
			_bddA=bddA;
			_output=output;
			return false;
		}
		
		resetCacheTable();
		
		int oldSize = _size;
		// _size is updated before rehashing because computeHash reduces modulo _size.
		_size = size;
		
		for(int i=0; i<oldSize; i++) {
			int bdA = bddA[i];
			if(bdA>=0) {
				int hash = computeHash(bdA);
				// Entries that collide in the new table overwrite each other; the last one copied
				// wins.
				this.add(hash, bdA, output[i]);
			}
		}
		return true;
	}

	private void resetCacheTable() {
		Arrays.fill(_bddA, -1);	// Empty out the cache
		Arrays.fill(_output, Double.NaN);	// Empty out the cache
        
		_nbrData=0; // No data
	}

	private void add(int hash, int bddA, double result) {
		if(_bddA[hash] < 0) _nbrData++;
        
		_bddA[hash] = bddA;
		_output[hash] = result;
	}

	private int computeHash(int bddA) {
		int idx = (bddA * 7);
		// Example: node 200 in a 1023-slot table lands at 1400 % 1023 = 377. bddA*7 must not
		// overflow, or the index turns negative.
		return idx % _size;
	}

	public boolean lookup(char opType, int bddA, int bddB) {
		int hash = computeHash(bddA);
		
		if(_bddA[hash]==bddA) {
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
    
	public void insert(int oldHash, int bddA, double result) {
		// Surely as good chance to grow the Size space
		if(_nbrData%1000==0) {
			// Check to see if the threshold of used space (max capacity) is reached
			if( ((float) _nbrData)/_size > _ratioGrow && _size < _maxSize) {
				
				int newSize = (_size*2) - 1; // Ensure odd size tables
				if(newSize>_maxSize) newSize = _maxSize;
				
				this.setSize(newSize);
			}
		}
		
		// The hash is recomputed instead of taken from oldHash, since the growth above may have
		// changed _size.
		int hash = computeHash(bddA);
		this.add(hash, bddA, result);
	}

}
