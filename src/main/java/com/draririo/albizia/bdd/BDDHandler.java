/*
 * Builds binary decision diagrams for the formula nodes of one store and evaluates probabilities
 * and importance measures on them. computeBDD and computePBDD walk a node's formula tree
 * recursively, combine child diagrams through an AlgBDD or AlgPBDD, and record each VAR node's
 * diagram on the node while holding a reference in the BDDTable. clearBDD releases all of those
 * references. The probability methods first make sure the diagram exists, then traverse it by
 * Shannon expansion on leaf probabilities and memoise results in the operation cache. The store
 * calls dataChanged: a formula change drops every diagram, and other changes only call changeTime
 * on the cache.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiComputeIF;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreUser;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Classe qui gère les BDD associé à un noeud.<br>
 * Cette classe n'est pas Thread-Safe.
 */
public class BDDHandler implements AlbiBDD, AlbiStoreUser, Handler {
	/**
	 * Le store à qui est attaché cet objet.
	 */
	Store _store;
	/**
	 * Propriété associé à l'objet.<br>
	 */
	AlbiProperties _properties = null;	
	
	/** Représente un lien vers la table des noeuds de la bdd de l'arbre. */
	BDDTable _table;

	/** Cache pour les opérations bdd. */
	BDDCacheOperationAbstract _operationCache;
	
	/** Algorithme bdd qui va être utilisé pour le calcul des bdd 
	 *  des noeuds de cette tr. 
	 */
	AlgBDD _algBDD;
	
	/**
	 * Every node that received a diagram from recordBDD, kept so clearBDD can release them. It
	 * stays null until the first prepareBDD call.
	 */
	Collection<Node> _nodesWithBDD;

	/**
	 * Takes a second reference owned by the node, so the caller keeps its own reference. For
	 * example, a freshly built leaf ends with two references: one returned to the caller and one
	 * held until clearBDD.
	 */
	void recordBDD(Node node, int bdd) {
		_table.ref(bdd);
		node.addBDDForHandler(this, bdd);
		_nodesWithBDD.add(node);
	}
		
	/**
	 * Obtient le noeud BDD de ce noeud graphe.
	 * @return Le noeud BDD de ce noeud graphe.
	 * @exception IllegalArgumentException si le noeud n'est pas un Node.
	 * @exception IllegalArgumentException si le BDD n'a pas été calculé.
	 * @exception IllegalArgumentException si le BDD n'est pas valide.
	 */
	int getBDDOf(AlbiNode node) {
		// The terminal indices _zero and _one skip the isValidP check because they are accepted as
		// they stand.
		if(!(node instanceof Node)) {
			throw new IllegalArgumentException("Internal error : var is not Node");
		}
		Integer idx = ((Node)node).getBDDForHandler(this);
		if(idx==null) {
			throw new IllegalArgumentException("BDD not compute for var");
		}
		if(idx!=_table._zero && idx!=_table._one && !_table.isValidP(idx)) {
			throw new IllegalArgumentException("BDD var is no valid");
		}
		return idx;
	}
	/**
	 * Construit un objet BDDHandler pour un store donné.
	 * @param store
	 */
	public BDDHandler(AlbiStore store, AlbiBDDManager bddManager) {
		// Registering as a user makes the store call dataChanged on this handler. The table and
		// cache come from the manager, and changeTime is called once at construction.
		_store = (Store)store;
		_store.addUser(this);
		BDDManager bddMng = ((BDDManager) bddManager); 
		_table = bddMng.getBDDTable();
		_operationCache = bddMng.getBDDCacheOperation();
		_operationCache.changeTime();
	}

	public AlbiStore getStore() {
		return _store;
	}

	public AlbiBDD getBDD() {
		return this;
	}
	
	/**
	 * removeUser comes first so no notification arrives midway. clearBDD still needs _table, so
	 * the fields are nulled only afterwards, and any later call on this handler fails.
	 */
	public void dispose() {
		_store.removeUser(this);
		
		clearBDD();
		
		_operationCache = null;
		_table = null;		
		_store = null;
	}

	public static boolean _verbose = false;
	/**
	 * Supprime les bdds des noeuds. 
	 */
	private void clearBDD() {
		// Also covers a handler that has never computed anything, since the list is created lazily
		// in prepareBDD.
		if(_nodesWithBDD==null || _nodesWithBDD.size()==0)
			return;
		for (Node node : _nodesWithBDD) {
			// Each recorded reference is dropped once. A node that no longer holds a diagram for
			// this handler is skipped.
			Integer bdd = node.removeBDDForHandler(this);
			if (bdd!=null) {
				_table.deref(bdd);
			}
		}
		_nodesWithBDD.clear();
	}

	public void dataChanged(AlbiStore src, AlbiStoreUser.Type change) {
		switch (change) {
		// The diagrams encode formula structure only, so they are stale just after a formula
		// change. Distribution, parameter and time changes keep them and only call changeTime on
		// the cache used by the timed probability lookups.
		case CHG_FORMULA:
			clearBDD();
			break;
		case CHG_DISTRIBUTION:
		case CHG_PARAMETER:
		case CHG_TIME:
			_operationCache.changeTime();
			break;
		default:
			break;
		}

	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		if(_properties!=null)
			return _properties.getBooleanProperty(key, defaultValue);
		return defaultValue;
	}

	public int getIntegerProperty(String key, int defaultValue) {
		if(_properties!=null)
			return _properties.getIntegerProperty(key, defaultValue);
		return defaultValue;
	}

	public double getDoubleProperty(String key, double defaultValue) {
		if(_properties!=null)
			return _properties.getDoubleProperty(key, defaultValue);
		return defaultValue;
	}

	/**
	 * Properties can be set once. A non-null value over an existing one throws, while null may
	 * always be passed to reset them, after which a new value can be set.
	 */
	public void defineProperties(AlbiProperties prop) {
		if(prop!=null && _properties!=null)
			throw new IllegalStateException("Properties must be already define.");
		_properties = prop;
	}

	/**
	 * Prepare les paramètres et structures pour le calcul bdd. 
	 */
	void prepareBDD(Map<String, ? extends AlbiNode> vars, Collection<AlbiNode> roots) {
		// The algorithm and the list are created on the first call only, with the list sized from
		// the number of store variables.
		if (_algBDD==null) {
			_algBDD = new AlgBDD(_table, _operationCache);
			_nodesWithBDD = new ArrayList<Node>(vars.size());
		}		
		// Réserve une variable bdd par feuille.
		List<? extends AlbiNode> leaves = this._store.getSortedLeaves(roots);
		// Makes sure the algorithm has at least one BDD variable for each leaf reachable from the
		// roots before any leaf diagram is built with mk.
		_algBDD.assureNbrVar(leaves.size());
	}

	/**
	 * Permet de vérifier si une variable à un indice bdd, sinon
	 * est le calcul.<br>
	 * Cette méthode n'optimise pas le calcul du bdd.
	 */
	protected int verifyComputeBDD(AlbiNode node) {
		// A node that already has a diagram returns it without taking a new reference. Otherwise
		// its diagram is built as the only root.
		Integer idx = ((Node) node).getBDDForHandler(this);
		if (idx==null) {
			return computeBDD(Collections.singleton(node));
		} else {
			return idx;
		}
	}

	/**
	 * Sans effet.
	 */
	public void computeBDD() {
	}

	Collection<AlbiNode> convertToNode(Set<String> roots) {
		// Names that are not store variables are skipped, so the result may be shorter than roots
		// and may be empty.
		List<AlbiNode> result = new ArrayList<AlbiNode>(roots.size());
		Map<String, ? extends AlbiNode> vars = _store.getVariables();
		for (String root : roots) {
			AlbiNode node = vars.get(root);
			if(node!=null) {
				assert(node instanceof Node);
				result.add(node);
			}
		}
		return result;
	}

	public void computeBDD(Set<String> roots) {
		// The returned index is discarded, and the diagrams stay recorded on the VAR nodes.
		computeBDD(convertToNode(roots));
	}		
	
	/**
	 * Only the first root returned by the iterator is built, and its referenced index is returned.
	 * An empty collection returns -1 after prepareBDD has still run.
	 */
	int computeBDD(Collection<AlbiNode> roots) {
        Map<String, ? extends AlbiNode> vars = _store.getVariables();
		prepareBDD(vars, roots);
		try {
			Iterator<AlbiNode> rootIterator = roots.iterator();

			if (rootIterator.hasNext()) {
		        AlbiNode node = rootIterator.next();
		        assert(node instanceof Node);
				return computeBDD_rec((Node)node);
			}
			else
				return -1;
		} catch (OutOfMemoryError ex) {
			// Erreur d'allocation on libere tout
			clearBDD();
			// Any Error, including running out of memory, releases every recorded diagram before
			// it is rethrown. Diagrams that were recorded before the failure are lost too.
			throw ex;
		} catch (Error ex) {
			clearBDD();
			throw ex;
		}
	}
	
	/**
	 * C'est l'algorithme de calcul bdd d'un noeud.
	 */
	private int computeBDD_rec(Node node) {
		// Contract: the returned index carries one reference owned by the caller, who must deref
		// it, except for the TRUE and FALSE terminals, which are returned without ref.
		int iBdd; 

		switch(node.getType()) {
		case AND : 
		case NAND : 
		case OR : 
		case NOR : 
		case XOR :
		case IFF :	
		{
			// Each n-ary operator needs at least one child, because next() is called without a
			// check. With more children they are folded left, so OR(a,b,c) becomes or(or(a,b),c).
			Iterator<Node> iChild = node.getChildren().iterator();
			iBdd = computeBDD_rec(iChild.next());
			while(iChild.hasNext()) {
				int iTmp = iBdd; 
				int iArg = computeBDD_rec(iChild.next());
				switch(node.getType()) {
					case AND : 
						iBdd = _algBDD.and(iTmp, iArg);
						break;
					case NAND : 
						iBdd = _algBDD.nand(iTmp, iArg);
						break;
					case OR : 
						iBdd = _algBDD.or(iTmp, iArg);
						break;
					case NOR : 
						iBdd = _algBDD.nor(iTmp, iArg);
						break;
					case XOR :  
						iBdd = _algBDD.xor(iTmp, iArg);
						break;
					case IFF :  
						iBdd = _algBDD.biimp(iTmp, iArg);
						break;
				}
				// The new partial result is referenced before both inputs are released, so nodes
				// they share with it are not freed in between.
				_table.ref(iBdd);
				_table.deref(iTmp);
				_table.deref(iArg);
			}
		}
		break;
		
		case VAR :			
			// A VAR that already has a diagram reuses it with a new reference. A leaf gets the
			// single-variable diagram mk(indice, 0, 1), and a non-leaf VAR takes the diagram of
			// its first child. In both cases the diagram is recorded on the node.
			Integer b = node.getBDDForHandler(this);
			if(b!=null) {
				if(!_table.isValidP(b))	throw new IllegalArgumentException("Bad BDD for variable : "+node.getName()+"   (BDD="+b+")");
				iBdd = _table.ref(b);
			} else if(node.isLeaf()) {
				iBdd = _table.ref(_algBDD.mk(node.getIndice(), _table._zero, _table._one));
				recordBDD(node,iBdd);
			} else {				
				iBdd = computeBDD_rec(node.getChildren().get(0));
				recordBDD(node,iBdd);
			}
			break;
		
		case TRUE :
			iBdd = _table.getOne();
			break;
		case FALSE :
			iBdd = _table.getZero();
			break;
		case NOT :
		{
			int iChild = computeBDD_rec(node.getChildren().get(0));
			// The child's reference is released only after its negation has been referenced.
			iBdd = _table.ref(_algBDD.not(iChild));
			_table.deref(iChild);
		}
		break;
		
		case ITE :
		{
			int iIf = computeBDD_rec(node.getChildren().get(0));
			int iThen = computeBDD_rec(node.getChildren().get(1));
			int iElse = computeBDD_rec(node.getChildren().get(2));
			iBdd = _table.ref(_algBDD.ite(iIf, iThen, iElse));
			_table.deref(iIf);
			_table.deref(iThen);
			_table.deref(iElse);
		}
		break;
		
		case IMPLY :
		{
			int iLeft = computeBDD_rec(node.getChildren().get(0));
			int iRight = computeBDD_rec(node.getChildren().get(1));
			iBdd = _table.ref(_algBDD.imp(iLeft, iRight));
			_table.deref(iLeft);
			_table.deref(iRight);				
		}
		break;
		
	    case ATLEAST :	
			iBdd = computeBDDAtLeast(node);
			break;
	    case CARDINALITY :
			iBdd = computeBDDCardinality(node);
			break;
	    case EXISTS :
	    case FORALL :
			iBdd = computeBDDQuantify(node);
			break;
		default : 
			throw new IllegalArgumentException("Operateur actuellement non code : "+node.getType()); 
		}
		return iBdd;		
	}

	
	//Note : for example exists x,y.(F), <x,y,F> will be the child list of the
	//node defined by exists
	private int computeBDDQuantify(Node var) {
		// The children are the quantified variables followed by the formula, the last child, so
		// exists x,y.F has the children x, y, F.
		int iBdd = -1;
		int iFormulae = -1;
		int max = -1;
		int idx;
		
		Iterator<Node> iChild = var.getChildren().iterator();
		//Pass through all the operands from x,y to the formulae
		while(iChild.hasNext()) {
			Node child = iChild.next();
			
			//formulae is processed separately
			if(iChild.hasNext()) {
				// Each quantified child is built, which records it if it is a VAR node. Its top
				// variable index is used to size the flag array.
				int b = computeBDD_rec(child);
				idx = _table.getVarP(b);
				if(idx > max) {
					max = idx;
				}
			}
			else {
				iFormulae = computeBDD_rec(child);
			}
		
		}
		// For variables with indices 3 and 5 the array has length 6, with only entries 3 and 5 set
		// to true. With no quantified variables the array is empty.
		boolean[] quantified_indices = new boolean[max + 1];
		
		Iterator<Node> iChildQuantified = var.getChildren().iterator();
		//Pass through all the operands from x,y to the formulae
		while(iChildQuantified.hasNext()) {
			Node child = iChildQuantified.next();
			
			//formulae is processed separately
			if(iChildQuantified.hasNext()) {
				// The second pass reads the recorded diagram, so every quantified child must be a
				// node that computeBDD_rec recorded during the first pass.
				int b = getBDDOf(child);
				idx = _table.getVarP(b);
				quantified_indices[idx] = true;
			}
		}
		
		if(var.getType() == AlbiNode.Type.EXISTS) {
			// The formula's reference is released after the quantified result has been referenced.
			iBdd = _table.ref(_algBDD.exists(iFormulae,quantified_indices));
		} else {
			iBdd = _table.ref(_algBDD.forall(iFormulae,quantified_indices));
		}
		_table.deref(iFormulae);
		
		return iBdd;
	}

	/** clé pour le cache des opération atleast (voir BDDHandler.computeBDDAtLeast) */ 
	static class HashOperationAtleast {
		int _len;
		int _min;
		
		HashOperationAtleast(int len, int min) {
			_len=len; 
			_min=min;
		}		
		
		@Override
		public int hashCode() {
			return _len<<16 ^ (_min & 0xFFFF0000);
		}
		
	    @Override
		public boolean equals(Object obj) {
	    	if(obj==null)
	    		return false;
	    	if(obj==this)
	    		return true;
	    	if(!(obj instanceof HashOperationAtleast))
	    		return false;
	    	if( ((HashOperationAtleast) obj)._len != _len)
	    		return false;
	    	if( ((HashOperationAtleast) obj)._min != _min)
	    		return false;
	    	return true;
	    }
	}
	
	private int computeBDDAtLeast(Node var) {
		List<Node> args = var.getChildren();
		// The threshold is read from the node attribute with parseInt. A missing or non-numeric
		// value throws NumberFormatException.
		int min = Integer.parseInt(var.getAttribute(Node.ATTR_ATLEAST));
		int[] iArgs = new int[args.size()];
		for(int i=0; i<iArgs.length;i++) {
			iArgs[i] = computeBDD_rec(args.get(i));
		}
		
		Map<HashOperationAtleast, Integer> cacheAtLeast = new HashMap<HashOperationAtleast, Integer>();
		// The cache lives for this one call. Each cached result holds one reference taken on
		// insertion, which is released below once the final result has its own reference.
		int result = _table.ref(computeBDDAtLeast_rec(1,min,iArgs.length,iArgs,cacheAtLeast));
		
		for(int i=0; i<iArgs.length;i++) {
			_table.deref(iArgs[i]); 
		}
		
		for(int iBdd : cacheAtLeast.values()) {
			_table.deref(iBdd);
		}
		return result;
	}
	
	private int computeBDDAtLeast_rec(int idx, int min, int len, int[] args, Map<HashOperationAtleast, Integer> cacheAtLeast) {
		// Terminals: more required than remaining arguments gives false, and nothing required
		// gives true. For example, with 3 arguments and min 2, the recursion asks for (arg1 and at
		// least 1 of args 2..3) or at least 2 of args 2..3.
		if(min>len)
			return _table.getZero();
		if(min<=0)
			return _table.getOne();

		HashOperationAtleast cacheKey = new HashOperationAtleast(len, min);
		Integer  cacheValue = cacheAtLeast.get(cacheKey);
		// A cached value is returned without a new reference. Callers always take their own
		// reference through ref before combining it.
		if(cacheValue!=null)
			return cacheValue;
			
		// at-least(min, args, len) -> (arg1 and at-least(min-1, args, len-1)) or at-least(min, args[2; len-1])
		int G = _table.ref(args[idx-1]);
		// The at-least subresults are referenced as soon as they return, so they survive the later
		// and/or calls.
		int at1 = _table.ref(computeBDDAtLeast_rec(idx+1, min-1, len-1,args,cacheAtLeast));
		int and = _table.ref(_algBDD.and(G,at1));
		_table.deref(G);
		_table.deref(at1);	
		int at2 = _table.ref(computeBDDAtLeast_rec(idx+1,min,len-1,args,cacheAtLeast));		
		int result = _table.ref(_algBDD.or(and,at2));
		_table.deref(and);
		_table.deref(at2);
		// The reference taken on result is handed to the cache, which owns it until
		// computeBDDAtLeast releases the whole cache.
		cacheAtLeast.put(cacheKey, result);
		return result;		
	}
	
	/** clé pour le cache des opération cardinality (voir BDDHandler.computeBDDCardinality) */
	static class HashOperationCardinality {
		int _len;
		int _min;
		int _width;
		
		HashOperationCardinality(int len, int min, int width) {
			_len=len; 
			_min=min;
			_width=width;
		}		
		
		@Override
		public int hashCode() {
			return _len << 22 ^ (_min << 11 & 0xFFE00000) ^ (_width & 0xFFFFFC00);
		}
		
	    @Override
		public boolean equals(Object obj) {
	    	if(obj==null)
	    		return false;
	    	if(obj==this)
	    		return true;
	    	if(!(obj instanceof HashOperationCardinality))
	    		return false;
	    	if( ((HashOperationCardinality) obj)._len != _len)
	    		return false;
	    	if( ((HashOperationCardinality) obj)._min != _min)
	    		return false;
	    	if( ((HashOperationCardinality) obj)._width != _width)
	    		return false;
	    	return true;
	    }
	}
	
	private int computeBDDCardinality(Node var) {
		List<Node> args = var.getChildren();
		// Both bounds come from node attributes: ATTR_ATLEAST for the minimum and ATTR_ATMOST for
		// the maximum.
		int min = Integer.parseInt(var.getAttribute(Node.ATTR_ATLEAST));
		int max = Integer.parseInt(var.getAttribute(Node.ATTR_ATMOST));
		int[] iArgs = new int[args.size()];
		for(int i=0; i<iArgs.length;i++) {
			iArgs[i] = computeBDD_rec(args.get(i));
		}
		Map<HashOperationCardinality, Integer> cacheCardinality = new HashMap<HashOperationCardinality, Integer>();
		// The reference handling is the same as in computeBDDAtLeast: one reference per cache
		// entry, all released after the result is referenced.
		int result = _table.ref(computeBDDCardinality_rec(1,min, max,iArgs.length,iArgs,cacheCardinality));
		for(int i=0; i<iArgs.length;i++) {
			_table.deref(iArgs[i]); 
		}
		
		for(int iBdd : cacheCardinality.values()) {
			_table.deref(iBdd);
		}
		return result;
	}
	
	/**
	 * Algo BDD pour cardinality : <p>
	 * <code>
	 * card(in,M,MAX,X...) <br>
	 * if(M > n) return BDD0 <br>
	 * if(MAX < 0) return BDD0 <br>
	 * if(MAX < M) return BDD0 <br>
	 * if(M <= 0 && MAX >= n) return BDD1 <br>
	 * return ITE(X[0], card(in+1, if M <= 0 then 0 else M-1, MAX-1,X...), card(in+1,M,MAX,X...)) <br>
	 * </code> <p>
	 * 
	 * @param args (args est un tableau de BDD et non d'indice)
	 */
	private int computeBDDCardinality_rec(int idx, int min, int max, int len, int[] args, Map<HashOperationCardinality, Integer> cacheCardinality) {
		// card(in,M,MAX,X...) = 
		if(min>len)
			return _table.getZero();
		// For example, with 3 arguments, min 1 and max 2, the first argument true recurses with
		// (min 0, max 1, len 2), and false recurses with (min 1, max 2, len 2).
		if(max<0)
			return _table.getZero();
		if(min>max)
			return _table.getZero();
		// With no minimum left and a maximum at least the remaining count, every assignment
		// satisfies the bound.
		if(min<=0 && max>=len)
			return _table.getOne();		
		
		// optimisation : si accès à cacheCardinality (opération déjà calculée)
		HashOperationCardinality cacheKey = new HashOperationCardinality(len, min,max-min);
		Integer  cacheValue = cacheCardinality.get(cacheKey);
		if(cacheValue!=null) {
			return cacheValue;
		}
		
		int F,G,H,result;		
		F = _table.ref(args[idx-1]);  				
		// When the argument is true, the minimum drops by one but never below zero, and the
		// maximum also drops by one. A maximum that reaches -1 then yields false.
		G = _table.ref(computeBDDCardinality_rec(idx+1,min<=0?0:(min-1), max-1,len-1, args,cacheCardinality));
		H = _table.ref(computeBDDCardinality_rec(idx+1,min, max,len-1, args,cacheCardinality));		
		// ITE picks G when the current argument is true and H otherwise.
		result = _table.ref(_algBDD.ite(F,G,H));
		_table.deref(F);
		_table.deref(G);
		_table.deref(H);

		cacheCardinality.put(cacheKey, result);		
		return result;		
	}
	
	public void computePBDD(Set<String> roots, short maxOrder) {
        Map<String, ? extends AlbiNode> vars = _store.getVariables();
		// Unlike computeBDD, every named root is built here.
		prepareBDD(vars, convertToNode(roots));
		AlgBDD currentAlg = _algBDD;
		// For the duration of the walk, _algBDD is swapped for a fresh AlgPBDD, so mk and not also
		// go through it. The finally block restores the previous algorithm even when an Error is
		// rethrown.
		_algBDD = new AlgPBDD(_table,_operationCache);
		try {
			for (String root : roots) {
				AlbiNode node = vars.get(root);
				assert(node instanceof Node);
				// Names that are not store variables give null and are skipped when assertions are
				// disabled.
				if(node!=null)
					computePBDD_rec((Node)node, maxOrder);			
			}
		} catch (OutOfMemoryError ex) {
			// Erreur d'allocation on libere tout
			clearBDD();
			throw ex;
		} catch (Error ex) {
			clearBDD();
			throw ex;
		} finally {			
			_algBDD = currentAlg;
		}
	}
	
	/**
	 * Mirrors computeBDD_rec with the same reference contract, but passes maxOrder to the binary
	 * operators, ite and imp.
	 */
	private int computePBDD_rec(Node node, short maxOrder) {
		int iBdd; 

		switch(node.getType()) {
		case AND : 
		case NAND : 
		case OR : 
		case NOR : 
		case XOR :	
		case IFF :	
		{
			Iterator<Node> iChild = node.getChildren().iterator();
			iBdd = computePBDD_rec(iChild.next(),maxOrder);
			while(iChild.hasNext()) {
				int iTmp = iBdd; 
				int iArg = computePBDD_rec(iChild.next(),maxOrder);	
				switch(node.getType()) {
					case AND : 
						// The casts hold only while computePBDD has installed the AlgPBDD.
						iBdd = ((AlgPBDD)_algBDD).and(iTmp, iArg, maxOrder);
						break;
					case NAND : 
						iBdd = ((AlgPBDD)_algBDD).nand(iTmp, iArg, maxOrder);
						break;
					case OR : 
						iBdd = ((AlgPBDD)_algBDD).or(iTmp, iArg, maxOrder);
						break;
					case NOR : 
						iBdd = ((AlgPBDD)_algBDD).nor(iTmp, iArg, maxOrder);
						break;
					case XOR :  
						iBdd = ((AlgPBDD)_algBDD).xor(iTmp, iArg, maxOrder);
						break;
					case IFF :  
						iBdd = ((AlgPBDD)_algBDD).biimp(iTmp, iArg, maxOrder);
						break;
				}
				_table.ref(iBdd);				
				_table.deref(iTmp);
				_table.deref(iArg);
			}
		}
		break;
		
		case VAR :
			Integer b = node.getBDDForHandler(this);
			if(b!=null) {
				if(!_table.isValidP(b))	throw new IllegalArgumentException("Bad BDD for variable : "+node.getName()+"   (iBDD="+b+")");
				iBdd = _table.ref(b);
			} else if(node.isLeaf()) {
				// Leaf and reused VAR diagrams are recorded exactly as in computeBDD_rec, so both
				// walks share one record per node.
				iBdd = _table.ref(_algBDD.mk(node.getIndice(), _table._zero, _table._one));
				recordBDD(node,iBdd);
			} else {				
				iBdd = computePBDD_rec(node.getChildren().get(0),maxOrder);
				recordBDD(node,iBdd);
			}
			break;
		
		case TRUE :
			iBdd = _table.getOne();
			break;
		case FALSE :
			iBdd = _table.getZero();
			break;
	
		case NOT :
		{
			int iChild = computePBDD_rec(node.getChildren().get(0),maxOrder);
			iBdd = _table.ref(_algBDD.not(iChild));
			_table.deref(iChild);
		}
		break;
		
		case ITE :
		{
			int iIf = computePBDD_rec(node.getChildren().get(0),maxOrder);
			int iThen = computePBDD_rec(node.getChildren().get(1),maxOrder);
			int iElse = computePBDD_rec(node.getChildren().get(2),maxOrder);
			iBdd = ((AlgPBDD)_algBDD).ite(iIf, iThen, iElse,maxOrder);
			_table.ref(iBdd);
			_table.deref(iIf);
			_table.deref(iThen);
			_table.deref(iElse);
		}
		break;
		
		case IMPLY :
		{
			int iLeft = computePBDD_rec(node.getChildren().get(0),maxOrder);
			int iRight = computePBDD_rec(node.getChildren().get(1),maxOrder);
			iBdd = ((AlgPBDD)_algBDD).imp(iLeft, iRight, maxOrder);
			_table.ref(iBdd);
			_table.deref(iLeft);
			_table.deref(iRight);	
		}
		break;		
		
	    case ATLEAST:
		{
	    	int iTmp = computeBDDAtLeast(node);
	    	// At-least, cardinality and quantifier diagrams are built with the shared helpers and
	    	// then passed through truncated with maxOrder. The untruncated intermediate result is
	    	// released afterwards.
	    	iBdd = _table.ref(((AlgPBDD)_algBDD).truncated(iTmp,maxOrder));
			_table.deref(iTmp);
		}
		break;
	    case CARDINALITY:
		{
	    	int iTmp = computeBDDCardinality(node);
	    	iBdd = _table.ref(((AlgPBDD)_algBDD).truncated(iTmp,maxOrder));
			_table.deref(iTmp);
		}
		break;
	    case EXISTS:
	    case FORALL:
		{
	    	int iTmp = computeBDDQuantify(node);
	    	iBdd = _table.ref(((AlgPBDD)_algBDD).truncated(iTmp, maxOrder));
			_table.deref(iTmp);
		}
		break;
		default : 
			throw new IllegalArgumentException("Operateur actuellement non code : "+node.getType()); 
		}
		return iBdd;		
	}
	
	protected void prepareComputePr(AlbiNode node) {
		verifyComputeBDD(node);
	}
	
	/**
	 * Calcule et renvoie la probabilités d'une variable F.
	 * @return La probabilité d'une variable.
	 */
	public double computePr(final AlbiNode F) {
		this.prepareComputePr(F);
		// The diagram is expanded from its root. computePr_rec does not take references, so the
		// recorded diagram must stay alive during the walk.
		return computePr_rec(getBDDOf(F),_operationCache);
	}		
	
	private double computePr_rec(int F, BDDCacheOperationAbstract operationCache) {
		// Terminals end the expansion, so a constant formula costs no cache lookup.
		if (F==_table._zero) return 0;
		if (F==_table._one) return 1;
		
		if (operationCache.lookupDoubleTimed(BDDCacheOperationAbstract.CACHE_PR,F,0))
			return operationCache.doubleAnswer;
	
		// The top variable index maps back to its leaf, whose distribution value is P(x = 1).
		AlbiNode leaf = _store.getNodeForIndice(_table.getVarP(F));
		assert(leaf.getDistribution() != null) : "No distribution for leaf : " + leaf.getName();
		
		double p_x = leaf.getDistribution().getValue();
		
		// Shannon expansion: P(F) = (1-p)·P(F0) + p·P(F1). For example, with p = 0.2, F0 false and
		// F1 true, the result is 0.8·0 + 0.2·1 = 0.2.
		double ret = (1-p_x)*computePr_rec(_table.getPolarizedF0(F),operationCache) + p_x*computePr_rec(_table.getPolarizedF1(F),operationCache);
		
		// Results are memoised under CACHE_PR and F. The cache is passed in so computeMIF1 can use
		// a separate cache while a probability is temporarily changed.
		operationCache.insertDoubleTimed(BDDCacheOperationAbstract.CACHE_PR, F, 0, ret);
		return ret;	
	}
	
	/**
	 * @return Renvoi la probabilité conditionnelle P( this / var (=/!=) 1).
	 */
    public double computeCPr(final AlbiNode S, final AlbiNode e, final boolean positive) {			
		this.prepareComputePr(S);
		assert(e.isLeaf());
		// This branch is reached only when assertions are disabled. A zero P(e) makes the division
		// give NaN or infinity.
		if(!e.isLeaf()) {
			// cas détecté seulement si on a pas activé les asserts !
			int iS = getBDDOf(S);
			// P(S | e) = P(S and e) / P(e), where the negated index stands for the event e = 0.
			int ie = positive ? getBDDOf(e) : BDDTable.negate(getBDDOf(e));
			return computePrAnd_rec(iS,ie) / computePr_rec(ie,_operationCache);				
		} else {
			int ie = getBDDOf(e);
			// For a leaf, only its variable index is needed, and the conditional probability is
			// read directly from S's diagram.
			int ve = _table.getVar(ie); //indice de la variable conditionnning
			return computeCPr3_rec(getBDDOf(S), ve, positive);
		}	
    }

    // P(F/x=1) (positive = true) ou P(F/x=0) (positive = false)
    // x est spécifié par son indice de variable.
    private double computeCPr3_rec(int F, int vie, boolean positive) {
		if (F==_table._zero) return 0;
		if (F==_table._one) return 1;		
		
		// Works on the uncomplemented index, so F and its negation share one cache entry. The
		// final line turns the stored value r into 1 - r for the negation.
		int FPlus = BDDTable.isNegate(F)?BDDTable.negate(F):F;  
		double result = 0;
		// Separate cache tags keep the x = 1 and x = 0 results apart for the same (F, variable)
		// pair.
		char op = positive?BDDCacheOperationAbstract.CACHE_CPR:BDDCacheOperationAbstract.CACHE_CQR;
		if (_operationCache.lookupDoubleTimed(op,FPlus,vie))
		{
			result = _operationCache.doubleAnswer;
		} else {
			int vf = _table.getVar(FPlus);
			// The comparisons rely on variables deeper in the diagram having larger indices.
			// Reaching x fixes its value, and passing it means F no longer depends on x.
			if(vf==vie) {
				if(positive) {
					// Pr(F/x) = F|x=true
					result = computePr_rec(_table.getF1(FPlus),_operationCache);
				} else {
					// Pr(F/!x) = F|x=false
					result = computePr_rec(_table.getF0(FPlus),_operationCache);
				}
			} else if(vf>vie) {
				// F ne dépend pas de x : Pr(F/x) = Pr(F)
				result =  computePr_rec(FPlus,_operationCache);
			} else { // vf<vie
				AlbiNode leaf = _store.getNodeForIndice(vf);
				assert(leaf.getDistribution() != null) : "No distribution for leaf : " + leaf.getName();
				double p_x = leaf.getDistribution().getValue();
				// Above x, expansion continues as in computePr_rec, using the leaf probability of
				// the top variable.
				result = (1-p_x) * computeCPr3_rec(_table.getF0(FPlus),vie,positive) + p_x * computeCPr3_rec(_table.getF1(FPlus),vie,positive);
			}
			
			_operationCache.insertDoubleTimed(op,FPlus,vie,result);
		}
		return (FPlus == F) ? result : 1-result;
	}

	/**
	 * Calcule la probabilité de la variables S ET la variable C.
	 * @return La probabilité de S et C
	 */
    public double computePrAnd(AlbiNode S, AlbiNode C) {
    	this.prepareComputePr(S);
    	this.prepareComputePr(C);
    	return computePrAnd_rec(getBDDOf(S),getBDDOf(C));
    }
    
    private double computePrAnd_rec(int S, int C) {
        // Either operand being false gives 0, and both being true gives 1. A single true operand
        // reduces to computePr_rec below.
        if (S == _table._zero || C == _table._zero) return 0;
        if (S == _table._one && C == _table._one) return 1.0;
        
        if (_operationCache.lookupDoubleTimed(BDDCacheOperationAbstract.CACHE_PRAND,S,C))
            return _operationCache.doubleAnswer;
        
        double result = 0;
        
        if (C == _table._one) {
            result = computePr_rec(S,_operationCache);
        } else if ( S == _table._one) {
            result =  computePr_rec(C,_operationCache);
        } else {
        	int x = _table.getVarP(S);
        	int y = _table.getVarP(C);
        	// Only the operand whose top variable index is smaller is expanded. For example, with
        	// S on variable 2 and C on variable 4, S is split on variable 2 and C is passed down
        	// unchanged.
        	if(x>y) {
        		AlbiNode leaf = _store.getNodeForIndice(y);
                assert(leaf.getDistribution() != null) : "No distribution for leaf : " + leaf.getName();
                
                double p_y = leaf.getDistribution().getValue();
                
            	result = (1-p_y)*computePrAnd_rec(S            ,_table.getPolarizedF0(C)) + p_y* computePrAnd_rec(S            ,_table.getPolarizedF1(C));
        	} else {
        		AlbiNode leaf = _store.getNodeForIndice(x);
                assert(leaf.getDistribution() != null) : "No distribution for leaf : " + leaf.getName();
                
                double p_x = leaf.getDistribution().getValue();
        		
        		if(x==y) {
        			// On a shared top variable, both operands are split on the same branch, so
        			// they are evaluated under one value of the variable.
        			result = (1-p_x)*computePrAnd_rec(_table.getPolarizedF0(S),_table.getPolarizedF0(C)) + p_x*computePrAnd_rec(_table.getPolarizedF1(S),_table.getPolarizedF1(C));
        		} else { // x<y
        			result = (1-p_x)*computePrAnd_rec(_table.getPolarizedF0(S),C)                        + p_x*computePrAnd_rec(_table.getPolarizedF1(S),C);        		        		
        		}
        	}
        }
        _operationCache.insertDoubleTimed(BDDCacheOperationAbstract.CACHE_PRAND, S, C,result);
        return result;
    }
    
    public double computeMIF(AlbiNode F, AlbiNode e) {	
		this.prepareComputePr(F);
		assert(e.isLeaf());
		assert(e.getDistribution() != null) : "No distribution for leaf : " + e.getName();
		// Any value other than MIF_ALGO_3_BDD and MIF_ALGO_2_COFACTOR, including an unset
		// property, selects the finite-difference method.
		int algo = getIntegerProperty(AlbiComputeIF.PROP_MIF_ALGO , AlbiComputeIF.MIF_ALGO_1_PARTIAL_DERIVATE);
		switch(algo) {
		case AlbiComputeIF.MIF_ALGO_3_BDD:
			return this.computeMIF3(F, e);
		case AlbiComputeIF.MIF_ALGO_2_COFACTOR:
			return this.computeMIF2(F, e);
		case AlbiComputeIF.MIF_ALGO_1_PARTIAL_DERIVATE:
		default:
			return this.computeMIF1(F, e);
		}
    }
    
    private final double computeMIF1(AlbiNode F, AlbiNode e) {
		// Variation finie de la probabilité de la feuille :
		// =>  (p(f{pi+Oi} - p(f{pi}))/Oi.
    	
    	int iF = getBDDOf(F);
    	int ie = getBDDOf(e);
    	   
    	if (_operationCache.lookupDoubleTimed(BDDCacheOperationAbstract.CACHE_MIF1,iF,ie))
			return _operationCache.doubleAnswer;	

		double prOld = computePr_rec(iF,_operationCache);
		double pxOld = e.getDistribution().getValue();
		// The step is 1% of p: 0.5 becomes 0.505. At 0 it becomes 0.0001, at 1 it becomes 0.9999
		// (a step downward), and above 0.95 it moves halfway to 1, so 0.98 becomes 0.99.
		double pxNew = pxOld * 1.01; 
		if(pxOld==0.d)
			pxNew = 0.0001;
		else if(pxOld==1.d)
			pxNew = 0.9999;
		else if(pxOld>0.95)
			pxNew = (1+pxOld)/2;
		e.getDistribution().setValue(pxNew);
		
		// The shifted probability is evaluated with a fresh cache so the shared cache keeps only
		// values for the unchanged distribution. The leaf value is restored right after.
		BDDCacheDouble operationCache = new BDDCacheDouble();
		double prNew = computePr_rec(iF,operationCache);
		e.getDistribution().setValue(pxOld);
				
		// The quotient is the finite difference. For example, probabilities 0.30 and 0.303 for p =
		// 0.5 and 0.505 give 0.003 / 0.005 = 0.6.
		double result = (prNew - prOld)/(pxNew - pxOld);
		
		_operationCache.insertDoubleTimed(BDDCacheOperationAbstract.CACHE_MIF1, iF, ie, result);
		return result;  
    }
    
    private final double computeMIF2(AlbiNode F, AlbiNode e) {
		// Probabilité du cofacteur exclusif de F sur la feuille e.
    	int iF = getBDDOf(F);
    	int ie = getBDDOf(e);
    	
    	if (_operationCache.lookupDoubleTimed(BDDCacheOperationAbstract.CACHE_MIF2,iF,ie))
			return _operationCache.doubleAnswer;	
    	
		// Uses the variable index of e's diagram, and the cofactor gets its own reference while
		// its probability is computed.
		int iCofExc = _algBDD.cofactor_exclusif(iF,_table.getVar(ie),true);
		_table.ref(iCofExc);
    	
		double result = computePr_rec(iCofExc,_operationCache);
		_table.deref(iCofExc);
		
		_operationCache.insertDoubleTimed(BDDCacheOperationAbstract.CACHE_MIF2, iF, ie, result);
		return result;
    }

    private double computeMIF3(AlbiNode F, AlbiNode e) {

    	this.prepareComputePr(F);
    	this.prepareComputePr(e);
    	return computeMIF3_rec(getBDDOf(F),getBDDOf(e));
    }
    
    private double computeMIF3_rec(int F, int e) {
        // A constant F does not depend on e, so its derivative is 0.
        if (F == _table._zero || F == _table._one) return 0;
        
        if (_operationCache.lookupDoubleTimed(BDDCacheOperationAbstract.CACHE_MIF3,F,e))
            return _operationCache.doubleAnswer;
        
        double result = 0;
    	int ix = _table.getVarP(F);
    	int ie = _table.getVarP(e);
    	// At e's variable the derivative is P(F1) - P(F0). Above it the expansion continues with
    	// the leaf probabilities. Below it F no longer depends on e, so the result stays 0.
    	if(ix==ie) {
            result =  computePr_rec(this._table.getPolarizedF1(F),_operationCache) - computePr_rec(this._table.getPolarizedF0(F),_operationCache);
   		} else if(ix<ie) {        		
    		AlbiNode leaf = _store.getNodeForIndice(ix);
            assert(leaf.getDistribution() != null) : "No distribution for leaf : " + leaf.getName();
            
            double p_x = leaf.getDistribution().getValue();
            
            result = (1-p_x)*computeMIF3_rec(_table.getPolarizedF0(F),e) + p_x*computeMIF3_rec(_table.getPolarizedF1(F),e);
   		}
        
        _operationCache.insertDoubleTimed(BDDCacheOperationAbstract.CACHE_MIF3, F, e,result);
        return result;
    }
    
	/**
	 * Calcul l'importance de l'ensemble des leaf  de l'arbre actuel avec la méthode UFI.
	 * Le bdd peut être recalculé. 
	 * @return L'importance UFI de F.
	 */
	public double computeUFI(AlbiNode F) {
		if(getBooleanProperty(AlbiComputePr.PROP_UFI_NORM, false))
			return computeNormUFI(F);
		else
			return computeFastUFI(F);
	}
	
	protected double computeNormUFI(AlbiNode F) {
		this.prepareComputePr(F);		
		int iF = getBDDOf(F);
	
		if (_operationCache.lookupDoubleTimed(BDDCacheOperationAbstract.CACHE_UFI,iF,0))
			return _operationCache.doubleAnswer;	
		
		double result = 0;
		
		// A leaf's importance is its own UFI weight. Otherwise each leaf reached from F with a BDD
		// flag of at most 0 contributes MIF(F, e) × weight.
		if(F.isLeaf())
		{
			assert(F.getDistribution() != null) : "No distribution for leaf : " + F.getName();
			result = F.getDistribution().getUFIValue();			
		} else {
			Collection<Node> leaves = this._store.getExploreLeaves(Collections.singletonList((Node)F));
						
			Iterator<Node> iChild = leaves.iterator();
			
			while(iChild.hasNext()) {
				Node e = iChild.next();
				assert(e.getDistribution() != null) : "No distribution for leaf : " + e.getName();
				if(e.getBddFlag() <= 0) { //si elle est prise en compte
					double mif = computeMIF(F,e);					
					double wi = e.getDistribution().getUFIValue();
					result += (mif * wi);
				} 
			}
		}
			
		_operationCache.insertDoubleTimed(BDDCacheOperationAbstract.CACHE_UFI, iF, 0, result);
		return result;
	}
	
	
	/**
	 * Calcul l'importance UFI de F par un parcours récursif de son bdd.
	 */
	protected double computeFastUFI(AlbiNode F) {
		this.prepareComputePr(F);		
		return computeFastUFI_rec(getBDDOf(F));
    }
	
	private double computeFastUFI_rec(int F) {

		if (F==_table._zero) return 0;
		// Both terminals contribute no importance, since neither depends on any leaf.
		if (F==_table._one) return 0;
		
		if (_operationCache.lookupDoubleTimed(BDDCacheOperationAbstract.CACHE_UFI,F,0))
			return _operationCache.doubleAnswer;
		
		AlbiNode leaf = _store.getNodeForIndice(_table.getVarP(F));
		assert(leaf.getDistribution() != null) : "No distribution for leaf : " + leaf.getName();		
		double Q_c = leaf.getDistribution().getValue();
		
		double W_c = leaf.getDistribution().getUFIValue();
		
		// Both cofactors feed the probability term and the recursive importance term, as in the
		// formula comment below.
		int S0 = _table.getPolarizedF0(F);
		double Q_S0 = computePr_rec(S0,_operationCache);
		double W_S0 = computeFastUFI_rec(S0);
		
		int S1 = _table.getPolarizedF1(F);
		double Q_S1 = computePr_rec(S1,_operationCache);
		double W_S1 = computeFastUFI_rec(S1);
		
		// UFI_c(S) = W_c.(Q_S|c=1 - Q_S|c=0) + Q_c.UFI_c(S|c=1) + (1-Q_c).UFI_c(S|c=0)
		// UFI_C(S) = Q_c.UFI_c(S|c=1) + (1-Q_c).UFI_c(S|c=0)
		double result = Q_c*W_S1 + (1-Q_c)*W_S0;
		
		//E_c(S) = W_c.(Q_S|c=1 - Q_S|c=0) + UFI_c(S) 				
		if(((Node)leaf).getBddFlag()==0){
			result += W_c * (Q_S1-Q_S0);
		}
		
		// Memoised per diagram node under CACHE_UFI, with 0 as the second key.
		_operationCache.insertDoubleTimed(BDDCacheOperationAbstract.CACHE_UFI, F, 0,result);
		return result;
	}
}
