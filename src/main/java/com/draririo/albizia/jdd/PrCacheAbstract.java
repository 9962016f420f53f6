package com.draririo.albizia.jdd;

/**
 * Base class of the probability caches.
 */
public abstract class PrCacheAbstract {
    /**
     * Valid only after lookup returned true; hash_value is set only after it returned false.
     */
    public double answer;  // answer after a successful query
    public int hash_value; // Hash value, can be requested after a failed query.
    
    /**
     * Operation codes; PrCache adds them to the time shifted left by CACHE_SHIFT_BITS.
     */
    public final static char CACHE_PR			= 4;
    public final static char CACHE_CPR			= 3;
    public final static char CACHE_CQR			= 5;
    public final static char CACHE_MIF1         = 7;
    public final static char CACHE_PRAND 		= 11;
    public final static char CACHE_UFI    		= 13;
    public final static char CACHE_MIF2    		= 17;
    public final static char CACHE_MIF3         = 19;
    
    protected final static int CACHE_SHIFT_BITS	= 4;

	public long _miss, _hits;
	
    /**
     * Moves to a new time, so entries stored under the previous time no longer match.
     */
    public abstract void changeTime();

    public abstract boolean lookup(char opType, int bddA, int bddB);
    public abstract void insert(int oldHash, char opType, int bddA, int bddB, double result);

	protected PrCacheAbstract() {
		_miss  = 0;
		_hits  = 0;
	}

}
