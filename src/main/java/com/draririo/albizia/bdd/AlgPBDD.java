/*
 * Computes and, or, xor, implication, equivalence and if-then-else on polarized BDD nodes, where
 * every result is limited by a maxOrder bound. Every operation reduces to the private conjunction
 * recursion, using negation and De Morgan's laws for the rest. That recursion, and the truncation
 * it uses when one operand is the constant one, spend one unit of maxOrder on each high (F1)
 * branch. At zero they follow only low branches. Operands and partial results are pushed onto the
 * table's shared work stack while mk may run, and every method pops exactly what it pushed before
 * returning.
 */
package com.draririo.albizia.bdd;

/**
 * Implementation of fairly basic operations on polarized BDD such as
 * conjunction, or, biimplication, conditional expression and the like.
 *
 */
public class AlgPBDD extends AlgBDD {

  AlgPBDD() {
    super();
  }

  AlgPBDD(final BDDTable table) {
    super(table);
  }

  public AlgPBDD(final BDDTable table, final BDDCacheOperationAbstract operation) {
    super(table, operation);
  }

  /**
   * Intersection of two elements of a Polarized Binary Decision Diagram.
   */
  public int and(final int u1, final int u2, final short maxOrder) {
    // Pushing both operands keeps them alive on the work stack while mk runs during the recursion;
    // the garbage-collection test shows the collector spares work-stack entries.
    _table.work_stack[_table.work_stack_tos++] = u1;
    _table.work_stack[_table.work_stack_tos++] = u2;

    final int ret = pbdd_and_rec(u1, u2, maxOrder);
    _table.work_stack_tos -= 2;
    return ret;
  }

  /**
   * Logical negative conjunction for two BDD nodes.
   *
   * @see BDDTable#negate(int)
   */
  public int nand(final int u1, final int u2, final short maxOrder) {
    return BDDTable.negate(and(u1, u2, maxOrder));
  }

  /**
   * Recursive conjunction: it splits on the lower of the two top variables, halves the order
   * budget along high edges, and rebuilds through mk, with results memoized per (u1, u2,
   * maxOrder).
   */
  private final int pbdd_and_rec(int u1, int u2, final short maxOrder) {
    int f0, f1, var;
    if (u1 == _table._zero || u2 == _table._zero) {
      return _table._zero;
    }
    // A constant-one or repeated operand still has to respect the order limit, so the other
    // operand is truncated rather than returned unchanged.
    if (u1 == _table._one || u1 == u2) {
      return pbdd_truncated_rec(u2, maxOrder);
    }
    if (u2 == _table._one) {
      return pbdd_truncated_rec(u1, maxOrder);
    }

    // With no budget left, no high edge may be taken, so both operands are walked down their low
    // children until one side becomes a terminal; this case is answered before the cache is
    // consulted.
    if (maxOrder == 0) {
      return pbdd_and_rec(_table.getPolarizedF0(u1), _table.getPolarizedF0(u2), (short) 0);
    }

    // order the operands so that u1 has the lower variable
    if (_table.getVar(BDDTable.address(u1)) > _table.getVar(BDDTable.address(u2))) {
      var = u1;
      u1 = u2;
      u2 = var;
    }
    var = _table.getVar(BDDTable.address(u1));

    // maxOrder is part of the key because the same pair gives different results under different
    // limits; looking up after the swap lets (a, b) and (b, a) share one entry.
    if (_operation.lookup(BDDCacheOperationAbstract.CACHE_PAND, u1, u2, maxOrder)) {
      return _operation.answer;
    }

    // Only when both tops test the same variable do both operands descend; otherwise u2, whose
    // variable is higher, is passed down unchanged to both branches.
    if (var == _table.getVar(BDDTable.address(u2))) {
      f0 = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(_table.getPolarizedF0(u1), _table.getPolarizedF0(u2), maxOrder);
      // The high branch costs one order unit, e.g. maxOrder 2 on the high side becomes 1 for the
      // children below it.
      f1 = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(_table.getPolarizedF1(u1), _table.getPolarizedF1(u2), (short) (maxOrder - 1));
    } else {
      f0 = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(_table.getPolarizedF0(u1), u2, maxOrder);
      f1 = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(_table.getPolarizedF1(u1), u2, (short) (maxOrder - 1));
    }
    // Equal children make the node redundant, so f0 itself is the result and mk is not called.
    if (f0 != f1) {
      f0 = mk(var, f0, f1);
    }

    _operation.insert(BDDCacheOperationAbstract.CACHE_PAND, u1, u2, maxOrder, f0);

    // The two partial results are popped only after mk and the cache insert, so they stay
    // protected for as long as they are needed.
    _table.work_stack_tos -= 2;
    return f0;
  }

  public int truncated(final int u, final short maxOrder) {
    _table.work_stack[_table.work_stack_tos++] = u;
    final int ret = pbdd_truncated_rec(u, maxOrder);
    _table.work_stack_tos--;
    return ret;
  }

  /**
   * Follows polarized low children until reaching zero or one and returns that terminal.
   */
  private final int pbdd_getF0(final int u) {
    if (u == _table._zero) {
      return _table._zero;
    }
    if (u == _table._one) {
      return _table._one;
    }
    return pbdd_getF0(_table.getPolarizedF0(u));
  }

  /**
   * Rebuilds u keeping only paths whose high edges fit within maxOrder; e.g. for a node with low
   * child zero and high child one, order 0 gives zero, while order 1 gives f0 = zero, f1 =
   * truncated(one, 0) = one, hence mk(var, zero, one).
   */
  private final int pbdd_truncated_rec(final int u, final short maxOrder) {
    if (u == _table._zero) {
      return _table._zero;
    }
    if (u == _table._one) {
      return _table._one;
    }
    if (maxOrder == 0) {
      return pbdd_getF0(_table.getPolarizedF0(u));
    }

    // CACHE_PTRUNCATED with a second key of 0 keeps truncation results apart from the conjunction entries,
    // which use CACHE_PAND.
    if (_operation.lookup(BDDCacheOperationAbstract.CACHE_PTRUNCATED, u, 0, maxOrder)) {
      return _operation.answer;
    }

    final int f0, f1;
    // As in the conjunction, only the high child's subtree gets a reduced budget.
    f0 = _table.work_stack[_table.work_stack_tos++] = pbdd_truncated_rec(_table.getPolarizedF0(u), maxOrder);
    f1 = _table.work_stack[_table.work_stack_tos++] = pbdd_truncated_rec(_table.getPolarizedF1(u), (short) (maxOrder - 1));
    int res = f0;
    if (f0 != f1) {
      res = mk(_table.getVarP(u), f0, f1);
    }

    _operation.insert(BDDCacheOperationAbstract.CACHE_PTRUNCATED, u, 0, maxOrder, res);

    _table.work_stack_tos -= 2;

    return res;
  }

  /**
   * Union of two elements of a Polarized Binary Decision Diagram.
   */
  public int or(final int u1, final int u2, final short maxOrder) {
    _table.work_stack[_table.work_stack_tos++] = u1;
    _table.work_stack[_table.work_stack_tos++] = u2;
    // De Morgan: u1 ∨ u2 = ¬(¬u1 ∧ ¬u2), so the order limit applies through the same conjunction
    // recursion.
    final int ret = BDDTable.negate(pbdd_and_rec(BDDTable.negate(u1), BDDTable.negate(u2), maxOrder));
    _table.work_stack_tos -= 2;
    return ret;
  }

  /**
   * Logical negative disjunction for two BDD nodes.
   *
   * @see BDDTable#negate(int)
   */
  public int nor(final int u1, final int u2, final short maxOrder) {
    return BDDTable.negate(or(u1, u2, maxOrder));
  }

  /**
   * Exclusive-Or of two elements of a Polarized Binary Decision Diagram.
   */
  public int xor(final int u1, final int u2, final short maxOrder) {
    _table.work_stack[_table.work_stack_tos++] = u1;
    _table.work_stack[_table.work_stack_tos++] = u2;

    // xor is built as (u1 ∧ ¬u2) ∨ (¬u1 ∧ u2), with the outer disjunction again taken through De
    // Morgan; both halves are pushed because the third conjunction may call mk.
    final int first = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(u1, BDDTable.negate(u2), maxOrder);
    final int second = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(BDDTable.negate(u1), u2, maxOrder);
    final int res = BDDTable.negate(pbdd_and_rec(BDDTable.negate(first), BDDTable.negate(second), maxOrder));

    // Four entries are popped: the two operands and the two halves.
    _table.work_stack_tos -= 4;

    return res;
  }

  /**
   * Equivalency (set-equality) for two BDD nodes.
   *
   * @see BDDTable#negate(int)
   */
  public int biimp(final int u1, final int u2, final short maxOrder) {
    return BDDTable.negate(xor(u1, u2, maxOrder));
  }

  /**
   * Calculated implication on two BDD elements.
   *
   * @see BDDTable#negate(int)
   */
  public int imp(final int u1, final int u2, final short maxOrder) {
    // Implication u1 → u2 is taken as ¬u1 ∨ u2.
    return or(BDDTable.negate(u1), u2, maxOrder);
  }

  /**
   * If-else operator for three elements of a BDD.
   */
  public int ite(final int f, final int g, final int h, final short maxOrder) {
    _table.work_stack[_table.work_stack_tos++] = f;
    _table.work_stack[_table.work_stack_tos++] = g;
    _table.work_stack[_table.work_stack_tos++] = h;
    // ite is computed as (f ∧ g) ∨ (¬f ∧ h), the disjunction again being the negated conjunction
    // of the negations.
    final int and1 = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(f, g, maxOrder);
    final int and2 = _table.work_stack[_table.work_stack_tos++] = pbdd_and_rec(BDDTable.negate(f), h, maxOrder);
    final int res = BDDTable.negate(pbdd_and_rec(BDDTable.negate(and1), BDDTable.negate(and2), maxOrder));
    // Five entries are popped: f, g, h and the two partial conjunctions.
    _table.work_stack_tos -= 5;
    return res;
  }

}
