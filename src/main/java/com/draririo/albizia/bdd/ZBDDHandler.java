/*
 * Builds and queries zero-suppressed decision diagrams (ZBDDs) of products for the nodes of a
 * store. It shares the node table and operation cache of a BDD manager. A computation starts from
 * a BDD made by a BDDHandler: prepareZBDD creates two ZBDD variables per leaf, a recursive routine
 * turns the BDD into a family of prime implicants or minimal cut sets, optionally truncated to a
 * maximum product size, and recordBDD attaches the result to the root with a reference held.
 * During that recursion _hBDD and _algBdd point at the source handler, and they are reset
 * afterward. Recorded ZBDDs can then be enumerated, printed, counted, counted per order
 * (optionally over several threads), filtered, or turned back into a sum-of-products BDD.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreUser;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.api.AlbiZFilter;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Cette classe représente une vision ZDD de l'ensemble des noeuds de l'analyse.
 * Dans une sure de fiabilité, il y a souvent des ensembles de produits pour
 * remonter aux différentes causes.
 */
public class ZBDDHandler implements AlbiZBDD, AlbiStoreUser, Handler {
  Store _store;
  BDDTable _table;
  BDDCacheOperationAbstract _operationCache;
  AlgZBDD _algZBdd;
  /**
   * Source BDD handler and its algorithm object, set only while a conversion runs and reset to
   * null in a finally block.
   */
  transient BDDHandler _hBDD;
  transient AlgBDD _algBdd;
  /**
   * Nodes that received a ZBDD from this handler; the list is created in prepareZBDD and walked by
   * clearBDD to release the references.
   */
  Collection<Node> _nodesWithBDD;
  String _name;

  /**
   * Takes a table reference on bdd so it lives until clearBDD, attaches it to the node under this
   * handler and remembers the node; _nodesWithBDD is created in prepareZBDD, so this must run
   * after that.
   */
  void recordBDD(Node node, int bdd) {
    _table.ref(bdd);
    node.addBDDForHandler(this, bdd);
    _nodesWithBDD.add(node);
  }

  /**
   * Returns the ZBDD this handler recorded on the node. The two terminals are accepted as they
   * are; any other index must still be valid in the table. Otherwise an IllegalArgumentException
   * is thrown, as it is for non-Node arguments and for nodes with nothing computed.
   */
  int getBDDOf(AlbiNode node) {
    if (node instanceof Node == false) {
      throw new IllegalArgumentException("Internal error : var is not Node");
    }
    Integer idx = ((Node)node).getBDDForHandler(this);
    if (idx == null) {
      throw new IllegalArgumentException("BDD not compute for var");
    }
    if (idx != _table._zero && idx != _table._one && _table.isValidP(idx) == false) {
      throw new IllegalArgumentException("Invalid zbdd");
    }
    return idx;
  }

  public String getName() {
    return _name;
  }
  
  /**
   * Constructeur dont le nom par défaut est la date courante.
   */
  public ZBDDHandler(AlbiStore store, AlbiBDDManager bddManager) {
    // The default name is the current date and time in the default locale's format.
    this(store, bddManager, DateFormat.getDateTimeInstance().format(new Date()));
  }
  
  /**
   * Constructeur qui enregistre le handler auprès du store et
   * récupère la table et le cache du gestionnaire BDD.
   */
  public ZBDDHandler(AlbiStore store, AlbiBDDManager bddManager, String name) {
    _name = name;
    // The store and manager must be the concrete Store and BDDManager classes, or the casts throw
    // ClassCastException; registering as a user makes the store call dataChanged.
    _store = (Store)store;
    _store.addUser(this);
    
    BDDManager bddMng = (BDDManager)bddManager;
    // Table and cache belong to the manager; ZBDD results are cached there under their own tags
    // (CACHE_ZPI, CACHE_ZMCS, ...).
    _table = bddMng.getBDDTable();
    _operationCache = bddMng.getBDDCacheOperation();
  }

  @Override
  public AlbiZBDD getZBDD() {
    return this;
  }

  @Override
  public void dispose() {
    // Recorded ZBDDs are released while the table is still reachable; afterwards the fields used
    // by computations are null, so the handler cannot be reused.
    clearBDD();
    _store.removeUser(this);
    _operationCache = null;
    _table = null;
    _store = null;
  }

  /** Nettoie les BDD */
  private void clearBDD() {
    // Nothing to release before the first prepareZBDD, while the list is still null.
    if (_nodesWithBDD==null || _nodesWithBDD.size()==0) return;
    
    for (Node node : _nodesWithBDD) {
      // A null return means the node no longer holds a ZBDD for this handler, and nothing is
      // dereferenced.
      Integer bdd = node.removeBDDForHandler(this);
      if (bdd != null) {
        _table.deref(bdd);
      }
      
    }
    _nodesWithBDD.clear();
  }

  @Override
  public void dataChanged(AlbiStore src, Type change) {
    // A formula change makes every recorded ZBDD stale, so all are released; other change types
    // keep them.
    switch (change) {
    case CHG_FORMULA:
      clearBDD();
      break;
    }
  }

  // ================================================================
  //                  ZBDD 
  // ================================================================

  private boolean isVariableP(int bdd) {
    // address strips the complement mark so the node fields can be read; callers read the polarity
    // from the original index with isNegate.
    bdd = BDDTable.address(bdd);
    if (bdd==_table._zero || _table.isValid(bdd)==false) return false;
    // True for a node whose low child is zero and high child is one, that is a lone variable in
    // either polarity.
    return _table.getF0(bdd) == _table._zero && _table.getF1(bdd) == _table._one;
  }

  private void prepareZBDD(Collection<AlbiNode> roots) {
    // The ZBDD algorithm object and the node list are created once, on first use.
    if (_algZBdd == null) {
      _algZBdd = new AlgZBDD(_table, _operationCache);
      _nodesWithBDD = new ArrayList<Node>(10);
    }
    List<? extends AlbiNode> leaves = _store.getSortedLeaves(roots);
    for (AlbiNode leaf : leaves) {
      assert leaf instanceof Node;
      Node node = (Node)leaf;
      if (node.getBDDForHandler(this) == null) {
        // Each new leaf gets variable 2*i for its positive literal and 2*i+1 for its negative one
        // (indice 3 gives 6 and 7); only the positive one is recorded on the node.
        int iZbdd1 = _algZBdd.createVar(node.getIndice()*2);
        recordBDD(node, iZbdd1);
        _algZBdd.createVar(node.getIndice()*2+1);
      }
    }
  }
  /**
   * Compute prime implicants, truncated to the given order when it is
   * positive.
   * 
   * @param bdd : BDD of toplevel event
   * @param root : toplevel event
   */
  public void computePI(AlbiBDD bdd, AlbiNode root, int truncated) {
    BDDHandler fromBdd = (BDDHandler)bdd.getBDD();
    computePI(fromBdd, root, truncated);
  }

  /**
   * Compute prime implicants, truncated to maxOrder when it is
   * positive.
   * 
   * @param fromBdd : BDD of toplevel event
   * @param root : toplevel event
   */
  public void computePI(BDDHandler fromBdd, AlbiNode root, int maxOrder) {
    // ZBDD variables of every leaf under the root must exist before the recursion builds products
    // over them.
    prepareZBDD(Collections.singleton(root));
    try {
      // Ensures the root's BDD exists in the source handler before its index is read.
      fromBdd.verifyComputeBDD(root);
      int ibdd = fromBdd.getBDDOf(root);
      _hBDD = fromBdd;
      _algBdd = _hBDD._algBDD;
      // A positive maxOrder selects the truncated recursion; zero or a negative value computes all
      // prime implicants.
      int izbdd = maxOrder > 0?computeTrPI_rec(ibdd, maxOrder):computePI_rec(ibdd);
      recordBDD((Node)root, izbdd);
    }
    catch (OutOfMemoryError ex) { 
      clearBDD();
      throw ex;
    }
    catch (Error ex) { 
      clearBDD();
      throw ex;
    }
    finally {
      _hBDD = null;
      _algBdd = null;
    }
  }

  /**
   * Numérotation : la variable i du BDD donne les variables 2*i (littéral
   * positif) et 2*i+1 (littéral négatif) du ZBDD.
   */
  private int computePI_rec(int b) {
    // The false function has no implicant (empty family); the true function has one product, the
    // empty one (base).
    if (b == _table._zero) {return _algZBdd.empty(); 	}
    if (b == _table._one) {return _algZBdd.base(); 	}
    // Results are memoized per BDD index in the shared cache under CACHE_ZPI.
    if (_operationCache.lookup(BDDCacheOperationAbstract.CACHE_ZPI, b, 0, 0)) return _operationCache.answer;
    
    int z = -1;
    int izbdd = _table.getVarP(b)*2;
    // A lone variable has one prime implicant, its literal: {x} for a plain node, {¬x} (variable
    // 2*i+1) for a complemented one.
    if (isVariableP(b)) {
      if (BDDTable.isNegate(b)) {
        z = _table.ref(_algZBdd.single(izbdd + 1));
      }
      else {
        z = _table.ref(_algZBdd.single(izbdd));
      }
    }
    else {
      // With f0 and f1 the cofactors for x=0 and x=1, complement applied: implicants of f0∧f1 need
      // no x, the others of f0 need ¬x and those of f1 need x.
      int bF0p = _table.getPolarizedF0(b);
      int bF1p = _table.getPolarizedF1(b);
      int bF2 = _table.ref(_algBdd.and(bF0p, bF1p));
      // zP2 holds the prime implicants free of x; they go into the result unchanged and are
      // removed from the two other families.
      int zP2 = _table.ref(computePI_rec(bF2));
      _table.deref(bF2);
      int zP0 = _table.ref(computePI_rec(bF0p));
      // Products of f0 already in zP2 are dropped, then change adds literal ¬x (variable izbdd+1)
      // to each remaining one.
      zP0 = _table.ref(_algZBdd.diff(zP0, zP2));
      
      int tmp = _table.ref(_algZBdd.change(zP0, izbdd+1));
      _table.deref(zP0);
      zP0 = tmp;
      int zP1 = _table.ref(computePI_rec(bF1p));
      // Same for f1, adding the positive literal x (variable izbdd).
      zP1 = _table.ref(_algZBdd.diff(zP1, zP2));
      int tmp1 = _table.ref(_algZBdd.change(zP1, izbdd));
      _table.deref(zP1);
      zP1 = tmp1;
      zP0 = _table.ref(_algZBdd.union(zP0, zP1));
      _table.deref(zP1);
      // Result = zP2 ∪ ¬x·zP0 ∪ x·zP1. For b = a∨c split on a: f0 = c, f1 = 1, f2 = c gives {{c}},
      // f0 gives {{c}} which diff empties, f1 gives {∅} which becomes {{a}}, so the result is
      // {{a},{c}}.
      z = _table.ref(_algZBdd.union(zP0, zP2));
      _table.deref(zP0);
      _table.deref(zP2);
    }
    _operationCache.insert(BDDCacheOperationAbstract.CACHE_ZPI, b, 0, 0, z);
    return z;
  }

  /**
   * Truncated variant in which a budget of exactly zero yields base instead of empty, and result
   * nodes are built directly with mk: zP2 is the low branch of the ¬x node and that node is the
   * low branch of the x node.
   */
  private int computeTrPI_rec_fail(int b, int maxOrder) {
    if (b == _table._zero) {
      return _algZBdd.empty();
    }
    if (b == _table._one) {
      return _algZBdd.base();
    }
    if (maxOrder==0) {
      return _algZBdd.base();
    }
    if (_operationCache.lookup(BDDCacheOperationAbstract.CACHE_ZPI_TR, b, 0, maxOrder)) return _operationCache.answer;
    
    int z = -1;
    int izbdd = _table.getVarP(b)*2;
    if (isVariableP(b)) {
      if (BDDTable.isNegate(b)) {
        z = _table.ref(_algZBdd.single(izbdd + 1));
      }
      else {
        z = _table.ref(_algZBdd.single(izbdd));
      }
    }
    else {
      int bF0p = _table.getPolarizedF0(b);
      int bF1p = _table.getPolarizedF1(b);
      int bF2 = _table.ref(_algBdd.and(bF0p, bF1p));
      int zP2 = _table.ref(computeTrPI_rec_fail(bF2, maxOrder));
      _table.deref(bF2);
      int zP0 = _table.ref(computeTrPI_rec_fail(bF0p, maxOrder-1));
      zP0 = _table.ref(_algZBdd.diff(zP0, zP2));
      // When no product needs ¬x, zP2 is reused as is instead of building a node whose high branch
      // is empty.
      if (zP0 != _table._zero) {
        int tmp = _table.ref(_algZBdd.mk(izbdd+1, zP2, zP0));
        _table.deref(zP0);
        zP0 = tmp;
      }
      else {
        _table.deref(zP0);
        zP0 = _table.ref(zP2);
      }
      int zP1 = _table.ref(computeTrPI_rec_fail(bF1p, maxOrder-1));
      zP1 = _table.ref(_algZBdd.diff(zP1, zP2));
      _table.deref(zP2);
      if (zP1 != _table._zero) {
        z = _table.ref(_algZBdd.mk(izbdd, zP0, zP1));
      }
      else {
        z = _table.ref(zP0);
      }
      _table.deref(zP1);
      _table.deref(zP0);
    }
    _operationCache.insert(BDDCacheOperationAbstract.CACHE_ZPI_TR, b, 0, maxOrder, z);
    return z;
  }
  /**
   * Same scheme as computePI_rec, but products hold at most maxOrder literals: the x-free part
   * keeps the budget, and the branches that add ¬x or x get maxOrder-1. With no budget left only
   * the true function still yields a product, the empty one. The cache key includes maxOrder
   * because results differ per budget.
   */
  private int computeTrPI_rec(int b, int maxOrder) {
    if (b == _table._zero) {
      return _algZBdd.empty();
    }
    if (b == _table._one) {
      return _algZBdd.base();
    }
    if (maxOrder<=0) {
      return _algZBdd.empty();
    }
    if (_operationCache.lookup(BDDCacheOperationAbstract.CACHE_ZPI_TR, b, 0, maxOrder)) return _operationCache.answer;
    
    int z = -1;
    int izbdd = _table.getVarP(b)*2;
    if (isVariableP(b)) {
      if (BDDTable.isNegate(b)) {
        z = _table.ref(_algZBdd.single(izbdd + 1));
      }
      else {
        z = _table.ref(_algZBdd.single(izbdd));
      }
    }
    else {
      int bF0p = _table.getPolarizedF0(b);
      int bF1p = _table.getPolarizedF1(b);
      int bF2 = _table.ref(_algBdd.and(bF0p, bF1p));
      int zP2 = _table.ref(computeTrPI_rec(bF2, maxOrder));
      _table.deref(bF2);
      int zP0 = _table.ref(computeTrPI_rec(bF0p, maxOrder-1));
      zP0 = _table.ref(_algZBdd.diff(zP0, zP2));
      int tmp = _table.ref(_algZBdd.change(zP0, izbdd+1));
      _table.deref(zP0);
      zP0 = tmp;
      int zP1 = _table.ref(computeTrPI_rec(bF1p, maxOrder-1));
      zP1 = _table.ref(_algZBdd.diff(zP1, zP2));
      int tmp1 = _table.ref(_algZBdd.change(zP1, izbdd));
      _table.deref(zP1);
      zP1 = tmp1;
      zP0 = _table.ref(_algZBdd.union(zP0, zP1));
      _table.deref(zP1);
      z = _table.ref(_algZBdd.union(zP0, zP2));
      _table.deref(zP0);
      _table.deref(zP2);
    }
    _operationCache.insert(BDDCacheOperationAbstract.CACHE_ZPI_TR, b, 0, maxOrder, z);
    return z;
  }


  /**
   * Unwraps the handler behind the API object; truncated follows the same sign rule as maxOrder.
   */
  public void computeMCS(AlbiBDD bdd, AlbiNode root, int truncated) {
    BDDHandler fromBdd = (BDDHandler)bdd.getBDD();
    computeMCS1(fromBdd, root, truncated);
  }
  /**
   * Compute minimal cut sets, truncated to maxOrder when it is
   * positive.
   * 
   * @param fromBdd : BDD of toplevel event
   * @param root : toplevel event
   */
  public void computeMCS1(BDDHandler fromBdd, AlbiNode root, int maxOrder) {
    prepareZBDD(Collections.singleton(root));
    try {
      fromBdd.verifyComputeBDD(root);
      int b = fromBdd.getBDDOf(root);
      _hBDD = fromBdd;
      _algBdd = _hBDD._algBDD;
      // A positive maxOrder selects the truncated minimal cut set recursion.
      int izbdd = maxOrder > 0?computeTrMCS1_rec(b, maxOrder):computeMCS1_rec(b);
      recordBDD((Node)root, izbdd);
    }
    catch (OutOfMemoryError ex) { 
      clearBDD();
      throw ex;
    }
    catch (Error ex) { 
      clearBDD();
      throw ex;
    }
    finally {
      _hBDD = null;
      _algBdd = null;
    }
  }

  /**
   * Cut sets hold only positive literals: a complemented lone variable gives the empty product
   * (base), a plain one gives {x}. For other nodes, sets without x come from f0; sets with x come
   * from f0∨f1, minus those already found for f0, each extended with x.
   */
  private int computeMCS1_rec(int b) {
    if (b == _table._zero) {
      return _algZBdd.empty();
    } // got emtpy set
    if (b == _table._one) {
      return _algZBdd.base();
    }
    if (_operationCache.lookup(BDDCacheOperationAbstract.CACHE_ZMCS, b, 0, 0)) return _operationCache.answer;
    
    int z = -1;
    int izbdd = _table.getVarP(b)*2;
    if (isVariableP(b)) {
      if (BDDTable.isNegate(b)) {
        z = _table.ref(_algZBdd.base());
      }
      else {
        z = _table.ref(_algZBdd.single(izbdd));
      }
    }
    else {
      int bF0p = _table.getPolarizedF0(b);
      int bF1p = _table.getPolarizedF1(b);
      int zP0 = _table.ref(computeMCS1_rec(bF0p));
      
      int bF1 = _table.ref(_algBdd.or(bF0p, bF1p));
      int zP1 = _table.ref(computeMCS1_rec(bF1));
      _table.deref(bF1);
      
      zP1 = _table.ref(_algZBdd.diff(zP1, zP0));
      
      int tmp = _table.ref(_algZBdd.change(zP1, izbdd));
      _table.deref(zP1);
      zP1 = tmp;
      // For b = a∧c split on a: f0 = 0 gives nothing, f0∨f1 = c gives {{c}}, and change extends it
      // to {{a,c}}.
      z = _table.ref(_algZBdd.union(zP0, zP1));
      _table.deref(zP0);
      _table.deref(zP1);
    }
    _operationCache.insert(BDDCacheOperationAbstract.CACHE_ZMCS, b, 0, 0, z);
    return z;
  }

  /**
   * Truncated form: the f0 branch keeps maxOrder, and the branch that adds x gets maxOrder-1.
   */
  private int computeTrMCS1_rec(int b, int maxOrder) {
    if (b == _table._zero) {
      return _algZBdd.empty();
    } // got emtpy set
    if (b == _table._one) {
      return _algZBdd.base();
    }
    if (maxOrder <= 0) {
      // With no budget left, this follows polarized low children down to a terminal, so the result
      // is base when that path ends on one and empty when it ends on zero; these calls skip the
      // cache.
      return computeTrMCS1_rec(_table.getPolarizedF0(b), 0);
    }
    if (_operationCache.lookup(BDDCacheOperationAbstract.CACHE_ZMCS_TR, b, 0, maxOrder)) return _operationCache.answer;

    int z = -1;
    int izbdd = _table.getVarP(b)*2;
    if (isVariableP(b)) {
      if (BDDTable.isNegate(b)) {
        z = _table.ref(_algZBdd.base());
      }
      else {
        z = _table.ref(_algZBdd.single(izbdd));
      }
    }
    else {
      int bF0p = _table.getPolarizedF0(b);
      int bF1p = _table.getPolarizedF1(b);
      int zP0 = _table.ref(computeTrMCS1_rec(bF0p, maxOrder));
      
      int bF1 = _table.ref(_algBdd.or(bF0p, bF1p));
      int zP1 = _table.ref(computeTrMCS1_rec(bF1, maxOrder-1));
      _table.deref(bF1);
      
      zP1 = _table.ref(_algZBdd.diff(zP1, zP0));
      
      int tmp = _table.ref(_algZBdd.change(zP1, izbdd));
      _table.deref(zP1);
      zP1 = tmp;
      z = _table.ref(_algZBdd.union(zP0, zP1));
      _table.deref(zP0);
      _table.deref(zP1);
    }
    _operationCache.insert(BDDCacheOperationAbstract.CACHE_ZMCS_TR, b, 0, maxOrder, z);
    return z;
  }

  // Generation d'une somme de produits d'un AND/OR depuis une table BDD.
  public void generateSumOfProducts(AlbiNode var, AlbiBDD bdd) {
    // Rebuilds, in the BDD handler behind bdd, the union of the products of the ZBDD recorded on
    // var, and records it there on var. prepareBDD gets all store variables first, so the BDD of
    // each literal can be looked up during the recursion.
    int result;
    BDDHandler toBdd = (BDDHandler)bdd.getBDD();
    toBdd.prepareBDD(_store.getVariables(), Collections.singleton(var));
    Node node = (Node) var;
    int z = getBDDOf(node);
    try {
      _hBDD = toBdd;
      _algBdd = _hBDD._algBDD;
      result = generateSumOfProducts_rec(z);
      toBdd.recordBDD(node, result);
    }
    finally {
      _hBDD = null;
      _algBdd = null;
    }

  }

  /**
   * A ZBDD node with variable v gives (literal(v) ∧ SOP(high)) ∨ SOP(low), the literal being the
   * BDD of node v/2, complemented when v is odd; terminals map to the BDD constants. For {{a,¬c}}
   * this yields a ∧ (¬c ∧ 1 ∨ 0) ∨ 0. Results are memoized per ZBDD index under CACHE_ZSOP.
   */
  private int generateSumOfProducts_rec(int z) {
    int b = -1;
    int iTmp1 = 1;
    int iTmp2 = 1;
    int iProduct = 1;

    if (z == _table._one) {
      return _table.getOne();
    }
    if (z == _table._zero) {
      return _table.getZero();
    }
    if (_operationCache.lookup(BDDCacheOperationAbstract.CACHE_ZSOP, z, 0, 0)) return _operationCache.answer;

    
    short izbdd = _table.getVarP(z);
    AlbiNode leaf = _store.getNodeForIndice(izbdd / 2);

    iTmp1 = _hBDD.verifyComputeBDD(leaf);
    if (izbdd % 2 != 0)
      iTmp1 = BDDTable.negate(iTmp1);
    iTmp2 = generateSumOfProducts_rec(_table.getF1P(z));
    iProduct = _table.ref(_algBdd.and(iTmp1, iTmp2));
    _table.deref(iTmp2);
    iTmp1 = generateSumOfProducts_rec(_table.getF0P(z));
    b = _table.ref(_algBdd.or(iProduct, iTmp1));
    _table.deref(iProduct);
    _table.deref(iTmp1);
    _operationCache.insert(BDDCacheOperationAbstract.CACHE_ZSOP, z, 0, 0, b);
    return b;
  }


  /**
   * Prints the node graph of z on standard output, one line per node with index, variable, node
   * name and both children; terminals get a fixed line.
   */
  void printZBDD(int z) {
    if (z == _table._zero) {
      System.out.println("0. empty");
    } // got emtpy set
    else if (z == _table._one) {
      System.out.println("1. {0}");
    } else {
      printZBDD_rec(z);
      _table.unsetFlag(z);
      System.out.println();
    }
  }

  private void printZBDD_rec(int z) {
    if (z == _table._zero || z == _table._one || _table.isFlag(z)) {
      return;
    }
    System.out.println(""+z+". "+ _table.getVarP(z) +
        _store.getNodeForIndice(_table.getVarP(z) / 2).getName() + ": " +
        _table.getF0P(z) + ", " +
        _table.getF1P(z));
    // The flag marks a printed node so shared subgraphs appear once; printZBDD calls unsetFlag on
    // the root afterward.
    _table.setFlag(z);
    printZBDD_rec(_table.getF0P(z));
    if (_table.getF0P(z) != _table.getF1P(z))
      printZBDD_rec(_table.getF1P(z));
  }

  /**
   * Hands each product of the root's ZBDD to the listener, or to a printing listener when none is
   * given; the walk starts with top at the root's variable index.
   */
  public void generateCutSet(AlbiNode root,  ZCutSetListener pl) {
    int z = getBDDOf(root);
    if (pl == null) {
      pl = new DisplayProductsListener();
    }
    int izbdd = _table.getVarP(z);
    ProductsGenerator pg = new ProductsGenerator(izbdd);
    pg.addProductsListener(pl);
    generateCutSet_rec(pg, z, 0, izbdd);
  }

  /**
   * Default listener that prints each product as {a, -b}, with negative literals prefixed by '-'.
   */
  static class DisplayProductsListener implements ZCutSetListener {
    public void playLiteralsIterator(ZProductIterator li) {
      int got = 0;
      System.out.print("{");
      while (li.hasNext()) {
        if (got > 0) {
          System.out.print(", ");
        }
        if (li.isPositifLiteral() == false) {
          System.out.print("-");
        }
        System.out.print(li.getNode().getName());
        li.goNext();
        got++;
      }
      System.out.println("}");
    }    
  }
  
  /**
   * Keeps one bit per level of the current path and shows the finished product to each listener as
   * an iterator over its literals. When a path ends at level root variable + 1, the bit at level L
   * stands for ZBDD variable level-L-1, so for root variable 5, level 0 is variable 5.
   */
  class ProductsGenerator implements ZProductIterator {
    int _highIndex;
    BitSet _set;
    List<ZCutSetListener> _listeners;
    int _currentLevel;
    int _currentSize;
    int _currentIdx;

    ProductsGenerator(int highIndex) {
      _highIndex = highIndex;
      _set = new BitSet(2+_highIndex);
      _listeners = new ArrayList<ZCutSetListener>();
    }

    public void addProductsListener(ZCutSetListener listener) {
      _listeners.add(listener);
    }
    public void removeProductsListener(ZCutSetListener listener) {
      _listeners.remove(listener);
    }

    /**
     * goFirst runs before each listener so every listener sees the product from its start.
     */
    void playProduct(int level) {
      _currentLevel = level;
      _currentSize = _set.cardinality();
      for (ZCutSetListener listener : _listeners) {
        goFirst();
        listener.playLiteralsIterator(this);
      }
    }

    @Override
    public int getNbrLiteral() {
      return _currentSize;
    }
    @Override
    public boolean isPositifLiteral() {
      // Variable number level-idx-1 is even for a positive literal, as in the 2*i / 2*i+1
      // numbering.
      return (_currentLevel-_currentIdx-1) % 2 == 0;
    }
    @Override
    public AlbiNode getNode() {
      return _store.getNodeForIndice((_currentLevel-_currentIdx-1) / 2);
    }
    /**
     * Moves down to the next set bit; _currentIdx ends at -1 when none remains, which ends
     * hasNext.
     */
    private void findLastSet() {
      while (_currentIdx >=0 && _set.get(_currentIdx)==false) {
        _currentIdx--;
      }
    }
    @Override
    public void goFirst() {
      // Iteration starts at the deepest level, the lowest variable number, and moves toward level
      // 0.
      _currentIdx = _currentLevel-1;
      findLastSet();
    }
    @Override
    public void goNext() {
      _currentIdx--;
      findLastSet();
    }
    @Override
    public boolean hasNext() {
      return _currentIdx >= 0;
    }
    
  }
  
  /**
   * Walks one variable per level, lowering top from the root's index to -1. If the node's variable
   * is below the current one, this variable is absent, so the bit is cleared and the same node is
   * retried one level down; otherwise the low child is explored with the bit cleared and the high
   * child with it set. A product is played only when one is reached after all levels; zero ends
   * the path.
   */
  private void generateCutSet_rec(ProductsGenerator pg, int z, int level, int top) {
    if (z == _table._zero) {
      return;
    }
    if (z == _table._one && top < 0) {
      pg.playProduct(level);
      return;
    }
    top--;
    if (_table.getVarP(z) <= top) {
      pg._set.clear(level);
      generateCutSet_rec(pg, z, level+1, top);
      return;
    } else {
      pg._set.clear(level); generateCutSet_rec(pg, _table.getPolarizedF0(z), level+1, top);
      pg._set.set(level); generateCutSet_rec(pg, _table.getPolarizedF1(z), level+1, top);
    }
    
  }

  /**
   * Prints the node graph, then each product of the root's ZBDD on its own line between a header
   * and "end".
   */
  void printSet(AlbiNode root) {
    Node node = (Node)root;
    int z = getBDDOf(node);
    this.printZBDD(z);
    System.out.print("products(");
    System.out.print(getName());
    System.out.print("(");
    System.out.print(root);
    System.out.println(")) = ");
    this.printSet(z, "\n");
    System.out.println("end");
  }

  /**
   * One prints the empty product, indices above one are walked as internal nodes, and zero prints
   * nothing.
   */
  void printSet(int z, String sep) {
    if (z == _table._one) {
      System.out.print("{}");
    } else if (z > _table._one) {
      BitSet set = new BitSet(2+_table.getVarP(z));
      printSet_rec_origin(set, z, 0, _table.getVarP(z), sep);
    }
  }
  
  /**
   * Same level walk as generateCutSet_rec, printing directly: a set bit at level i is variable
   * level-i-1, shown with a leading '-' when odd, with the name of node variable/2.
   */
  private void printSet_rec_origin(BitSet set, int z, int level, int top, String sep) {
    if (z == _table._zero) {
      return;
    }
    if (z == _table._one && top<0) {
      int got = 0;
      System.out.print("{");
      for (int i=level-1; i>=0; i--) {
        if (set.get(i)) {
          if (got > 0) {
            System.out.print(", ");
          }
          int idx = level-i-1;
          if (idx % 2 == 1) {
            System.out.print("-");
          }
          System.out.print(_store.getNodeForIndice(idx/2).getName());
          got++;
        }
      }
      System.out.print("}");
      System.out.print(sep);
      return;
    }
    top--;
    if (_table.getVarP(z) <= top) {
      set.clear(level); 
      printSet_rec_origin(set, z, level+1, top, sep);
      return;
    }
    else {
      set.clear(level); printSet_rec_origin(set, _table.getPolarizedF0(z), level+1, top, sep);
      set.set(level); printSet_rec_origin(set, _table.getPolarizedF1(z), level+1, top, sep);
    }
  }
  
  
  
  /**
   * Number of products in the root's ZBDD, as a double so very large families do not overflow.
   */
  public double countProducts(AlbiNode root) {
    Node node = (Node)root;
    int z = getBDDOf(node);
    return countProducts_rec(z);
  }
  private double countProducts_rec(int z) {
    if (z==_table._zero) {return 0;} // got emtpy set
    if (z==_table._one) {return 1.;}
    if (_operationCache.lookupDouble(BDDCacheOperationAbstract.CACHE_ZCOUNT, z, 0)) return _operationCache.doubleAnswer;
    // Each product lies in either the low or the high family, so the counts add; memoizing under
    // CACHE_ZCOUNT keeps shared subgraphs from being walked again.
    double ret = countProducts_rec(_table.getPolarizedF0(z))
    + countProducts_rec(_table.getPolarizedF1(z));
    _operationCache.insertDouble(BDDCacheOperationAbstract.CACHE_ZCOUNT, z, 0, ret);
    return ret;
  }

  
  /**
   * Returns at index k the number of products with k literals. With the thread property set and no
   * filter, the count runs over a thread group, with the thread count and split depth taken from
   * system properties (defaults 2 and 35, depth at least 1). If that run records an exception, its
   * trace is printed and the sequential count runs instead. An IOException from a filter is
   * rethrown as IllegalArgumentException.
   */
  public long[] generateOrders(AlbiNode root, AlbiZFilter ...filters) {
    ArrayList<Long> orders = new ArrayList<Long>();
    Node node = (Node)root;
    int z = getBDDOf(node);
    if (Boolean.getBoolean(Resources.PROP_BDD_ORDERS_THREAD_ENABLE) && (filters==null||filters.length==0)) {
      int nbrThread = Integer.getInteger(Resources.PROP_BDD_ORDERS_THREAD_NUMBER, 2);
      int depth = Integer.getInteger(Resources.PROP_BDD_ORDERS_THREAD_DEPTH,35);
      if (depth < 1) depth = 1;
      OrdersGroupCompute ordersCompute = new OrdersGroupCompute(nbrThread,depth);
      ordersCompute.execute(z);
      if (ordersCompute._exception==null) {
        return ordersCompute._orders.getOrders();
      }
      else {
        ordersCompute._exception.printStackTrace();
      }
    }
    if (filters == null || filters.length == 0) {
      computeOrders_rec(z, orders, 0);
    }
    else {
      try {
        generateOrders_rec(z, orders, 0, filters);
      }
      catch(IOException ioe) {
        throw new IllegalArgumentException(ioe);
      }
    }
    long[] result = new long[orders.size()];
    for (int i=0; i<result.length; i++) {
      result[i] = orders.get(i);
    }
    return result;
  }
  
  /**
   * The low branch is counted first at the same depth. The node's literal is then pushed into each
   * filter in turn; if one rejects the partial product, filters 0..i are popped and the high
   * branch is skipped. Otherwise the high branch is counted one literal deeper, and the literal is
   * popped from all filters.
   */
  private void generateOrders_rec(int z, ArrayList<Long> orders, int depth, AlbiZFilter ...filters) throws IOException {
    if (z==_table._one) {
      for (AlbiZFilter zFilter : filters) {
        if (zFilter.checkFinal() == false) {
          return;
        }
      }
      // Pads with zeros so index depth exists: from size s it appends depth-s+1 entries. Counts
      // stop at Long.MAX_VALUE instead of wrapping.
      if (orders.size() <= depth) {
        orders.ensureCapacity(depth+1);
        for (int i=orders.size()-1; i<depth; i++) {
          orders.add(0L);
        }
      }
      Long order = orders.get(depth);
      if (order<Long.MAX_VALUE) {
        orders.set(depth, order+1);
      }
    }
    else if (z!=_table._zero) {
      this.generateOrders_rec(_table.getPolarizedF0(z), orders, depth, filters);
      int izbdd = _table.getVarP(z);
      AlbiNode leaf = _store.getNodeForIndice(izbdd/2);
      boolean positif = izbdd % 2 == 0;
      for (int i=0; i<filters.length; i++) {
        filters[i].pushLiteral(leaf, positif);
        if (filters[i].checkCurrent() == false) {
          for (int j=i;j>=0;j--) {
            filters[j].popLiteral(leaf, positif);
          }
          return;
        }
      }
      this.generateOrders_rec(_table.getPolarizedF1(z), orders, depth+1, filters);
      for (AlbiZFilter zFilter : filters) {
        zFilter.popLiteral(leaf, positif);
      }
    }
  }

  /**
   * Each path to one adds one product at the number of high edges taken, so low, high, high counts
   * at index 2.
   */
  private void computeOrders_rec(int z, ArrayList<Long> orders, int depth) {
    if (z==_table._one) {
      if (orders.size() <= depth) {
        orders.ensureCapacity(depth+1);
        for (int i=orders.size()-1; i<depth; i++) {
          orders.add(0L);
        }
      }
      Long order = orders.get(depth);
      if (order<Long.MAX_VALUE) {
        orders.set(depth, order+1);
      }
    }
    else if (z!=_table._zero) {
      this.computeOrders_rec(_table.getPolarizedF0(z), orders, depth);
      this.computeOrders_rec(_table.getPolarizedF1(z), orders, depth+1);
    }
  }

  /**
   * Sequential per-order count with no filters and no threads.
   */
  public long[] computeOrders(AlbiNode root) {
    ArrayList<Long> orders = new ArrayList<Long>();
    Node node = (Node)root;
    int z = getBDDOf(node);
    computeOrders_rec(z, orders, 0);
    long[] result = new long[orders.size()];
    for (int i=0; i<result.length; i++) {
      result[i] = orders.get(i);
    }
    return result;
  }

  /**
   * Mutable counter so a list entry can be incremented in place.
   */
  class Cpt {long _value = 0;}
  
  /**
   * Per-order counters; _safetySize is the number of counters known to exist, so incCpt enters the
   * synchronized enlargeSize only past it.
   */
  class Orders {
    private ArrayList<Cpt> _cpts;
    private int _safetySize;
    
    Orders(int defaultSize) {
      _safetySize = defaultSize;
      _cpts = new ArrayList<Cpt>(defaultSize+1);
      for (int i=0; i<defaultSize; i++) {
        _cpts.add(new Cpt());
      }
    }
    
    /**
     * Grows by a factor of 1.5 from the current size, for example 10 to 15 to 22, until the size
     * passes index, so that every index counted or merged stays below _safetySize.
     */
    synchronized void enlargeSize(int index) {
      if (index < _safetySize) return;
      int newSize = _cpts.size();
      // Grow by a factor 1.5 until the index fits
      for (;newSize<=index;newSize = newSize*3/2);
      _cpts.ensureCapacity(newSize);
      for (int i=_cpts.size()-1; i<newSize; i++) {
        _cpts.add(new Cpt());
      }
      _safetySize = newSize;
    }
    
    void incCpt(int index) {
      if (index >= _safetySize) {
        enlargeSize(index);
      }
      this._cpts.get(index)._value += 1;
    }
    
    /**
     * Adds the other counters index by index after making room; reached through terminateThread
     * under the group's lock.
     */
    synchronized void merge(Orders other) {
      if (other._safetySize > _safetySize) {
        enlargeSize(other._safetySize);
      }
      int size = other._cpts.size();
      for (int j=0; j<size; j++) {
        _cpts.get(j)._value += other._cpts.get(j)._value;
      }
    }

    /**
     * Copies counters up to the last non-zero one, so trailing zero orders are dropped; if every
     * counter is zero the array is empty.
     */
    long[] getOrders() {
      int lastIdxNot0 = _cpts.size()-1;
      for (; lastIdxNot0>=0; lastIdxNot0--) {
        if (_cpts.get(lastIdxNot0)._value!=0) {
          break;
        }
      }
      long[] result = new long[lastIdxNot0+1];
      for (int i=0; i<=lastIdxNot0; i++) {
        result[i] = _cpts.get(i)._value;
      }
      return result;
    }

    /**
     * Removes trailing zero counters before the list is merged.
     */
    public void minimize() {
      int lastIdx = _cpts.size()-1;
      for (; lastIdx>=0; lastIdx--) {
        if (_cpts.get(lastIdx)._value == 0) {
          _cpts.remove(lastIdx);
        }
        else {
          break;
        }
      }
    }
  }

  /**
   * Splits the per-order count over threads: nodes whose subgraph height exceeds _depth are
   * flagged, and a thread that meets a flagged low child starts a new thread for it while fewer
   * than _maxThread are counted. Each thread counts into its own Orders and merges into _orders
   * when it ends; the first failure is kept in _exception.
   */
  class OrdersGroupCompute {
    int _nbrThread = 0;
    
    int _idxThread = 0;
    int _maxThread; // nbr max of thread
    int _depth; // depth until thread calculation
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
     * Returns the height of z, with terminals counting 1 and each node counting 1 plus the larger
     * child height, memoized in dc. A negative borne clears the flag of each visited node; a
     * positive one flags nodes taller than borne.
     */
    private long prepareMarkDepth_rec(BDDCacheLong dc, int z, long borne) {
      if (z==_table._zero) {return 1;} // got emtpy set
      if (z==_table._one) {return 1;}
      if (borne < 0) {
        _table.unsetFlag(z);
      }
      long ret = 1;
      if (dc.lookup(z)) {
        ret = dc.answer;
      }
      else {
        // Saved before the recursive calls, whose own lookups overwrite dc.hash_value, and reused
        // for the insert.
        int hash = dc.hash_value;
        ret =
        1+
        Math.max
        (prepareMarkDepth_rec(dc, _table.getPolarizedF0(z), borne)
            , prepareMarkDepth_rec(dc, _table.getPolarizedF1(z), borne)
        )
        ;
        dc.insert(hash, z, ret);
      }
      if (borne>0 && ret > borne) {
        _table.setFlag(z);
      }
      return ret;
    }


    public void execute(int zbdd) {
      BDDCacheLong depthCache = new BDDCacheLong();
      // The first pass clears old flags. The cache is emptied because the second pass must descend
      // into every node again, and cache hits would skip their children, before it flags nodes
      // taller than _depth.
      this.prepareMarkDepth_rec(depthCache, zbdd, -1);
      // The passes return before touching terminals, so zero's flag is cleared explicitly.
      _table.unsetFlag(_table._zero);
      depthCache.resetCacheTable();
      this.prepareMarkDepth_rec(depthCache, zbdd, this._depth);
      // The first thread starts at the root with order 0; createThread counts it before start, so
      // the wait cannot see zero running threads too early.
      createThread().prepare(zbdd, 0).start();
      waitEndExecute();
    }

    synchronized void setException(Exception exc) {
      if (_exception == null) {
        _exception = exc;
      }
    }
    
    /**
     * Waits on the group's monitor, woken by terminateThread or after one second, until no thread
     * is counted. On a recorded exception or an interruption it interrupts the thread group and
     * returns; the finally sets _isInterrupted so threads still running stop descending.
     */
    synchronized void waitEndExecute() {
      try {
        for (;;) {
          if (Thread.interrupted()) return;
          if (this._nbrThread<=0) return;
          wait(1000);
          if (this._exception!=null) {
            this._group.interrupt();
            return;
          }
        }
      } catch (InterruptedException ie) {
        setException(ie);
        _group.interrupt();
        return;
      }
      finally {
        _isInterrupted = true;
      }
    }
    


    /**
     * Increments the running count and names threads Albizia-Order-1, -2, ...; each new thread's
     * counters start at the group's current safety size.
     */
    synchronized OrdersPathCompute createThread() {
      this._nbrThread++;
      OrdersPathCompute otherThread = new OrdersPathCompute(this._group, "Albizia-Order-"+(++this._idxThread), this._orders._safetySize);
      otherThread.setPriority(Thread.NORM_PRIORITY-2);
      return otherThread;
    }

    /**
     * Called by each thread as it ends; notifyAll wakes waitEndExecute to check the count again.
     */
    synchronized void terminateThread(Orders resultOrders) {
      this._nbrThread--;
      this._orders.merge(resultOrders);
      this.notifyAll();
    }


    /**
     * One counting thread; _internalOrders is used only by this thread until it is merged.
     */
    class OrdersPathCompute extends Thread {
      int _nbrPath = 0;
      // input parameter
      int _izbdd;
      int _depth;
      Orders _internalOrders;

      public OrdersPathCompute(ThreadGroup group, String name, int size) {
        super(group, name);
        this._internalOrders = new Orders(size);
      }
      Thread prepare(int izbdd, int depth) {
        _izbdd = izbdd;
        _depth = depth;
        return this;
      }
      /**
       * Counters are trimmed, then merged into the group under its lock, even after an
       * exception or an error such as a stack overflow, which is recorded, so the waiter's count
       * always drops.
       */
      public void run() {
        try {
          this.generateOrders(this._izbdd, this._depth);
        }
        catch(Throwable exc) {
          synchronized (_orders) {
            if (_exception==null) {
              _exception = exc;
            }
          }
        }
        this._internalOrders.minimize();
        terminateThread(this._internalOrders);
      }
      
      /**
       * Same count as computeOrders_rec, into this thread's counters, returning early once
       * _isInterrupted is set. A flagged low child goes to a new thread at the same depth while
       * fewer than _maxThread are counted; the high child is always followed here, one literal
       * deeper.
       */
      private void generateOrders(int z, int depth) throws IOException {
        if (z==_table._one) {
          this._internalOrders.incCpt(depth);
        }
        else if (z!=_table._zero) {
          if (_isInterrupted) return;
          int f0 = _table.getPolarizedF0(z);
          if (_table.isFlag(f0) && _nbrThread < _maxThread) {
            createThread().prepare(f0, depth).start();
          }
          else {
            this.generateOrders(f0, depth);
          }
          this.generateOrders(_table.getPolarizedF1(z), depth+1);
        }
      }
    }

  }
  
  /**
   * Streams the products of the root's ZBDD through filters to action: action gets the literals of
   * each accepted path through push and pop, and its checkFinal is called at each product every
   * filter accepts. A null filter array counts as none.
   */
  public void generateProducts(AlbiNode root, AlbiZFilter action, AlbiZFilter ...filters) throws IOException {
    Node node = (Node)root;
    int z = getBDDOf(node);
    generateProducts_rec(z, action, filters == null ? new AlbiZFilter[0] : filters);
  }
  /**
   * Filters get each literal before action, and both pop it after the high branch returns, so they
   * see the same partial product at every step; a rejecting filter stops the high branch after
   * filters 0..i are popped.
   */
  private void generateProducts_rec(int z, AlbiZFilter action, AlbiZFilter[] filters) throws IOException {
    if (z==_table._one) {
      for (AlbiZFilter zFilter : filters) {
        if (zFilter.checkFinal() == false) {
          return;
        }
      }
      action.checkFinal();
    }
    else if (z!=_table._zero) {
      this.generateProducts_rec(_table.getPolarizedF0(z), action, filters);
      int izbdd = _table.getVarP(z);
      AlbiNode leaf = _store.getNodeForIndice(izbdd/2);
      boolean positif = izbdd % 2 == 0;
      for (int i=0; i<filters.length; i++) {
        filters[i].pushLiteral(leaf, positif);
        if (filters[i].checkCurrent() == false) {
          for (int j=i;j>=0;j--) {
            filters[j].popLiteral(leaf, positif);
          }
          return;
        }
      }
      action.pushLiteral(leaf, positif);
      this.generateProducts_rec(_table.getPolarizedF1(z), action, filters);
      action.popLiteral(leaf, positif);
      for (AlbiZFilter zFilter : filters) {
        zFilter.popLiteral(leaf, positif);
      }
    }
  }

}
