package com.draririo.albizia.jdd;

import jdd.bdd.BDD;

/**
 * This class is intended to gather all the additional methods
 * needed for the Albizia Project.
 */
public class BDDExtended extends BDD {
	
    /**
     * Extended cache types, not in jdd.
     */
    static protected final int CACHE_PAND          = 10;
    /**
     * Type codes stay below 256 because they are ORed with maxOrder shifted left by 8, so each
     * order level gets its own cache key.
     */
    static protected final int CACHE_PTRUNCATURE   = 11;

    /**
     * Cofactor cache types.
     */
    static protected final int CACHE_COFACTOR          = 20;
    /**
     * Cofactor type codes, ORed with 256 when sign is true, so the two signs are cached apart.
     */
    static protected final int CACHE_COFACTOR_EXCLUSIF = 21;

	/**
	 * Normal jdd constructor must be available
	 * @param nodesize first size of the unique table
	 */
	public BDDExtended(int nodesize) { super(nodesize);	}
	
	/**
	 * Normal jdd constructor must be available
	 * @param nodesize first size of the unique table
	 * @param cacheSize size of the operation cache
	 */
	public BDDExtended(int nodesize, int cacheSize) { super(nodesize, cacheSize); }
	
	/**
	 * This function will perform the AND operation and truncate the result
	 * according to the maxOrder
	 * @param u1 : the u1 variable
	 * @param u2 : the u2 variable
	 * @param maxOrder : the maximum order to search
	 * @return : the result of u1 and u2 truncated to maxOrder
	 */
    public int pbdd_and(int u1, int u2, short maxOrder) {
    	// Operands sit on the jdd work stack for the whole recursion and are popped in the same
    	// count afterwards.
    	work_stack[work_stack_tos++] = u1;
    	work_stack[work_stack_tos++] = u2;
		int ret = pbdd_and_rec(u1, u2, maxOrder);
		work_stack_tos-=2;
		return ret;
	}
    
	private final int pbdd_and_rec(int u1, int u2, short maxOrder) {

		int v, cache_res, l, h;
     
		// Trivial cases
		if (u1 == getZero() || u2==getZero()) return getZero();
        // ANDing with one or with itself yields the other operand, which still has to be
        // truncated.
        if (u1 == getOne() || u1==u2)        return pbdd_truncated_rec(u2, maxOrder);
        if (u2 == getOne())                  return pbdd_truncated_rec(u1, maxOrder);
 		// No order left: only low branches can contribute, so both operands follow their low
 		// edges.
 		if(maxOrder==0)                     return pbdd_and_rec(getLow(u1), getLow(u2),(short)0);
       
        v = getVar(u1);
        // Make u1 the operand with the smaller variable index, so v is the top variable of the
        // result.
        if (v>getVar(u2)) {
        	v=u1; u1=u2; u2=v; // Swap u1 and u2
        	v = getVar(u1);    // Var of the new u1
        }
        
		// Now, the levels of u1 and u2 are greater or equal to v

 		int cache_code=maxOrder<<8 | CACHE_PAND;
		if (op_cache.lookup(u1, u2, cache_code))
			return op_cache.answer;
		int hash=op_cache.hash_value;	// We need to remember the hash, so we  can store the answer later on
      
        // Both AND the low and high pairs
		if (v==getVar(u2)) {
			l = work_stack[work_stack_tos++] = pbdd_and_rec(getLow(u1), getLow(u2), maxOrder);
			// Following a high edge uses one unit of order: with maxOrder 2, only paths with at
			// most two high edges survive.
			h = work_stack[work_stack_tos++] = pbdd_and_rec(getHigh(u1),getHigh(u2), (short)(maxOrder-1));
        } else { // v<getVar(u2)
			l = work_stack[work_stack_tos++]=pbdd_and_rec(getLow(u1),  u2, maxOrder);
			h = work_stack[work_stack_tos++]=pbdd_and_rec(getHigh(u1), u2, (short)(maxOrder-1));
        }
        // Construct the result
        if (l==h) cache_res = l; else cache_res = mk(v ,l, h);

     	// The two results are popped only after mk, so they stay on the stack while the node is
     	// built.
     	work_stack_tos-=2;
		op_cache.insert(hash, u1, u2, cache_code, cache_res);

		return cache_res;
	}
	
	
	/**
	 * Truncate u so that all higher or equal to the maxOrder are removed.
	 * @param u : source for truncation
	 * @param maxOrder : maximum order tolerated
	 * @return truncated bdd result
	 */
	
	public int pbdd_truncated(int u, short maxOrder) {
    	work_stack[work_stack_tos++] = u;
		int ret = pbdd_truncated_rec(u,maxOrder);
		work_stack_tos--;
		return ret;
	}   
	
	
	private final int pbdd_truncated_rec(int u, short maxOrder) {
        
		// Trivial cases
		if (u==getZero()) return getZero(); 
        if (u==getOne())  return getOne();

		// No order left: only the low branches can be kept.
		if (maxOrder==0) return pbdd_truncated_rec(getLow(u),(short)0);

 		// Check the computed table
 		int cache_code=maxOrder<<8 | CACHE_PTRUNCATURE;
		if (op_cache.lookup(u, 0, cache_code))
			return op_cache.answer;
		int hash=op_cache.hash_value;	// We need to remember the hash, so we  can store the answer later on
      
        // Truncate both the low and high nodes
        // Low: the order is kept
        // High: remaining order-1
		int l = work_stack[work_stack_tos++] = pbdd_truncated_rec(getLow(u),maxOrder);
		int h = work_stack[work_stack_tos++] = pbdd_truncated_rec(getHigh(u), (short)(maxOrder-1));

		// Construct the result
		int cache_res;
        if (l==h) cache_res = l; else cache_res = mk(getVar(u),l, h);

     	work_stack_tos-=2;
		op_cache.insert(hash, u, 0, cache_code, cache_res);

		return cache_res;
	}
	
	/**
	 * This fonction c ombine two BDD set with an OR operation
	 * Here, by default, we consider that there is a REDUCE to be made
	 * on the maxOrder.
	 * The trick is to take advantage of De Morgan's law.
	 * @param u1 : set 1
	 * @param u2 : set 2
	 * @param maxOrder : the maximum order for reduction
	 * @return the OR of u1 and u2 truncated to maxOrder
	 */
    public int pbdd_or(int u1, int u2, short maxOrder) {
    	// OR is computed as NOT(NOT u1 AND NOT u2). Truncation acts on the complemented
    	// conjunction, so assignments it drops there come back as true in the returned OR.
    	int not_u1 = work_stack[work_stack_tos++]=not(u1);
    	int not_u2 = work_stack[work_stack_tos++]=not(u2);
    	int and    = work_stack[work_stack_tos++]=pbdd_and_rec(not_u1, not_u2,maxOrder);
    	int ret    = work_stack[work_stack_tos++]=not(and); // NOT AND = OR
    	work_stack_tos-=4;
    	return ret;
    }
    
    /**
	 * Perform a term cofactor
	 * @param u the BDD
	 * @param v the comparison level
	 * @param sign the cofactor sign
	 * @return the factorized bdd
	 */
    public int cofactor(int u, int v, boolean sign) {
    	work_stack[work_stack_tos++] = u;
    	int ret = cofactor_rec(u, v, sign);
    	work_stack_tos--;
  	   	return ret;
   	}
    
   	private final int cofactor_rec(int u, int v, boolean sign) {

      	// Trivial cases
   		if (u==getZero()) return getZero();
        if (u==getOne())  return getOne();

       	// As in the example below, a node whose variable is past v cannot test v, so u is returned
       	// unchanged.
       	int uv = getVar(u);
        
      	/* is the terminal node already too low in the cascade? */
      	// Example
      	//
      	//    a      <== v
      	//      c    <== uv
      	//    b      <== v is not in the BDD, return u;
      	// 
      	if (uv > v) return u;
      	else if (uv < v){
      		// Since uv<v, we need to go down both branches
  	 		int cache_code=(sign?256:0) | CACHE_COFACTOR;
      		// Example: sign true gives 256 | 20 = 276, false gives 20.
      		if (op_cache.lookup(u, v, cache_code))
      			return op_cache.answer;
      		int hash=op_cache.hash_value;	// We need to remember the hash, so we  can store the answer later on
    		
      		int l = work_stack[work_stack_tos++]= cofactor_rec(getLow(u),  v, sign);
     		int h = work_stack[work_stack_tos++]= cofactor_rec(getHigh(u), v, sign);
    		
          	int cache_res;
    		if (l==h) cache_res = l; else cache_res = mk(uv , l, h);
          	work_stack_tos-=2;
    		op_cache.insert(hash, u, 0, cache_code, cache_res);
    		return cache_res;
    	} else {// uv==v
        	// At v itself the cofactor is just the matching child: high for true, low for false.
        	if (sign) return getHigh(u);
        	return getLow(u); 
    	}
    }
   	
    /**
     * Reset by each cofactor_exclusif call and raised on every cache hit inside it, nested calls
     * included.
     */
    int _cacheCofactorNbr=0; // Number of cache hits in the last cofactor_exclusif call

    
    /**
     * This fonction returns the cofactor exclusif between the variable index
     * and all lower nodes.
     * 
     * @param u     : the boolean functions
     * @param v     : the index of the variable
     * @param sign  : the sign to use inside the inclusif range
     * @return : the boolean functions to be returned
     */
    public int cofactor_exclusif(int u, int v, boolean sign) {
    	work_stack[work_stack_tos++] = u;
 	   	_cacheCofactorNbr=0;
 	   	int ret = cofactor_exclusif_rec(u, v, sign);
 	   	work_stack_tos--;
 	   	return ret;
    }
   	private final int cofactor_exclusif_rec(int u, int v, boolean sign) {

      	// Trivial cases
   		if (u==getZero()) return getZero(); // 0 and ? = 0
        // A constant one cannot depend on v, so its exclusive cofactor is zero; the same holds for
        // nodes below v.
        if (u==getOne())  return  getZero(); // 1 and ? = 0

       	int uv = getVar(u);
      	/* is the terminal node already too low in the cascade? */
      	// Example
      	//
      	//    a      <== v
      	//      c    <== uv
      	//    b      <== v is not in the BDD, return zero;
      	// 
      	if (uv > v)  return getZero();  // 0 and ? = 0

  	 	// The key holds v and the sign, (sign?256:0) | 21, so a node is cached separately per
  	 	// variable and sign.
  	 	int cache_code=(sign?256:0) | CACHE_COFACTOR_EXCLUSIF;
		if (op_cache.lookup(u, v, cache_code)) {
			_cacheCofactorNbr++;
			return op_cache.answer;
		}
		int hash=op_cache.hash_value;	// We need to remember the hash, so we  can store the answer later on
		int r;
		if(uv < v){
			// v is further down: go through both branches
			int l = work_stack[work_stack_tos++]=cofactor_exclusif_rec(getLow(u),  v, sign);
    		int h = work_stack[work_stack_tos++]=cofactor_exclusif_rec(getHigh(u), v, sign);  
    		if (l!=h) 
    			r=mk(uv , l, h);
    		else r = l;
          	work_stack_tos-=2;
		} else {
			// uv==v
			if(sign){
				// high AND NOT low
	        	int h = work_stack[work_stack_tos++] = getHigh(u);
	        	// Negated low stays on the stack while the plain jdd and() runs, with no
	        	// truncation. The result holds where u is true with v set and false with v
	        	// cleared.
	        	int l = work_stack[work_stack_tos++] = not(getLow(u));
	        	r = and(h,l);
	        	work_stack_tos-=2;
	    	} else {
	    		// NOT high AND low
	        	int h = work_stack[work_stack_tos++] = not(getHigh(u));
	        	int l = work_stack[work_stack_tos++] = getLow(u); 
	        	// Mirror case: u true with v cleared and false with v set.
	        	r = and(h,l);
	          	work_stack_tos-=2;
	    	}
		}
		
		// Store the answer in the cache table
		op_cache.insert(hash, u, v, cache_code, r);
		return r;
	}

}
