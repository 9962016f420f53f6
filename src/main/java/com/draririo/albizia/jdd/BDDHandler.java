package com.draririo.albizia.jdd;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiComputeIF;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreUser;
import com.draririo.albizia.bdd.Handler;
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

import jdd.bdd.BDD;

/**
 * Handler for a BDD package JDD.
 */
public class BDDHandler implements AlbiBDD, AlbiStoreUser, Handler {

	AlbiStore _store;

	AlbiProperties _properties = null;

	BDDExtended _bdd;

    PrCacheAbstract _resultCache;

	Map<Integer, Node> _bddToLeaf;

	public AlbiNode getAlbiNode(int iBdd) {
		return _bddToLeaf.get(iBdd);
	}

	Node getNode(int iBdd) {
		return _bddToLeaf.get(iBdd);
	}

	BDD getJBDD() {
		return _bdd;
	}

    public int getIndexOf(AlbiNode node) {
		if (! (node instanceof Node)) {
			throw new IllegalArgumentException("Internal error : var is not Node");
		}
		Integer idx = ((Node)node).getBDDForHandler(this);
		if (idx == null) {
			throw new IllegalArgumentException("BDD not compute for var");
		}
		if (idx != 0 && idx != 1 && ! _bdd.isValid(idx)) {
			throw new IllegalArgumentException("BDD var is no valid");
		}
		return idx;
	}

	public AlbiBDD getBDD() {
		return this;
	}

	public BDDHandler(AlbiStore store) {
		_store = store;
		_store.addUser(this);
	}

	public AlbiStore getStore() {
		return _store;
	}

	public void dispose() {
		_store.removeUser(this);
		_resultCache = null;
		clearBDD();
		_store = null;
	}
	/**
	 * Positionner à vrai un biais debug pour une trace d'appel à {@link #clearBDD}<p>
	 */
	public static boolean _verbose = false;
	static int _cptClearBDD = 0;

	private void clearBDD() {
		if (_bdd == null) {
			return;
		}
		_resultCache = null;
		for (Node node : _bddToLeaf.values()) {
			node.removeBDDForHandler(this);
		}
		for (AlbiNode node : _store.getVariables().values()) {
			if (((Node) node).getBDDForHandler(this) != null) {
				((Node) node).removeBDDForHandler(this);
			}
		}
		_bddToLeaf.clear();
		_bdd.cleanup();
		_bdd = null;
		if (_verbose) {
			System.out.println("ClearBDD : "+(_cptClearBDD++));
		}
	}

	public void dataChanged(AlbiStore src, AlbiStoreUser.Type change) {
		switch (change) {
		case CHG_FORMULA :
			_resultCache = null;
			clearBDD();
			break;
		case CHG_DISTRIBUTION :
		case CHG_PARAMETER :
		case CHG_TIME :
			if (_resultCache != null) {
				_resultCache.changeTime();
			}
			break;
		}
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		if (_properties != null) {
			return _properties.getBooleanProperty(key, defaultValue);
		}
		return defaultValue;
	}

	public int getIntegerProperty(String key, int defaultValue) {
		if (_properties != null) {
			return _properties.getIntegerProperty(key, defaultValue);
		}
		return defaultValue;
	}

	public double getDoubleProperty(String key, double defaultValue) {
		if (_properties != null) {
			return _properties.getDoubleProperty(key, defaultValue);
		}
		return defaultValue;
	}

	public void defineProperties(AlbiProperties prop) {
		if (prop != null && _properties != null) {
			throw new IllegalStateException("Properties must be already define.");
		}
		_properties = prop;
	}

	protected static final String PROPERTY_PATH = BDDHandler.class.getPackage().getName();
	protected static String PROPERTY_NODESIZE = PROPERTY_PATH+".config.nodesize";
	protected static String PROPERTY_CASHSIZE = PROPERTY_PATH+".config.cachesize";

	void prepareBDD(Map<String, ? extends AlbiNode> vars, Collection<AlbiNode> roots) {
		if (_bdd == null) {
			// default
			int nodeSize = Math.max(1000, vars.size() * 100);
			int cacheSize = Math.max(1000, vars.size() * 10);
			if (System.getProperty(PROPERTY_NODESIZE) != null) {
				int tmpSize = Integer.getInteger(PROPERTY_NODESIZE);
				if (tmpSize > 32) {
					nodeSize = tmpSize;
				}
			}
			if (System.getProperty(PROPERTY_CASHSIZE) != null) {
				int tmpSize = Integer.getInteger(PROPERTY_CASHSIZE);
				if (tmpSize > 32) {
					cacheSize = tmpSize;
				}
			}
			_bdd = new BDDExtended(nodeSize, cacheSize);
			_bddToLeaf = new HashMap<Integer, Node> ();
		}

		// Declaration des variables
		List<? extends AlbiNode> leaves = _store.getSortedLeaves(roots);
		for (AlbiNode leaf : leaves) {
			assert leaf instanceof Node;
			Node node = (Node) leaf;
			if (node.getBDDForHandler(this) == null) {
				int iBdd = _bdd.createVar();
				_bddToLeaf.put(_bdd.getVar(iBdd), node);
				node.addBDDForHandler(this, iBdd);
			}
		}
	}

	protected void verifyComputeBDD(AlbiNode node) {
		if (_bdd == null) {
			computeBDD(Collections.singleton(node));
			if (_bdd == null) {
				throw new IllegalArgumentException("BDD not compute");
			}
		} else {
			Integer idx = ((Node)node).getBDDForHandler(this);
			if (idx == null) {
				computeBDD(Collections.singleton(node));
			}
		}
	}

	/**
	 * Does nothing: the BDDs are computed on demand.
	 */
	public void computeBDD() {
	}

	Collection<AlbiNode> convertToNode(Set<String> roots) {
		List<AlbiNode> result = new ArrayList<AlbiNode>(roots.size());
		Map<String, ? extends AlbiNode> vars = _store.getVariables();
		for (String root : roots) {
			AlbiNode node = vars.get(root);
			assert node instanceof Node;
			if (node != null) {
				result.add(node);
			}
		}

		return result;
	}

	public void computeBDD(Set<String> roots) {
		computeBDD(convertToNode(roots));
	}

	/**
	 * Calcul le BDD des racines (Node ou Variable) données.
	 */
	void computeBDD(Collection<AlbiNode> roots) {
		Map<String, ? extends AlbiNode> vars = _store.getVariables();
		prepareBDD(vars, roots);

		try {
			for (AlbiNode node : roots) {
				assert node instanceof Node;
					int iBdd = computeBDD_rec((Node) node);
					System.out.println("size("+node.getName()+") = "+_bdd.nodeCount(iBdd));
					_bdd.showStats();
			}
		} catch (OutOfMemoryError ex) {
			clearBDD();
			throw ex;
		} catch (Error ex) {
			clearBDD();
			throw ex;
		}
	}



	private int computeBDD_rec(Node node) {
		switch (node.getType()) {
		case VAR : {
			Integer iHashBdd = node.getBDDForHandler(this);
			if (iHashBdd != null) {
				if (! _bdd.isValid(iHashBdd)) {
					throw new IllegalArgumentException(
							"Bad BDD for variable : "+node.getName()+
							"   (iBDD="+iHashBdd+")");
				}
				return _bdd.ref(iHashBdd);
			}
			int iBdd = _bdd.ref(computeBDD_rec(node.getChildren().get(0)));
			node.addBDDForHandler(this, iBdd);
			return iBdd;
		}
		case TRUE :
			return _bdd.getOne();
		case FALSE :
			return _bdd.getZero();
		case NOT: {
			int iChild = computeBDD_rec(node.getChildren().get(0));
			int iBdd = _bdd.ref(_bdd.not(iChild));
			_bdd.deref(iChild);
			return iBdd;
		}
		case ITE: {
			int iIf = computeBDD_rec(node.getChildren().get(0));
			int iThen = computeBDD_rec(node.getChildren().get(1));
			int iElse = computeBDD_rec(node.getChildren().get(2));
			int iBdd = _bdd.ref(_bdd.ite(iIf, iThen, iElse));
			_bdd.deref(iIf);
			_bdd.deref(iThen);
			_bdd.deref(iElse);
			return iBdd;
		}
		case IMPLY: {
			int i1 = computeBDD_rec(node.getChildren().get(0));
			int i2 = computeBDD_rec(node.getChildren().get(1));
			int iBdd = _bdd.ref(_bdd.imp(i1, i2));
			_bdd.deref(i1);
			_bdd.deref(i2);
			return iBdd;
		}
		case AND:
		case NAND:
		case OR:
		case NOR:
		case XOR:
		case IFF: {
			Iterator<Node> iChild = node.getChildren().iterator();
			int iBdd = computeBDD_rec(iChild.next());
			while (iChild.hasNext()) {
				int iTmp = iBdd;
				int iArg = computeBDD_rec(iChild.next());
				switch (node.getType()) {
				case AND : iBdd = _bdd.and(iTmp, iArg); break;
				case NAND: iBdd = _bdd.nand(iTmp, iArg); break;
				case OR  : iBdd = _bdd.or(iTmp, iArg); break;
				case NOR : iBdd = _bdd.nor(iTmp, iArg); break;
				case XOR : iBdd = _bdd.xor(iTmp, iArg); break;
				case IFF : iBdd = _bdd.biimp(iTmp, iArg); break;
				}
				_bdd.ref(iBdd);
				_bdd.deref(iTmp);
				_bdd.deref(iArg);
			}
			return iBdd;
		}
		case ATLEAST :
			return computeBDDAtLeast(node);
		case CARDINALITY :
			return computeBDDCardinality(node);
		case EXISTS :
		case FORALL :
			return computeBDDQuantify(node);
		default: throw new IllegalArgumentException("Operateur actuellement non code : "+node.getType());
		}
	}

	private int computeBDDQuantify(Node var) {
		int iBdd = -1;
		int iFormulae = -1;
		int iCube = -1;

		Iterator<Node> iChild = var.getChildren().iterator();
		iCube = computeBDD_rec(iChild.next());
		while (iChild.hasNext()) {
			Node child = iChild.next();
			if (iChild.hasNext()) { // quantified variable
				int iTmp = iCube;
				int iArg = computeBDD_rec(child);
				iCube=_bdd.ref(_bdd.and(iTmp, iArg));
				_bdd.deref(iTmp);
				_bdd.deref(iArg);
			} else { // formula
				iFormulae = computeBDD_rec(child);
			}
		}

		if (var.getType() == AlbiNode.Type.EXISTS) {
			iBdd = _bdd.ref(_bdd.exists(iFormulae, iCube));
		} else {
			iBdd = _bdd.ref(_bdd.forall(iFormulae, iCube));
		}
		_bdd.deref(iFormulae);
		_bdd.deref(iCube);
		return iBdd;
	}

	static class HashOperationAtleast {
		int _len;
		int _min;
		HashOperationAtleast(int len, int min) {
			_len = len;
			_min = min;
		}
		public int hashCode() {
			return (_len << 16) ^ (_min & ~((1<<16)-1));
		}
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (obj == this) {
				return true;
			}
			if (! (obj instanceof HashOperationAtleast)) {
				return false;
			}
			if (((HashOperationAtleast)obj)._len != this._len) {
				return false;
			}
			if (((HashOperationAtleast)obj)._min != this._min) {
				return false;
			}
			return true;
		}

	}

	private int computeBDDAtLeast(Node var) {
		List<Node> args = var.getChildren();
		int min = Integer.parseInt(var.getAttribute(Node.ATTR_ATLEAST));
		int iArgs[] =new int[args.size()]; 
		for (int i=0; i<iArgs.length; i++) {
			iArgs[i] = computeBDD_rec(args.get(i));
		}
		
		Map<HashOperationAtleast, Integer> cacheAtLeast = new HashMap<HashOperationAtleast, Integer>();
		int result = _bdd.ref(computeBDDAtLeast_rec(1, min, iArgs.length, iArgs, cacheAtLeast));
		for (int i=0; i<iArgs.length; i++) {
			_bdd.deref(iArgs[i]);
		}
		for (int iBdd: cacheAtLeast.values()) {
			_bdd.deref(iBdd);
		}
		return result;
	}
	
	private int computeBDDAtLeast_rec(int idx, int min, int len, int[] args, Map<HashOperationAtleast, Integer> cacheAtLeast) {
		if (min > len) {
			return _bdd.getZero();
		} else if (min <= 0) {
			return _bdd.getOne();
		}
		HashOperationAtleast cacheKey = new HashOperationAtleast(len, min); 
		Integer cacheValue = cacheAtLeast.get(cacheKey);
		if (cacheValue != null) {
			return cacheValue;
		}
		
		int G = _bdd.ref(args[idx-1]);
		int at1 = _bdd.ref(computeBDDAtLeast_rec(idx+1, min-1, len-1, args, cacheAtLeast));
		
		int and = _bdd.ref(_bdd.and(G, at1));
		_bdd.deref(G);
		_bdd.deref(at1);
		
		int at2 = _bdd.ref(computeBDDAtLeast_rec(idx+1, min, len-1, args, cacheAtLeast));
		
		int result = _bdd.ref(_bdd.or(and, at2));
		_bdd.deref(and);
		_bdd.deref(at2);
		
		cacheAtLeast.put(cacheKey, result);
		return result;
	}
	
	
	static class HashOperationCardinality {
		int _len;
		int _min;
		int _width;
		HashOperationCardinality(int len, int min, int width) {
			_len = len;
			_min = min;
			_width = width;
		}
		public int hashCode() {
			return (_len << 22) ^ ( (_min << 11) & ~((1<<21)-1)) ^ (_width & ~((1<<10)-1));
		}
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (obj == this) {
				return true;
			}
			if (! (obj instanceof HashOperationCardinality)) {
				return false;
			}
			if (((HashOperationCardinality)obj)._len != this._len) {
				return false;
			}
			if (((HashOperationCardinality)obj)._min != this._min) {
				return false;
			}
			if (((HashOperationCardinality)obj)._width != this._width) {
				return false;
			}
			return true;
		}
		
	}
	private int computeBDDCardinality(Node var) {
		List<Node> args = var.getChildren();
		int min = Integer.parseInt(var.getAttribute(Node.ATTR_ATLEAST));
		int max = Integer.parseInt(var.getAttribute(Node.ATTR_ATMOST));
		int iArgs[] =new int[args.size()]; 
		for (int i=0; i<iArgs.length; i++) {
			iArgs[i] = computeBDD_rec(args.get(i));
		}

		Map<HashOperationCardinality, Integer> cacheCardinality = new HashMap<HashOperationCardinality, Integer>();
		
		int result = _bdd.ref(computeBDDCardinality_rec(1, min, max, iArgs.length, iArgs, cacheCardinality));
		for (int i=0; i<iArgs.length; i++) {
			_bdd.deref(iArgs[i]);
		}
		for (int iBdd: cacheCardinality.values()) {
			_bdd.deref(iBdd);
		}
		return result;
	}
	
	private int computeBDDCardinality_rec(int idx, int min, int max, int len, int[] args, Map<HashOperationCardinality, Integer> cacheCardinality) {
		if (min > len) {
			return _bdd.getZero();
		} else if (max < 0) {
			return _bdd.getZero();
		} else if (min > max) {
			return _bdd.getZero();
		} else if (min <= 0 && max >= len) {
			return _bdd.getOne();
		}
		HashOperationCardinality cacheKey = new HashOperationCardinality(len, min, max-min); 
		Integer cacheValue = cacheCardinality.get(cacheKey);
		if (cacheValue != null) {
			return cacheValue;
		}
		
		int F = _bdd.ref(args[idx-1]);
		int G = _bdd.ref(computeBDDCardinality_rec(idx+1, (min <= 0) ? 0 : min-1, max-1, len-1, args, cacheCardinality));
		int H = _bdd.ref(computeBDDCardinality_rec(idx+1, min, max, len-1, args, cacheCardinality));
		
		int result = _bdd.ref(_bdd.ite(F, G, H));
		_bdd.deref(F);
		_bdd.deref(G);
		_bdd.deref(H);
		
		
		cacheCardinality.put(cacheKey, result);
		return result;
	}

	/*
	 * PBDD
	 */

	public void computePBDD(Set<String> roots, short maxOrder) {
		Map<String, ? extends AlbiNode> vars = _store.getVariables();
		prepareBDD(vars, convertToNode(roots));
		try {
			for (String root : roots) {
				AlbiNode node = vars.get(root);
				assert node instanceof Node;
				if (node != null) {
					computePBDD_rec((Node) node, maxOrder);
				}
			}
		} catch (OutOfMemoryError ex) {
			clearBDD();
			throw ex;
		} catch (Error ex) {
			clearBDD();
			throw ex;
		}
	}

	private int computePBDD_rec(Node var, short maxOrder) {
		switch (var.getType()) {
		case VAR :
			Integer iHashBdd = var.getBDDForHandler(this);
			if (iHashBdd != null) {
				if (! _bdd.isValid(iHashBdd)) {
					throw new IllegalArgumentException(
							"Bad BDD for variable : "+var.getName()+
							"   (iBDD="+iHashBdd+")");
				}
				return _bdd.ref(iHashBdd);
			}
			int iBdd = _bdd.ref(computePBDD_rec(var.getChildren().get(0), maxOrder));
			var.addBDDForHandler(this, iBdd);
			return iBdd;
		case TRUE :
			return _bdd.getOne();
		case FALSE :
			return _bdd.getZero();
		case NOT: {
			int iChild = computePBDD_rec(var.getChildren().get(0), maxOrder);
			iBdd = _bdd.ref(_bdd.not(iChild));
			_bdd.deref(iChild);
			return iBdd;
		}
		case ITE: {
			int iIf = computePBDD_rec(var.getChildren().get(0), maxOrder);
			int iThen = computePBDD_rec(var.getChildren().get(1), maxOrder);
			int iElse = computePBDD_rec(var.getChildren().get(2), maxOrder);
			int iArg1 = _bdd.ref(_bdd.pbdd_and(iIf, iThen, maxOrder));
			_bdd.deref(iThen);
			int iNot = _bdd.ref(_bdd.not(iIf));
			_bdd.deref(iIf);
			int iArg2 = _bdd.ref(_bdd.pbdd_and(iNot, iElse, maxOrder));
			_bdd.deref(iNot);
			_bdd.deref(iElse);
			iBdd = _bdd.ref(_bdd.pbdd_or(iArg1, iArg2, maxOrder));
			_bdd.deref(iArg1);
			_bdd.deref(iArg2);
			return iBdd;
		}
		case IMPLY: {
			// A => B >> (!A || B)
			int i1 = computePBDD_rec(var.getChildren().get(0), maxOrder);
			int i2 = computePBDD_rec(var.getChildren().get(1), maxOrder);
			int iNot = _bdd.ref(_bdd.not(i1));
			_bdd.deref(i1);
			iBdd = _bdd.ref(_bdd.pbdd_or(iNot, i2, maxOrder));
			_bdd.deref(iNot);
			_bdd.deref(i2);
			return iBdd;
		}
		case ATLEAST: {
			int iTmp = computeBDDAtLeast(var);
			iBdd = _bdd.ref(_bdd.pbdd_truncated(iTmp, maxOrder));
			_bdd.deref(iTmp);
			return iBdd;
		}
		case CARDINALITY: {
			int iTmp = computeBDDCardinality(var);
			iBdd = _bdd.ref(_bdd.pbdd_truncated(iTmp, maxOrder));
			_bdd.deref(iTmp);
			return iBdd;
		}
		case EXISTS:
		case FORALL: {
			int iTmp = computeBDDQuantify(var);
			iBdd = _bdd.ref(_bdd.pbdd_truncated(iTmp, maxOrder));
			_bdd.deref(iTmp);
			return iBdd;
		}
		case AND:
		case NAND:
		case OR:
		case NOR:
		case XOR:
		case IFF: {
			Iterator<Node> iChild = var.getChildren().iterator();
			iBdd = computePBDD_rec(iChild.next(), maxOrder);
			while (iChild.hasNext()) {
				int iTmp = iBdd;
				int iArg = computePBDD_rec(iChild.next(), maxOrder);
				switch (var.getType()) {
				case AND :
					iBdd = _bdd.ref(_bdd.pbdd_and(iTmp, iArg, maxOrder));
					break;
				case NAND: {
					int iOp = _bdd.ref(_bdd.pbdd_and(iTmp, iArg, maxOrder));
					iBdd = _bdd.ref(_bdd.not(iOp));
					_bdd.deref(iOp);
					break;
				}
				case OR  :
					iBdd = _bdd.ref(_bdd.pbdd_or(iTmp, iArg, maxOrder));
					break;
				case NOR : {
					int iArg1 = _bdd.ref(_bdd.not(iTmp));
					int iArg2 = _bdd.ref(_bdd.not(iArg));
					iBdd = _bdd.ref(_bdd.pbdd_and(iArg1, iArg2, maxOrder));
					_bdd.deref(iArg1);
					_bdd.deref(iArg2);
					break;
				}
				case XOR : {
					// (!A && B) || (A && !B)
					int iNot = _bdd.ref(_bdd.not(iTmp));
					int iArg1 = _bdd.ref(_bdd.pbdd_and(iNot, iArg, maxOrder));
					_bdd.deref(iNot);
					iNot = _bdd.ref(_bdd.not(iArg));
					int iArg2 = _bdd.ref(_bdd.pbdd_and(iTmp, iNot, maxOrder));
					_bdd.deref(iNot);
					iBdd = _bdd.ref(_bdd.pbdd_or(iArg1, iArg2, maxOrder));
					_bdd.deref(iArg1);
					_bdd.deref(iArg2);
					break;
				}
				case IFF : {
					// (!A || B) && (A || !B)
					int iNot = _bdd.ref(_bdd.not(iTmp));
					int iArg1 = _bdd.ref(_bdd.pbdd_or(iNot, iArg, maxOrder));
					_bdd.deref(iNot);
					iNot = _bdd.ref(_bdd.not(iArg));
					int iArg2 = _bdd.ref(_bdd.pbdd_or(iTmp, iNot, maxOrder));
					_bdd.deref(iNot);
					iBdd = _bdd.ref(_bdd.pbdd_and(iArg1, iArg2, maxOrder));
					_bdd.deref(iArg1);
					_bdd.deref(iArg2);
					break;
				}
				}
				_bdd.deref(iTmp);
				_bdd.deref(iArg);
			}
			return iBdd;
		}
		default: throw new IllegalArgumentException("Operateur actuellement non code : "+var.getType());
		}
	}

	protected void prepareComputePr(AlbiNode node) {
		verifyComputeBDD(node);
		if (_resultCache == null) {
			_resultCache = createCache("Pr");
		}
	}

    protected PrCacheAbstract createCache(String name) {
    	return new PrCache();
    }


	/* Probability
	 * Probability computation for fault trees from their BDD.
	 *
	 * Assumes that the operands are independent
	 */
	/**
	 * Calcule la probabilité du nœud donné.
	 */
	public double computePr(AlbiNode F) {
		prepareComputePr(F);
		return computePr_rec(_resultCache, getIndexOf(F));
	}

	private double computePr_rec(PrCacheAbstract dc, int F) {
		if (F == 0) {
			return 0;
		}
		if (F == 1) {
			return 1;
		}

		if (dc.lookup(PrCacheAbstract.CACHE_PR, F, 0)) {
			return dc.answer;
		}

		int hash = dc.hash_value;
		AlbiNode leaf = getAlbiNode(_bdd.getVar(F));

		assert leaf.getDistribution() != null : "No distribution for leaf : "+leaf.getName();

		double p_x = leaf.getDistribution().getValue();
		double ret = (1.0 - p_x) * computePr_rec(dc, _bdd.getLow(F))
					+ p_x * computePr_rec(dc, _bdd.getHigh(F));

		dc.insert(hash, PrCacheAbstract.CACHE_PR, F, 0, ret);
		return ret;
	}

	public double computeCPr(AlbiNode F, AlbiNode e, boolean positive) {
		prepareComputePr(F);
		double result;

		assert e.isLeaf();

		if (! e.isLeaf()) {
			// Pr(S|C) = Pr(S&C) / Pr(C), pour une condition qui n'est pas une variable.
			int iF = getIndexOf(F);
			int ie = getIndexOf(e);
			result = computePrAnd_rec(iF, ie)
					 / computePr_rec(_resultCache, ie);
		} else {
			// Cette méthode suppose que C est un nœud de type variable.
			result = computeCPr3_rec(getIndexOf(F), getIndexOf(e), positive);
		}

		return result;
	}

	/**
	 * Probabilité de F sachant e (positive) ou non e.
	 */
	private double computeCPr3_rec(int F, int e, boolean positive) {
		if (F == 0) {
			return 0d;
		}

		if (F == 1) {
			return 1d;
		}

		if (_resultCache.lookup(positive ? PrCacheAbstract.CACHE_CPR : PrCacheAbstract.CACHE_CQR, F, e)) {
			return _resultCache.answer;
		}

		int hash = _resultCache.hash_value;

		double result = 0d;

		int ix = _bdd.getVar(F);
		int ie = _bdd.getVar(e);

		if (ix == ie) {
			if (positive) {
				result = computePr_rec(_resultCache, _bdd.getHigh(F));
			} else {
				result = computePr_rec(_resultCache, _bdd.getLow(F));
			}
		} else if (ix > ie) {
			result = computePr_rec(_resultCache, F);
		} else {
			
			AlbiNode leaf = _bddToLeaf.get(_bdd.getVar(F));
			assert leaf.getDistribution() != null : "No distribution for leaf : "+leaf.getName();

			double p_x = leaf.getDistribution().getValue();

			result = (1.0 - p_x) * computeCPr3_rec(_bdd.getLow(F), e, positive)
						+ p_x * computeCPr3_rec(_bdd.getHigh(F), e, positive);
		}

		_resultCache.insert(hash, positive ? PrCacheAbstract.CACHE_CPR : PrCacheAbstract.CACHE_CQR, F, e, result);

		return result;
	}
	/* AND probability */
	/**
	 * Calcul de la probabilité P(S&C)
	 */
	public double computePrAnd(AlbiNode S, AlbiNode C) {
		prepareComputePr(S);
		prepareComputePr(C);
		return computePrAnd_rec(getIndexOf(S), getIndexOf(C));
	}

	// P(S&C)
	private double computePrAnd_rec(int S, int C) {
		if (S == 0 || C == 0) {
			return 0;
		}

		if (S == 1 && C == 1) {
			return 1;
		}

		if (_resultCache.lookup(PrCacheAbstract.CACHE_PRAND, S, C)) {
			return _resultCache.answer;
		}

		int hash = _resultCache.hash_value;
		double result = 0;
		if (C == 1) {
			// only S, note not(BDD.one) already done
			result = computePr_rec(_resultCache, S);
		} else if (S == 1) {
			// only C, note not(BDD.one) already done
			result = computePr_rec(_resultCache, C);
		} else {
			int x = _bdd.getVar(S);
			int y = _bdd.getVar(C);
			if (x > y) {
				AlbiNode leaf = _bddToLeaf.get(y);
				assert leaf.getDistribution() != null : "No distribution for leaf : "+leaf.getName();
				double p_y = leaf.getDistribution().getValue();
				result = ((1 - p_y) * computePrAnd_rec(S, _bdd.getLow(C))
							+ p_y * computePrAnd_rec(S, _bdd.getHigh(C)));
			} else {
				AlbiNode leaf = _bddToLeaf.get(x);
				assert leaf.getDistribution() != null : "No distribution for leaf : "+leaf.getName();
				double p_x = leaf.getDistribution().getValue();

				if (x == y) {
					result = ((1 - p_x) * computePrAnd_rec(_bdd.getLow(S), _bdd.getLow(C))
								+ p_x * computePrAnd_rec(_bdd.getHigh(S), _bdd.getHigh(C)));
				} else {
					result = (1 - p_x) * computePrAnd_rec(_bdd.getLow(S), C)
								+ p_x * computePrAnd_rec(_bdd.getHigh(S), C);
				}
			}
		}

		_resultCache.insert(hash, PrCacheAbstract.CACHE_PRAND, S, C, result);

		return result;
	}

	// diff(S|e:=1,S|e:=0)
	public double computeMIF(AlbiNode F, AlbiNode e) {
		prepareComputePr(F);
		assert e.isLeaf();
		assert e.getDistribution() != null : "No distribution for leaf : "+e.getName();

		switch (getIntegerProperty(AlbiComputeIF.PROP_MIF_ALGO, AlbiComputeIF.MIF_ALGO_1_PARTIAL_DERIVATE)) {
		case AlbiComputeIF.MIF_ALGO_3_BDD :
			return computeMIF3(F, e);
		case AlbiComputeIF.MIF_ALGO_2_COFACTOR :
			return computeMIF2(F, e);
		default : // MIF_ALGO_1_PARTIAL_DERIVATE
			return computeMIF1(F, e);
		}
	}

	// Derivee
	private final double computeMIF1(AlbiNode F, AlbiNode e) {
		int iF = getIndexOf(F);
		int ie = getIndexOf(e);

		if (_resultCache.lookup(PrCacheAbstract.CACHE_MIF1, iF, ie)) {
			return _resultCache.answer;
		}
		int hash = _resultCache.hash_value;

		double prOld = computePr_rec(_resultCache, iF);
		double pxOld = e.getDistribution().getValue();
		double pxNew = pxOld * (1 + 0.01);
		if (pxOld == 0) {
			pxNew = 0.0001;
		} else if (pxOld == 1) {
			pxNew = 0.9999;
		} else if (pxOld > 0.95) {
			pxNew = (1 + pxOld)/2;
		}

		e.getDistribution().setValue(pxNew);
		PrCacheAbstract mifCache = createCache("MIF");
		double prNew = computePr_rec(mifCache, iF);
		e.getDistribution().setValue(pxOld);

		double result = (prNew - prOld)/(pxNew - pxOld);
		_resultCache.insert(hash, PrCacheAbstract.CACHE_MIF1, iF, ie, result);
		return result;
	}

	private final double computeMIF2(AlbiNode F, AlbiNode e) {
		int iF = getIndexOf(F);
		int ie = getIndexOf(e);

		if (_resultCache.lookup(PrCacheAbstract.CACHE_MIF2, iF, ie)) {
			return _resultCache.answer;
		}
		int	hash = _resultCache.hash_value;

		// attention exclu_cofactor ne compose pas bien avec _resultCache
		int iCofExc = _bdd.cofactor_exclusif(iF, _bdd.getVar(ie), true);
		_bdd.ref(iCofExc);
		double result = computePr_rec(_resultCache, iCofExc);

		_resultCache.insert(hash, PrCacheAbstract.CACHE_MIF2, iF, ie, result);
		return result;
	}

	// P(S&e:=1) - P(S&e:=0)
	private double computeMIF3(AlbiNode F, AlbiNode e) {
		prepareComputePr(F);
		prepareComputePr(e);
		return computeMIF3_rec(getIndexOf(F), getIndexOf(e));
	}

	private double computeMIF3_rec(int F, int e) {
		if (F == 0 || F == 1) {
			return 0;
		}

		if (_resultCache.lookup(PrCacheAbstract.CACHE_MIF3, F, e)) {
			return _resultCache.answer;
		}
		int hash = _resultCache.hash_value;
		double result = 0;

		int ix = _bdd.getVar(F);
		int ie = _bdd.getVar(e);
		if (ix == ie) {
			// high - low
			result = computePr_rec(_resultCache, _bdd.getHigh(F))
					- computePr_rec(_resultCache, _bdd.getLow(F));
		} else if (ix < ie) {
			// suppose que la condition est une variable (choix de l'algo)
			AlbiNode leaf = _bddToLeaf.get(ix);
			assert leaf.getDistribution() != null : "No distribution for leaf : "+leaf.getName();
			double p_x = leaf.getDistribution().getValue();
			result = (1 - p_x) * computeMIF3_rec(_bdd.getLow(F), e)
						+ p_x * computeMIF3_rec(_bdd.getHigh(F), e);
		}

		_resultCache.insert(hash, PrCacheAbstract.CACHE_MIF3, F, e, result);
		return result;
	}


	/**
	 * Calcul de l'indice Unavailability Fussell–Vesely
	 */
	public double computeUFI(AlbiNode F) {
		if (getBooleanProperty(AlbiComputePr.PROP_UFI_NORM, false)) {
			return computeNormUFI(F);
		} else {
			return computeFastUFI(F);
		}
	}

	protected double computeNormUFI(AlbiNode F) {
		prepareComputePr(F);
		int iF = getIndexOf(F);

		if (_resultCache.lookup(PrCacheAbstract.CACHE_UFI, iF, 0)) {
			return _resultCache.answer;
		}
		int	hash = _resultCache.hash_value;

		double result = 0;
		if (F.isLeaf()) {
			assert F.getDistribution() != null : "No distribution for leaf : "+F.getName();
			result = F.getDistribution().getUFIValue();
		} else {
			Collection<Node> leaves = ((Store)_store).getExploreLeaves(Collections.singletonList((Node)F));
			for (Node e : leaves) {
				assert e.getDistribution() != null : "No distribution for leaf : "+e.getName();
				if (e.getBddFlag() > 0) {
					continue; // on saute les evts marqués
				}
				result += computeMIF(F, e) * e.getDistribution().getUFIValue();
			}
		}

		_resultCache.insert(hash, PrCacheAbstract.CACHE_UFI, iF, 0, result);
		return result;
	}

	protected double computeFastUFI(AlbiNode F) {
		prepareComputePr(F);
		return computeFastUFI_rec(_resultCache, getIndexOf(F));
	}

	private double computeFastUFI_rec(PrCacheAbstract dc, int F) {
		if (F == 0) {
			return 0;
		}
		if (F == 1) {
			return 0;
		}

		if (dc.lookup(PrCacheAbstract.CACHE_UFI, F, 0)) {
			return dc.answer;
		}

		int hash = dc.hash_value;
		AlbiNode leaf = getAlbiNode(_bdd.getVar(F));

		assert leaf.getDistribution() != null : "No distribution for leaf : "+leaf.getName();

		double Q_c = leaf.getDistribution().getValue();
		double W_c = leaf.getDistribution().getUFIValue();

		int S0 = _bdd.getLow(F);
		double Q_S0 = computePr_rec(dc, S0);
		double W_S0 = computeFastUFI_rec(dc, S0);

		int S1 = _bdd.getHigh(F);
		double Q_S1 = computePr_rec(dc, S1);
		double W_S1 = computeFastUFI_rec(dc, S1);

		// W = Q_c * W_S1 + (1 - Q_c) * W_S0, plus W_c * (Q_S1 - Q_S0) for an unmarked leaf
		double ret = Q_c * W_S1 + (1 - Q_c) * W_S0;
		if (((Node)leaf).getBddFlag() == 0) {
			ret += W_c * (Q_S1 - Q_S0);
		}

		dc.insert(hash, PrCacheAbstract.CACHE_UFI, F, 0, ret);
		return ret;
	}

}
