/*
 * Turns a BDD held by a BDDHandler into a JDD ZDD of products, either prime implicants (optionally
 * cut off by literal count) or cut sets, and then reads that ZDD back as a sum-of-products BDD,
 * printed product lists, a product count, per-size counts (optionally on worker threads) or a
 * filtered walk that feeds an action. The code reads ZDD variable v as the literal of leaf v/2,
 * positive when v is even and negated when odd, so each leaf owns a consecutive pair. Each compute
 * call first drops any earlier ZDD, builds a new ZDD and operation cache, registers the root's
 * leaves, and stores the result node on the root Node under this handler. The read methods get
 * that node back through getIndexOf, so a compute call must come first. A formula change reported
 * by the store drops the ZDD.
 */
package com.draririo.albizia.jdd;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreUser;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.api.AlbiZFilter;
import com.draririo.albizia.bdd.BDDCacheLong;
import com.draririo.albizia.bdd.Handler;
import com.draririo.albizia.bdd.ZCutSetListener;
import com.draririo.albizia.bdd.ZProductIterator;
import com.draririo.albizia.store.Node;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jdd.bdd.BDD;
import jdd.bdd.SimpleCache;
import jdd.util.JDDConsole;
import jdd.zdd.ZDD;
import jdd.zdd.ZDD2;

public class ZBDDHandler implements AlbiZBDD, AlbiStoreUser, Handler {
	AlbiStore _store;
	/**
	 * Null while no ZDD is built; clearBDD returns at once in that case, and each compute call
	 * replaces it with a fresh instance.
	 */
	ZDD _zbdd;

	/**
	 * Memo for the recursive builds, keyed by BDD node and operation code; prepareZBDD recreates
	 * it, so no entry outlives one computation.
	 */
	SimpleCache _operationCache;

	/**
	 * Position i holds the leaf that owns ZDD variables 2i and 2i+1, in the order prepareZBDD
	 * registered them.
	 */
	List<Node> _zbdd1ToLeaf;

	AlbiNode getAlbiNode(int iZbdd) {
		// Integer division maps both members of a pair to the same leaf: variables 6 and 7 both
		// give position 3, and 7 stands for its negation.
		int iNode = iZbdd / 2;
		return _zbdd1ToLeaf.get(iNode);
	}

	/**
	 * For a leaf this is the index prepareZBDD stored (its positive variable); for a computed root
	 * it is the result ZDD node. It throws when nothing is stored for this handler, as before any
	 * compute call or after clearBDD.
	 */
	int getIndexOf(AlbiNode node) {
		if (!(node instanceof Node))
			throw new IllegalArgumentException("Internal error : var is not Node");
		Integer idx = ((Node) node).getBDDForHandler(this);
		if (idx == null)
			throw new IllegalArgumentException("ZBDD not compute for var");
		return idx;
	}

	String _name;

	public String getName() {
		return _name;
	}

	public ZBDDHandler(AlbiStore store) {
		// The default name is the current date and time in the default locale's format.
		this(store, DateFormat.getDateTimeInstance().format(new Date()));
	}

	public ZBDDHandler(AlbiStore store, final String name) {
		_name = name;
		_store = store;
		// Registration makes the store call dataChanged on this handler.
		_store.addUser(this);
	}

	@Override
	public AlbiZBDD getZBDD() {
		return this;
	}

	/**
	 * Unregisters before releasing the ZDD so no notification arrives mid-release; with _store
	 * null the handler cannot compute again.
	 */
	public void dispose() {
		_store.removeUser(this);
		clearBDD();
		_store = null;
	}

	static int _cptClearBDD = 0;

	/**
	 * Removes this handler's index from every registered leaf and from every Node among the
	 * store's variables, then releases the ZDD; all index entries go before _zbdd is nulled, so no
	 * Node keeps an index into a discarded ZDD.
	 */
	private void clearBDD() {
		if (_zbdd == null)
			return;
		for (int i = 0; i < _zbdd1ToLeaf.size(); i++) {
			_zbdd1ToLeaf.get(i).removeBDDForHandler(this);
			_zbdd.deref(2 * i);
			_zbdd.deref(2 * i + 1);
		}
		// Catches variables that hold an entry for this handler but are not in the leaf list, such
		// as a root whose result was stored by a compute call.
		for (AlbiNode node : _store.getVariables().values()) {
			if (((Node) node).getBDDForHandler(this) != null)
				((Node) node).removeBDDForHandler(this);
		}
		_zbdd1ToLeaf.clear();
		_zbdd1ToLeaf = null;
		_zbdd.cleanup();
		_zbdd = null;
	}

	@Override
	public void dataChanged(AlbiStore src, AlbiStoreUser.Type change) {
		// Only formula changes drop the ZDD; every other change type leaves the computed results
		// in place.
		switch (change) {
		case CHG_FORMULA:
			clearBDD();
			break;
		}
	}

	// prepare zbdd datas
	private void prepareZBDD(Collection<AlbiNode> roots) {
		_zbdd1ToLeaf = new ArrayList<Node>();
		// The store's sorted order decides the order of variable creation, and so the variable
		// order of the ZDD.
		List<? extends AlbiNode> leaves = _store.getSortedLeaves(roots);

		for (AlbiNode leaf : leaves) {
			assert (leaf instanceof Node);
			Node node = (Node) leaf;

			// A leaf that already has an index keeps it, so a leaf listed twice still gets a
			// single pair.
			if (node.getBDDForHandler(this) != null)
				continue;
			int iZbdd1 = _zbdd.createVar();
			_zbdd.createVar(); // pair for dual
			_zbdd1ToLeaf.add(node);

			node.addBDDForHandler(this, iZbdd1);
		}

		// Two integer keys (BDD node and operation code) and one integer answer per entry.
		_operationCache = new SimpleCache("ZBDDOperation", 1024, 2, 1);

	}

	/*
	 * compute prime implicant for a root
	 */
	@Override
	public void computePI(AlbiBDD bdd, AlbiNode root, int truncated) {
		// The cast requires that the AlbiBDD be backed by a BDDHandler; any other backing throws
		// ClassCastException.
		BDDHandler fromBdd = (BDDHandler) bdd.getBDD();
		computePI(fromBdd, root, truncated);
	}

	/**
	 * A positive maxOrder selects the truncated recursion; zero or a negative value computes every
	 * prime implicant.
	 */
	public void computePI(BDDHandler fromBdd, AlbiNode root, int maxOrder) {
		Map<String, ? extends AlbiNode> vars = _store.getVariables();
		clearBDD();

		// Sizing grows with the square of the variable count: 50 variables give 2500 nodes and a
		// cache of 250, which the floor raises to 1000; below 32 variables both are 1000.
		_zbdd = new ZDD(Math.max(1000, vars.size() * vars.size()), Math.max(1000, vars.size() * vars.size() / 10));
		prepareZBDD(Collections.singleton(root));
		try {
			// Makes sure the root has a BDD in fromBdd before its index is read.
			fromBdd.verifyComputeBDD(root);
			int ibdd = fromBdd.getIndexOf(root);
			int izbdd;

			if (maxOrder > 0) {
				izbdd = computeTrPI_rec(fromBdd, ibdd, maxOrder);
			} else {
				izbdd = computePI_rec(fromBdd, ibdd);
			}
			((Node) root).addBDDForHandler(this, izbdd);
		} catch (OutOfMemoryError ex) {
			// A failed build leaves leaves registered against a half-built ZDD; dropping it keeps
			// later getIndexOf calls from returning stale indexes. The error is rethrown
			// unchanged.
			clearBDD();
			throw ex;
		} catch (Error ex) {
			clearBDD();
			throw ex;
		}
	}

	/**
	 * Second cache key; the truncated codes add maxOrder so each remaining order is memoised
	 * apart.
	 */
	private static final int _PI = 32;
	private static final int _PI_TR = 64;

	/**
	 * Builds PI(f) = PI(f0 and f1) union change(PI(f0) minus that, negated x) union change(PI(f1)
	 * minus that, x), where x is b's top variable. Example for x or y: f0 = y, f1 = 1, f0 and f1 =
	 * y gives {y}; PI(y) minus {y} is empty; {{}} minus {y} becomes {x}; result {x}, {y}.
	 */
	private int computePI_rec(BDDHandler hBdd, int b) {
		int z = -1;

		if (b == 0)
			z = _zbdd.empty();
		else if (b == 1)
			z = _zbdd.base();
		else if (_operationCache.lookup(b, _PI)) {
			z = _operationCache.answer;
		} else {
			// The hash from the failed lookup is kept locally because the recursive calls below
			// run their own lookups and overwrite hash_value before the insert.
			int hash = _operationCache.hash_value;

			BDD bdd = hBdd.getJBDD();

			// if there were garbage collection and add again
			int izbdd = getIndexOf(hBdd.getAlbiNode(bdd.getVar(b)));
			// A BDD that isVariable reports as a plain variable gives the set holding only that
			// variable's positive literal.
			if (bdd.isVariable(b)) {
				z = _zbdd.ref(_zbdd.single(izbdd));
			} else {
				// work for prime implicants zbdd
				int bF2 = bdd.ref(bdd.and(bdd.getLow(b), bdd.getHigh(b)));
				int zP2 = _zbdd.ref(computePI_rec(hBdd, bF2)); // c
				bdd.deref(bF2);

				int zP0 = _zbdd.ref(computePI_rec(hBdd, bdd.getLow(b))); // zdd of bdd prime implicant -> c-
				// The code treats the result of diffTo and unionTo as already referenced: it is
				// later dereferenced without a separate ref.
				zP0 = _zbdd.diffTo(zP0, zP2);

				int tmp = _zbdd.ref(_zbdd.change(zP0, izbdd + 1)); // add current var in other scope
				_zbdd.deref(zP0);
				zP0 = tmp;

				int zP1 = _zbdd.ref(computePI_rec(hBdd, bdd.getHigh(b)));
				zP1 = _zbdd.diffTo(zP1, zP2); // remove from zP1 all member of zP2 (zP2 is include in zP0 and zP1)

				int tmp1 = _zbdd.ref(_zbdd.change(zP1, izbdd)); // add current var in scope
				_zbdd.deref(zP1);
				zP1 = tmp1;

				// zp0 and zp1 are in different scope
				zP0 = _zbdd.unionTo(zP0, zP1);
				_zbdd.deref(zP1);

				z = _zbdd.ref(_zbdd.union(zP0, zP2)); // merge zp0 and zp1+zp2
				_zbdd.deref(zP0);
				_zbdd.deref(zP2);
			}
			_operationCache.insert(hash, b, _PI, z);
		}
		return z;
	}

	/**
	 * Same shape as computeTrPI_rec, but it attaches a branch with add on variable, low and high
	 * sets instead of change and union, skips a branch whose difference is the empty set 0, and
	 * gives the base set once no order is left.
	 */
	private int computeTrPI_rec_fail(BDDHandler hBdd, int b, int maxOrder) {
		int z = -1;

		if (b == 0)
			z = _zbdd.empty();
		else if (b == 1)
			z = _zbdd.base();
		else if (maxOrder == 0)
			z = _zbdd.base();
		else if (_operationCache.lookup(b, _PI_TR + maxOrder)) {
			z = _operationCache.answer;
		} else {
			int hash = _operationCache.hash_value;

			BDD bdd = hBdd.getJBDD();

			// if there were garbage collection and add again
			int izbdd = getIndexOf(hBdd.getAlbiNode(bdd.getVar(b)));
			if (bdd.isVariable(b)) {
				z = _zbdd.ref(_zbdd.single(izbdd));
			} else {
				int bF2 = bdd.ref(bdd.and(bdd.getLow(b), bdd.getHigh(b)));
				int zP2 = _zbdd.ref(computeTrPI_rec_fail(hBdd, bF2, maxOrder));
				bdd.deref(bF2);

				int zP0 = _zbdd.ref(computeTrPI_rec_fail(hBdd, bdd.getLow(b), maxOrder - 1));
				zP0 = _zbdd.diffTo(zP0, zP2);

				if (zP0 != 0) {
					int tmp = _zbdd.ref(_zbdd.add(izbdd + 1, zP2, zP0));
					_zbdd.deref(zP0);
					zP0 = tmp;
				} else {
					_zbdd.deref(zP0);
					zP0 = _zbdd.ref(zP2);
				}

				int zP1 = _zbdd.ref(computeTrPI_rec_fail(hBdd, bdd.getHigh(b), maxOrder - 1));
				zP1 = _zbdd.diffTo(zP1, zP2);
				_zbdd.deref(zP2);

				if (zP1 != 0) {
					z = _zbdd.ref(_zbdd.add(izbdd, zP0, zP1));
				} else
					z = _zbdd.ref(zP0);
				_zbdd.deref(zP1);
				_zbdd.deref(zP0);
			}
			_operationCache.insert(hash, b, _PI_TR + maxOrder, z);
		}
		return z;
	}

	/**
	 * Each literal added spends one unit of maxOrder. Example, maxOrder 1 and x or y: zP2 = {y} at
	 * order 1; PI(y) at order 0 is empty; PI(1) at order 0 is {{}}, which becomes {x}; result {x},
	 * {y}.
	 */
	private int computeTrPI_rec(BDDHandler hBdd, int b, int maxOrder) {
		int z = -1;

		if (b == 0)
			z = _zbdd.empty();
		else if (b == 1)
			z = _zbdd.base();
		else if (maxOrder <= 0)
			z = _zbdd.empty();
		else if (_operationCache.lookup(b, _PI_TR + maxOrder)) {
			z = _operationCache.answer;
		} else {
			int hash = _operationCache.hash_value;

			BDD bdd = hBdd.getJBDD();

			// if there were garbage collection and add again
			int izbdd = getIndexOf(hBdd.getAlbiNode(bdd.getVar(b)));
			if (bdd.isVariable(b)) {
				z = _zbdd.ref(_zbdd.single(izbdd));
			} else {
				int bF2 = bdd.ref(bdd.and(bdd.getLow(b), bdd.getHigh(b)));
				// No literal is added for the f0 and f1 part, so it keeps the full order.
				int zP2 = _zbdd.ref(computeTrPI_rec(hBdd, bF2, maxOrder)); // c
				bdd.deref(bF2);

				int zP0 = _zbdd.ref(computeTrPI_rec(hBdd, bdd.getLow(b), maxOrder - 1)); // zdd of bdd prime implicant -> c-
				zP0 = _zbdd.diffTo(zP0, zP2);

				int tmp = _zbdd.ref(_zbdd.change(zP0, izbdd + 1)); // add current var in other scope
				_zbdd.deref(zP0);
				zP0 = tmp;

				int zP1 = _zbdd.ref(computeTrPI_rec(hBdd, bdd.getHigh(b), maxOrder - 1));
				zP1 = _zbdd.diffTo(zP1, zP2); // remove from zP1 all member of zP2 (zP2 is include in zP0 and zP1)

				int tmp1 = _zbdd.ref(_zbdd.change(zP1, izbdd)); // add current var in scope
				_zbdd.deref(zP1);
				zP1 = tmp1;

				zP0 = _zbdd.unionTo(zP0, zP1);
				_zbdd.deref(zP1);

				z = _zbdd.ref(_zbdd.union(zP0, zP2)); // merge zp0 and zp1+zp2
				_zbdd.deref(zP0);
				_zbdd.deref(zP2);
			}
			_operationCache.insert(hash, b, _PI_TR + maxOrder, z);
		}
		return z;
	}

	/*
	 * compute minimal cut sets for a bdd
	 */
	@Override
	public void computeMCS(AlbiBDD bdd, AlbiNode root, int truncated) {
		// Always uses version 1; computeMCS2 is reached only through its public method.
		BDDHandler fromBdd = (BDDHandler) bdd.getBDD();
		computeMCS1(fromBdd, root, truncated);
	}

	/**
	 * Cache codes for the cut set recursions; the truncated code adds maxOrder as above.
	 */
	private static final int _MCS = 64;
	private static final int _MCS_TR = 128;

	/*
	 * c(f) = product(not (all mcs of h with var m) and h in {h0 h1}), in other term
	 * c(f) = c(h0) + change(c(h1) ^ c(h0), m)
	 */

	/*
	 * compute cut sets for a root with version 1
	 */
	public void computeMCS1(BDDHandler fromBdd, AlbiNode root, int maxOrder) {
		Map<String, ? extends AlbiNode> vars = _store.getVariables();
		clearBDD();
		// Sizing is linear here: 30 variables give 3000 nodes and a cache of 300, which the floor
		// raises to 1000.
		_zbdd = new ZDD(Math.max(1000, vars.size() * 100), Math.max(1000, vars.size() * 10));
		prepareZBDD(Collections.singleton(root));
		try {
			fromBdd.verifyComputeBDD(root);
			int ibdd = fromBdd.getIndexOf(root);
			int izbdd;
			if (maxOrder > 0) {
				izbdd = computeTrMCS1_rec(fromBdd, ibdd, maxOrder);
			} else {
				izbdd = computeMCS1_rec(fromBdd, ibdd);
			}

			((Node) root).addBDDForHandler(this, izbdd);
		} catch (OutOfMemoryError ex) {
			clearBDD();
			throw ex;
		} catch (Error ex) {
			clearBDD();
			throw ex;
		}
	}

	/**
	 * Builds c(f) = c(f0) union change(c(f0 or f1) minus c(f0), x), using positive variables only,
	 * so every product is a set of plain leaves. Example for x and y: c(0) is empty, c(0 or y) =
	 * {y}, minus nothing, change gives {x, y}.
	 */
	private int computeMCS1_rec(BDDHandler hBdd, int b) {
		int z = -1;

		if (b == 0)
			z = _zbdd.empty();
		else if (b == 1)
			z = _zbdd.base();
		else if (_operationCache.lookup(b, _MCS)) {
			z = _operationCache.answer;
		} else {
			int hash = _operationCache.hash_value;

			BDD bdd = hBdd.getJBDD();

			// if there were garbage collection and add again
			int izbdd = getIndexOf(hBdd.getAlbiNode(bdd.getVar(b)));

			if (bdd.isVariable(b))
				z = _zbdd.ref(_zbdd.single(izbdd));
			else {
				int zP0 = _zbdd.ref(computeMCS1_rec(hBdd, bdd.getLow(b)));

				// The reference on the or result is held only while the recursion reads it, then
				// released.
				int bF1 = bdd.ref(bdd.or(bdd.getLow(b), bdd.getHigh(b)));
				int zP1 = _zbdd.ref(computeMCS1_rec(hBdd, bF1));
				bdd.deref(bF1);

				zP1 = _zbdd.diffTo(zP1, zP0); // remove from zP1 all member of zP0

				int tmp = _zbdd.ref(_zbdd.change(zP1, izbdd));
				_zbdd.deref(zP1);
				zP1 = tmp;
				// no need to minimal hitting set

				z = _zbdd.ref(_zbdd.union(zP0, zP1));
				_zbdd.deref(zP0);
				_zbdd.deref(zP1);
			}
			_operationCache.insert(hash, b, _MCS, z);
		}
		return z;
	}

	/*
	 * c(f) = product(not (all mcs of h with var m) and h in {h0 m h1}), in other
	 * term c(f) = c(h0) + c(h1) c(h2) = product( (not mcs in cc) and mcs in cc in
	 * {h2}, cc = {h0 h1} minus {mcs i) with the variable m})
	 */

	/*
	 * compute cut sets function for a root with version 1 with truncated cut set
	 */
	private int computeTrMCS1_rec(BDDHandler hBdd, int b, int maxOrder) {
		int z = -1;

		if (b == 0)
			z = _zbdd.empty();
		else if (b == 1)
			z = _zbdd.base();
		else if (maxOrder <= 0)
			// to prevent product overflow
			z = computeTrMCS1_rec(hBdd, hBdd.getJBDD().getLow(b), 0);
		else if (_operationCache.lookup(b, _MCS_TR + maxOrder)) {
			z = _operationCache.answer;
		} else {
			int hash = _operationCache.hash_value;

			BDD bdd = hBdd.getJBDD();

			// if there were garbage collection and add again
			int izbdd = getIndexOf(hBdd.getAlbiNode(bdd.getVar(b)));

			if (bdd.isVariable(b))
				z = _zbdd.ref(_zbdd.single(izbdd));
			else {
				int zP0 = _zbdd.ref(computeTrMCS1_rec(hBdd, bdd.getLow(b), maxOrder));

				int bF1 = bdd.ref(bdd.or(bdd.getLow(b), bdd.getHigh(b)));
				int zP1 = _zbdd.ref(computeTrMCS1_rec(hBdd, bF1, maxOrder - 1));
				bdd.deref(bF1);

				zP1 = _zbdd.diffTo(zP1, zP0); // remove from zP1 all member of zP0

				int tmp = _zbdd.ref(_zbdd.change(zP1, izbdd));
				_zbdd.deref(zP1);
				zP1 = tmp;

				z = _zbdd.ref(_zbdd.union(zP0, zP1));

				_zbdd.deref(zP0);
				_zbdd.deref(zP1);
			}
			_operationCache.insert(hash, b, _MCS_TR + maxOrder, z);
		}
		return z;
	}


	/*
	 * compute cut sets for a root with minimal version 2
	 */
	public void computeMCS2(BDDHandler fromBdd, AlbiNode root, int maxOrder) {
		Map<String, ? extends AlbiNode> vars = _store.getVariables();
		clearBDD();
		// A ZDD2 instance is required because the recursion casts _zbdd to ZDD2 for mod.
		_zbdd = new ZDD2(Math.max(1000, vars.size() * 100), Math.max(1000, vars.size() * 10));
		prepareZBDD(Collections.singleton(root));
		try {
			fromBdd.verifyComputeBDD(root);
			int ibdd = fromBdd.getIndexOf(root);
			int izbdd;
			izbdd = computeMCS2_rec(fromBdd, ibdd);
			((Node) root).addBDDForHandler(this, izbdd);
		} catch (OutOfMemoryError ex) {
			clearBDD();
			throw ex;
		} catch (Error ex) {
			clearBDD();
			throw ex;
		}
	}

	/*
	 * c(f) = c(h0) + change(c(h1) % c(h0), index h)
	 */
	private int computeMCS2_rec(BDDHandler hBdd, int ibdd) {
		BDD bdd = hBdd.getJBDD();

		if (ibdd == 0)
			return _zbdd.empty();
		if (ibdd == 1)
			return _zbdd.base();

		// if there were garbage collection and add again
		int izbdd = getIndexOf(hBdd.getAlbiNode(bdd.getVar(ibdd)));

		if (bdd.isVariable(ibdd))
			return _zbdd.ref(_zbdd.single(izbdd));
		else {
			int zP0 = _zbdd.ref(computeMCS2_rec(hBdd, bdd.getLow(ibdd)));
			int zP1 = _zbdd.ref(computeMCS2_rec(hBdd, bdd.getHigh(ibdd)));
			int tmp = _zbdd.ref(((ZDD2) _zbdd).mod(zP1, zP0)); // remove from zP1 all member in zP0
			_zbdd.deref(zP1);
			zP1 = tmp;
			int tmp1 = _zbdd.ref(_zbdd.change(zP1, izbdd));
			_zbdd.deref(zP1);
			zP1 = tmp1;
			zP0 = _zbdd.unionTo(zP0, zP1);
			_zbdd.deref(zP1);
			return zP0;
		}
	}

	/**
	 * Generate a sum of products for albiNode, optionally with a cache
	 *
	 * @param albiNode root of sum of products
	 * @param bdd      destination bdd, include vars of store
	 */
	@Override
	public void generateSumOfProducts(AlbiNode albiNode, AlbiBDD bdd) {
		BDDHandler toBdd = (BDDHandler) bdd.getBDD();
		// The destination BDD gets the store's variables before any leaf index is read from it.
		toBdd.prepareBDD(_store.getVariables(), Collections.singleton(albiNode));

		Node node = (Node) albiNode;
		int izbdd = getIndexOf(node);
		// 0 and 1 are the ZDD terminals, so only inner nodes are checked for validity.
		if (izbdd != 0 && izbdd != 1 && !_zbdd.isValid(izbdd))
			throw new IllegalArgumentException("Invalid zbdd");
		SimpleCache cache = null;

		// Boolean.getBoolean is true only when the named system property holds the text true,
		// ignoring case.
		if (Boolean.getBoolean(Resources.PROP_BDD_SOP_WITH_CACHE)) {
			cache = new SimpleCache("SoPOperation", 1024, 1, 1);
		}
		int result = generateSumOfProducts_rec(izbdd, toBdd, cache);
		// The BDD is stored under toBdd's handler, so toBdd.getIndexOf(node) returns it
		// afterwards.
		node.addBDDForHandler(toBdd, result);
	}

	/*
	 * recursive implementation of sum of products
	 */
	private int generateSumOfProducts_rec(int z, BDDHandler toBdd, SimpleCache cache) {
		int b = -1;
		if (z == 1) {
			b = toBdd.getJBDD().getOne();
		} else if (z == 0) {
			b = toBdd.getJBDD().getZero();
		} else if (cache != null && cache.lookup(z)) {
			b = cache.answer;
		} else {
			// Saved before the recursions overwrite cache.hash_value; the -1 is never used because
			// insert runs only with a cache.
			int hash = cache == null ? -1 : cache.hash_value;
			AlbiNode leaf = getAlbiNode(_zbdd.getVar(z));
			// leaf is positif if index == 0 mod 2
			boolean positif = (_zbdd.getVar(z) % 2 == 0);

			BDD bdd = toBdd.getJBDD();
			// The leaf's BDD belongs to toBdd and is not referenced here; only the negation built
			// below is referenced and then released.
			int iTmp1 = toBdd.getIndexOf(leaf);
			int iTmp2 = generateSumOfProducts_rec(_zbdd.getHigh(z), toBdd, cache);
			if (!positif)
				iTmp1 = bdd.ref(bdd.not(iTmp1));
			int iProduct = bdd.ref(bdd.and(iTmp1, iTmp2));
			bdd.deref(iTmp2);
			if (!positif)
				bdd.deref(iTmp1);
			iTmp1 = generateSumOfProducts_rec(_zbdd.getLow(z), toBdd, cache);
			b = bdd.ref(bdd.or(iProduct, iTmp1));
			bdd.deref(iProduct);
			bdd.deref(iTmp1);
			if (cache != null)
				cache.insert(hash, z, b);
		}
		return b;
	}

	void printZBDD(int zbdd) {
		if (zbdd == 0)
			System.out.println("0. empty");
		else if (zbdd == 1)
			System.out.println("1. {0}");
		else {
			printZBDD_rec(zbdd);
			// Marks set by the walk are cleared so a later mark-based walk, such as
			// OrdersGroupCompute, starts from unmarked nodes.
			_zbdd.unmark_tree(zbdd);
			JDDConsole.out.println();
		}
	}

	/**
	 * Prints each node once as id, variable, leaf name, low and high; marking stops a shared node
	 * from being printed again.
	 */
	private void printZBDD_rec(int dd) {
		if (dd == 0 || dd == 1)
			return;
		if (_zbdd.isNodeMarked(dd))
			return;
		System.out.println("" + dd + ". " + _zbdd.getVar(dd) + (getAlbiNode(_zbdd.getVar(dd)).getName()) + ": "
				+ _zbdd.getLow(dd) + ", " + _zbdd.getHigh(dd));
		_zbdd.mark_node(dd);
		printZBDD_rec(_zbdd.getLow(dd));
		// When both children are the same node it is visited once.
		if (_zbdd.getLow(dd) != _zbdd.getHigh(dd))
			printZBDD_rec(_zbdd.getHigh(dd));
	}

	public void generateCutSet(AlbiNode root, ZCutSetListener pl) {
		int izbdd = getIndexOf(root);
		if (izbdd != 0 && izbdd != 1 && !_zbdd.isValid(izbdd))
			throw new IllegalArgumentException("Invalid zbdd");
		if (pl == null)
			pl = new DisplayProductsListener();

		// The root's variable is the highest index on any path, so it sizes the bit set and counts
		// the levels.
		ProductsGenerator pg = new ProductsGenerator(_zbdd.getVar(izbdd));
		pg.addProductsListener(pl);

		generateCutSet_rec(pg, izbdd, 0, _zbdd.getVar(izbdd));
	}

	static class DisplayProductsListener implements ZCutSetListener {
		@Override
		public void playLiteralsIterator(ZProductIterator li) {
			int got = 0;
			System.out.print("{");
			while (li.hasNext()) {
				if (got > 0)
					System.out.print(", ");
				if (!li.isPositifLiteral())
					System.out.print("-");
				System.out.print(li.getNode().getName());
				li.goNext();
				got++;
			}
			System.out.println("}");
		}
	}

	/**
	 * Holds one product as bits per level and replays it to each listener as an iterator over its
	 * literals.
	 */
	class ProductsGenerator implements ZProductIterator {
		int _highIndex;
		BitSet _set;
		java.util.List<ZCutSetListener> _listeners;
		int _currentLevel;
		int _currentSize;
		int _currentIdx;

		ProductsGenerator(int highIndex) {
			_highIndex = highIndex;
			// One bit per level; a full path has root variable + 1 levels.
			_set = new BitSet(2 + _highIndex);
			_listeners = new ArrayList<ZCutSetListener>();
		}

		@Override
		public void addProductsListener(ZCutSetListener listener) {
			_listeners.add(listener);
		}

		@Override
		public void removeProductsListener(ZCutSetListener listener) {
			_listeners.remove(listener);
		}

		/**
		 * Rewinds before each listener, so every listener sees the whole product from its first
		 * literal.
		 */
		void playProduct(int level) {
			_currentLevel = level;
			_currentSize = _set.cardinality();
			for (ZCutSetListener listener : _listeners) {
				goFirst();
				listener.playLiteralsIterator(this);
			}
		}

		public int getNbrLiteral() {
			return _currentSize;
		}

		/**
		 * The level counts down from the root's variable, so bit idx stands for variable level -
		 * idx - 1: with level 6, bit 2 is variable 3, odd and so negated.
		 */
		public boolean isPositifLiteral() {
			return (_currentLevel - _currentIdx - 1) % 2 == 0;
		}

		public AlbiNode getNode() {
			return ZBDDHandler.this.getAlbiNode(_currentLevel - _currentIdx - 1);
		}

		/**
		 * Moves down to the nearest set bit, so literals come out from the deepest level up, in
		 * rising variable index.
		 */
		private void findLastSet() {
			while (_currentIdx >= 0 && !_set.get(_currentIdx))
				_currentIdx--;
		}

		public void goFirst() {
			_currentIdx = _currentLevel - 1;
			findLastSet();
		}

		public void goNext() {
			_currentIdx--;
			findLastSet();
		}

		public boolean hasNext() {
			return _currentIdx >= 0;
		}
	}

	/**
	 * Level L stands for variable index root variable - L; top drops by one per level, and
	 * terminal 1 ends a product only after top falls below zero, that is after one level per index
	 * from the root's down to 0.
	 */
	private void generateCutSet_rec(ProductsGenerator pg, int zdd, int level, int top) {
		if (zdd == 0)
			return;
		if (zdd == 1 && top < 0) {
			pg.playProduct(level);
			return;
		}
		top--;
		// A node whose variable is below this level's index skips it: the bit is cleared and the
		// same node moves one level down.
		if (_zbdd.getVar(zdd) <= top) {
			pg._set.clear(level);
			generateCutSet_rec(pg, zdd, level + 1, top);
			return;
		}
		pg._set.clear(level);
		generateCutSet_rec(pg, _zbdd.getLow(zdd), level + 1, top);
		pg._set.set(level);
		generateCutSet_rec(pg, _zbdd.getHigh(zdd), level + 1, top);
	}

	void printSet(AlbiNode root) {
		Node node = (Node) root;
		int izbdd = getIndexOf(node);
		if (!_zbdd.isValid(izbdd))
			throw new IllegalArgumentException("Invalid zbdd");
		printZBDD(izbdd);
		System.out.print("products(");
		System.out.print(getName());
		System.out.print("(");
		System.out.print(root);
		System.out.println(")) = ");
		printSet(izbdd, "\n");
		System.out.println("end");
	}

	void printSet(int izbdd, String sep) {
		if (izbdd == 1)
			System.out.print("{}");
		else if (izbdd > 1) {
			// Levels reach root variable + 1, so two spare bits cover every index used.
			BitSet set = new BitSet(2 + _zbdd.getVar(izbdd));
			printSet_rec_origin(set, izbdd, 0, _zbdd.getVar(izbdd), sep);
		}
	}

	/**
	 * Same level walk as generateCutSet_rec, printing each product at once instead of passing it
	 * to listeners.
	 */
	private void printSet_rec_origin(BitSet set, int zdd, int level, int top, String sep) {
		if (zdd == 0)
			return;
		if (zdd == 1 && top < 0) {
			int got = 0;
			System.out.print("{");
			for (int i = level - 1; i >= 0; i--) {
				if (set.get(i)) {
					if (got > 0)
						System.out.print(", ");
					// Example: at level 6, bit 1 gives variable 4, leaf 2, printed without a minus
					// sign.
					int idx = level - i - 1;
					if (idx % 2 == 1)
						System.out.print("-");
					System.out.print(getAlbiNode(idx).getName());
					got++;
				}
			}
			System.out.print("}");
			System.out.print(sep);
			return;
		}
		top--;
		if (_zbdd.getVar(zdd) <= top) {
			set.clear(level);
			printSet_rec_origin(set, zdd, level + 1, top, sep);
			return;
		}
		set.clear(level);
		printSet_rec_origin(set, _zbdd.getLow(zdd), level + 1, top, sep);
		set.set(level);
		printSet_rec_origin(set, _zbdd.getHigh(zdd), level + 1, top, sep);
	}

	@Override
	public double countProducts(AlbiNode albiNode) {
		Node node = (Node) albiNode;
		int izbdd = getIndexOf(node);
		if (izbdd != 0 && izbdd != 1 && !_zbdd.isValid(izbdd))
			throw new IllegalArgumentException("Invalid zbdd");
		// The cache is sized at 100 entries per store variable.
		jdd.bdd.DoubleCache countCache = new jdd.bdd.DoubleCache("CPT", _store.getVariables().size() * 100);
		return countProducts_rec(countCache, izbdd);
	}

	/**
	 * The number of sets is count(low) + count(high), with terminal 0 as 0 and 1 as 1; a node with
	 * both children 1 holds 2 sets. Doubles let the count pass the range of long.
	 */
	private double countProducts_rec(jdd.bdd.DoubleCache dc, int izbdd) {
		if (izbdd == 0)
			return 0;
		if (izbdd == 1)
			return 1;
		if (dc.lookup(izbdd))
			return dc.answer;
		int hash = dc.hash_value;
		double ret;
		ret = countProducts_rec(dc, _zbdd.getLow(izbdd)) + countProducts_rec(dc, _zbdd.getHigh(izbdd));
		dc.insert(hash, izbdd, ret);
		return ret;
	}

	@Override
	public long[] generateOrders(AlbiNode albiNode, AlbiZFilter... filters) {
		ArrayList<Long> orders = new ArrayList<Long>();
		Node node = (Node) albiNode;
		int izbdd = getIndexOf(node);
		if (izbdd != 0 && izbdd != 1 && !_zbdd.isValid(izbdd))
			throw new IllegalArgumentException("Invalid zbdd");
		// Worker threads are used only without filters; the thread count defaults to 2 and the
		// depth limit to 35, raised to at least 1.
		if (Boolean.getBoolean(Resources.PROP_BDD_ORDERS_THREAD_ENABLE) && (filters == null || filters.length == 0)) {
			int nbrThread = Integer.getInteger(Resources.PROP_BDD_ORDERS_THREAD_NUMBER, 2);
			int depth = Integer.getInteger(Resources.PROP_BDD_ORDERS_THREAD_DEPTH, 35);
			if (depth < 1) depth = 1;
			OrdersGroupCompute ordersCompute = new OrdersGroupCompute(nbrThread, depth);
			ordersCompute.execute(izbdd);
			if (ordersCompute._exception == null)
				return ordersCompute._orders.getOrders();
			// After a failed threaded run the stack trace is printed and the count is done again
			// on this thread.
			ordersCompute._exception.printStackTrace();
		}
		if (filters == null || filters.length == 0) {
			computeOrders_rec(izbdd, orders, 0);
		} else {
			try {
				generateOrders_rec(izbdd, orders, 0, filters);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
		long[] result = new long[orders.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = orders.get(i);
		return result;
	}

	/**
	 * Like computeOrders_rec, but a high branch is entered only while every filter accepts the
	 * literal, and a product counts only if every filter's checkFinal accepts it; IOException from
	 * a filter goes up to generateOrders.
	 */
	private void generateOrders_rec(int izbdd, ArrayList<Long> orders, int depth, AlbiZFilter[] filters) throws IOException {
		if (izbdd == 1) {
			for (AlbiZFilter zFilter : filters) {
				if (!zFilter.checkFinal()) return;
			}
			// Grows the list to depth + 1 counters: size 0 and depth 2 adds three zeros, so index
			// 2 exists.
			if (orders.size() <= depth) {
				orders.ensureCapacity(depth + 1);
				for (int i = orders.size() - 1; i < depth; i++) orders.add(0l);
			}
			Long order = orders.get(depth);
			// A counter saturates at Long.MAX_VALUE instead of wrapping to negative.
			if (order < Long.MAX_VALUE)
				orders.set(depth, ++order);
		} else if (izbdd == 0) {
			// terminal 0
		} else {
			generateOrders_rec(_zbdd.getLow(izbdd), orders, depth, filters);
			AlbiNode leaf = getAlbiNode(_zbdd.getVar(izbdd));
			// leaf is positif if index == 0 mod 2
			boolean positif = (_zbdd.getVar(izbdd) % 2 == 0);
			for (int i = 0; i < filters.length; i++) {
				filters[i].pushLiteral(leaf, positif);
				// On rejection the literal is popped from the rejecting filter and all earlier
				// ones, so every filter's stack matches the path again before the high branch is
				// pruned.
				if (!filters[i].checkCurrent()) {
					for (int j = i; j >= 0; j--) {
						filters[j].popLiteral(leaf, positif);
					}
					return;
				}
			}
			generateOrders_rec(_zbdd.getHigh(izbdd), orders, depth + 1, filters);
			for (AlbiZFilter zFilter : filters) {
				zFilter.popLiteral(leaf, positif);
			}
		}
	}

	/**
	 * Low edges keep the depth and high edges add one literal, so each path to terminal 1 adds one
	 * to the counter of its literal count.
	 */
	private void computeOrders_rec(int izbdd, ArrayList<Long> orders, int depth) {
		if (izbdd == 1) {
			if (orders.size() <= depth) {
				orders.ensureCapacity(depth + 1);
				for (int i = orders.size() - 1; i < depth; i++) orders.add(0l);
			}
			Long order = orders.get(depth);
			if (order < Long.MAX_VALUE)
				orders.set(depth, ++order);
		} else if (izbdd == 0) {
			// terminal 0
		} else {
			computeOrders_rec(_zbdd.getLow(izbdd), orders, depth);
			computeOrders_rec(_zbdd.getHigh(izbdd), orders, depth + 1);
		}
	}

	public long[] computeOrders(AlbiNode albiNode) {
		ArrayList<Long> orders = new ArrayList<Long>();
		Node node = (Node) albiNode;
		int izbdd = getIndexOf(node);
		if (izbdd != 0 && izbdd != 1 && !_zbdd.isValid(izbdd))
			throw new IllegalArgumentException("Invalid zbdd");
		computeOrders_rec(izbdd, orders, 0);
		long[] result = new long[orders.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = orders.get(i);
		return result;
	}

	/**
	 * Mutable counter held by reference, so a list entry can be increased in place.
	 */
	class Cpt {
		long _value;
	}

	/**
	 * Counters per literal count with a threshold _safetySize below which incCpt skips the
	 * synchronized enlargeSize.
	 */
	class Orders {
		private ArrayList<Cpt> _cpts;
		private int _safetySize;

		/**
		 * Starts with defaultSize zeroed counters and the threshold equal to that size.
		 */
		Orders(int defaultSize) {
			_cpts = new ArrayList<>(defaultSize + 1);
			_safetySize = defaultSize;
			for (int i = 0; i < defaultSize; i++)
				_cpts.add(new Cpt());
		}

		/**
		 * The list grows by 3/2 until it passes index, and one extra counter is added, so that
		 * every index counted or merged stays below _safetySize. Example: size 10 and index 20
		 * give 10 -> 15 -> 22, so 23 counters and _safetySize 22. The 3/2 step only grows the size
		 * once it is 2 or more.
		 */
		synchronized void enlargeSize(int index) {
			if (index < _safetySize) return;
			int newSize = _cpts.size();
			while (newSize <= index)
				newSize = newSize * 3 / 2;
			_cpts.ensureCapacity(newSize);
			for (int i = _cpts.size() - 1; i < newSize; i++)
				_cpts.add(new Cpt());
			_safetySize = newSize;
		}

		/**
		 * Not synchronized: each worker fills its own Orders, and growth goes through the
		 * synchronized enlargeSize.
		 */
		void incCpt(int index) {
			if (index >= _safetySize)
				enlargeSize(index);
			_cpts.get(index)._value++;
		}

		/**
		 * Grows first when the other list may be longer, then adds the other's counters index by
		 * index.
		 */
		synchronized void merge(Orders other) {
			if (other._safetySize > _safetySize)
				enlargeSize(other._safetySize);
			int size = other._cpts.size();
			for (int j = 0; j < size; j++) {
				_cpts.get(j)._value += other._cpts.get(j)._value;
			}
		}

		/**
		 * Trailing zero counters are dropped: [3, 0, 2, 0, 0] gives [3, 0, 2], and all zeros give
		 * an empty array.
		 */
		long[] getOrders() {
			int lastIdxNot0;
			for (lastIdxNot0 = _cpts.size() - 1; lastIdxNot0 >= 0; lastIdxNot0--) {
				if (_cpts.get(lastIdxNot0)._value != 0l) break;
			}
			long[] result = new long[lastIdxNot0 + 1];
			for (int i = 0; i <= lastIdxNot0; i++) {
				result[i] = _cpts.get(i)._value;
			}
			return result;
		}

		/**
		 * Removes trailing zero counters from the list so a merge reads fewer entries; _safetySize
		 * is left as it was.
		 */
		public void minimize() {
			for (int lastIdx = _cpts.size() - 1; lastIdx >= 0; lastIdx--) {
				if (_cpts.get(lastIdx)._value != 0l) return;
				_cpts.remove(lastIdx);
			}
		}
	}

	/**
	 * Splits the per-size count over worker threads: deep low branches are handed to new workers,
	 * each worker counts into its own Orders, and the results are merged into _orders as workers
	 * end.
	 */
	class OrdersGroupCompute {
		int _nbrThread = 0;
		int _idxThread = 0;
		int _maxThread;
		int _depth;
		Orders _orders;
		Throwable _exception;
		ThreadGroup _group;
		boolean _isInterrupted = false;

		OrdersGroupCompute(int maxThread, int depth) {
			_orders = new Orders(10);
			_maxThread = maxThread;
			_depth = depth;
			_group = new ThreadGroup("Albizia-Orders");
		}

		/**
		 * Recursively, mark all nodes which are deeper than borne; a negative borne
		 * unmarks the nodes.
		 *
		 * @param dc    cache of computed depths
		 * @param izbdd node
		 * @param borne depth limit
		 * @return the depth of node
		 */
		private long prepareMarkDepth_rec(BDDCacheLong dc, int izbdd, long borne) {
			if (izbdd == 0)
				return 1l;
			if (izbdd == 1)
				return 1l;
			long ret = 1l;
			if (borne < 0) _zbdd.unmark_node(izbdd);
			if (dc.lookup(izbdd))
				ret = dc.answer;
			else {
				int hash = dc.hash_value;
				long depth0 = prepareMarkDepth_rec(dc, _zbdd.getLow(izbdd), borne);
				long depth1 = prepareMarkDepth_rec(dc, _zbdd.getHigh(izbdd), borne);
				// Depth counts nodes down to a terminal, a terminal being 1: a node with two
				// terminal children has depth 2 and its parent 3.
				ret = 1l + Math.max(depth0, depth1);
				dc.insert(hash, izbdd, ret);
			}
			// With a positive limit, a node deeper than the limit is marked; marks are what
			// workers read to decide on handing off a low branch.
			if (borne > 0 && ret > borne) {
				_zbdd.mark_node(izbdd);
			}
			return ret;
		}

		/**
		 * The first pass unmarks every reachable node; the cache is then reset so the second pass
		 * visits nodes again and marks those deeper than _depth. One worker starts at the root and
		 * this thread waits for all of them.
		 */
		public void execute(int zbdd) {
			BDDCacheLong depthCache = new BDDCacheLong();
			prepareMarkDepth_rec(depthCache, zbdd, -1);
			// The recursion returns at once for terminals, so their marks are cleared here.
			_zbdd.unmark_node(0);
			_zbdd.unmark_node(1);
			depthCache.resetCacheTable();
			prepareMarkDepth_rec(depthCache, zbdd, _depth);
			// createThread counts the worker before it starts, so waitEndExecute cannot see zero
			// workers before the first one runs.
			createThread().prepare(zbdd, 0).start();
			waitEndExecute();
		}

		synchronized void setException(Exception exc) {
			if (_exception == null)
				_exception = exc;
		}

		/**
		 * Waits in one-second slices, releasing the monitor so terminateThread can run; once an
		 * exception is recorded, the whole group is interrupted and the wait ends without waiting
		 * for the rest.
		 */
		synchronized void waitEndExecute() {
			try {
				while (!Thread.interrupted() && _nbrThread > 0) {
					wait(1000);
					if (_exception != null) {
						_group.interrupt();
						return;
					}
				}
			} catch (InterruptedException ie) {
				setException(ie);
				_group.interrupt();
			} finally {
				// Set on every exit, which makes any worker still running stop descending at its
				// next inner node.
				_isInterrupted = true;
			}
		}

		synchronized OrdersPathCompute createThread() {
			_nbrThread++;
			// The new worker's counters start at the current size of the merged counters, so most
			// increments need no growth.
			OrdersPathCompute otherThread = new OrdersPathCompute(_group, "Albizia-Order-" + (++_idxThread), _orders._safetySize);
			otherThread.setPriority(Thread.NORM_PRIORITY - 2);
			return otherThread;
		}

		/**
		 * Merging under this monitor keeps merges serialised, and notifyAll wakes the waiting loop
		 * to check the worker count.
		 */
		synchronized void terminateThread(Orders resultOrders) {
			_nbrThread--;
			_orders.merge(resultOrders);
			notifyAll();
		}

		/**
		 * One worker counts the products under one ZDD node, starting at a given literal count.
		 */
		class OrdersPathCompute extends Thread {
			int _nbrPath = 0;
			int _izbdd;
			int _depth;
			Orders _internalOrders;

			public OrdersPathCompute(ThreadGroup group, String name, int size) {
				super(group, name);
				_internalOrders = new Orders(size);
			}

			Thread prepare(int izbdd, int depth) {
				_izbdd = izbdd;
				_depth = depth;
				return this;
			}

			@Override
			public void run() {
				try {
					// Any failure is recorded, and the worker still minimises and reports its
					// counters so the worker count drops.
					generateOrders(_izbdd, _depth);
				} catch (IOException | RuntimeException | Error ex) {
					synchronized (_orders) {
						if (_exception == null)
							_exception = ex;
					}
				}
				_internalOrders.minimize();
				terminateThread(_internalOrders);
			}

			/**
			 * Same counting as computeOrders_rec, except that a marked low branch may go to a new
			 * worker at the same depth.
			 */
			private void generateOrders(int izbdd, int depth) throws IOException {
				if (izbdd == 1) {
					_internalOrders.incCpt(depth);
				} else if (izbdd == 0) {
				} else {
					if (_isInterrupted)
						return;
					int iLow = _zbdd.getLow(izbdd);
					// deep low branches are given to a new thread while the limit allows it
					if (_zbdd.isNodeMarked(iLow) && _nbrThread < _maxThread)
						createThread().prepare(iLow, depth).start();
					else
						generateOrders(iLow, depth);
					// The high branch always stays on this worker, one literal deeper.
					generateOrders(_zbdd.getHigh(izbdd), depth + 1);
				}
			}
		}
	}

	/**
	 * Unlike generateOrders, each product that passes the filters is handed to action literal by
	 * literal instead of being counted.
	 */
	@Override
	public void generateProducts(AlbiNode albiNode, AlbiZFilter action, AlbiZFilter... filters) throws IOException {
		Node node = (Node) albiNode;
		int izbdd = getIndexOf(node);
		if (izbdd != 0 && izbdd != 1 && !_zbdd.isValid(izbdd))
			throw new IllegalArgumentException("Invalid zbdd");
		generateProducts_rec(izbdd, action, filters);
	}

	private void generateProducts_rec(int izbdd, AlbiZFilter action, AlbiZFilter[] filters) throws IOException {
		if (izbdd == 1) {
			for (AlbiZFilter zFilter : filters) {
				if (!zFilter.checkFinal()) return;
			}
			// The action's checkFinal marks the end of one product; its result is not read.
			action.checkFinal();
		} else if (izbdd == 0) {
			// terminal 0
		} else {
			generateProducts_rec(_zbdd.getLow(izbdd), action, filters);
			AlbiNode leaf = getAlbiNode(_zbdd.getVar(izbdd));
			// leaf is positif if index == 0 mod 2
			boolean positif = (_zbdd.getVar(izbdd) % 2 == 0);
			for (int i = 0; i < filters.length; i++) {
				filters[i].pushLiteral(leaf, positif);
				if (!filters[i].checkCurrent()) {
					for (int j = i; j >= 0; j--) {
						filters[j].popLiteral(leaf, positif);
					}
					return;
				}
			}
			// The action gets the literal only after every filter has accepted it, and loses it
			// again once the high branch is done.
			action.pushLiteral(leaf, positif);
			generateProducts_rec(_zbdd.getHigh(izbdd), action, filters);
			action.popLiteral(leaf, positif);
			for (AlbiZFilter zFilter : filters) {
				zFilter.popLiteral(leaf, positif);
			}
		}
	}

}
