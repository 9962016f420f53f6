/*
 * Implements zero-suppressed decision diagram operations on set families (subset selection,
 * toggling a variable, union, intersection, difference) over nodes stored in a shared BDDTable.
 * Each recursive operation first settles empty, identical and variable-order cases directly. It
 * then checks the operation cache, recurses on the low and high children, rebuilds a node through
 * mk and caches the result. Intermediate child results are pushed on the table's work stack, which
 * the table's gc treats as live, and popped once mk has built the parent; createVar grows that
 * stack as variables are added. The code treats larger variable numbers as nearer the root: when a
 * node's top variable is below var, var does not occur beneath it.
 */
package com.draririo.albizia.bdd;

/**
 * ZBDD
 * 
 * 
 */
public class AlgZBDD {

	/**
	 * Node store that holds every node these methods build; the int handles passed in and returned
	 * are its node references.
	 */
	protected BDDTable _table;
	/**
	 * Memo cache keyed by an operation code and two operands; a successful lookup leaves the value
	 * in its answer field.
	 */
	protected BDDCacheOperationAbstract _operation;

	// Number of variables.
	protected int num_vars;

	// Constructs with new BDD ZDD table with the default size.
	AlgZBDD() {

		this(new BDDTable(), new BDDCacheOperation(true));
	}

	AlgZBDD(BDDTable table) {

		this(table, new BDDCacheOperation(true));
	}

	AlgZBDD(BDDTable table, boolean init) {

		this(table, new BDDCacheOperation(init));
	}

	public AlgZBDD(BDDTable table, BDDCacheOperationAbstract operation) {

		this._table = table;
		this._operation = operation;
		// Bumped by each createVar, so after two calls it is 3.
		this.num_vars = 1;
	}

	/*
	 * Returns address of node which asserts the condition that "if var then h1 ,
	 * else h0"
	 */
	protected final int mk(final int var, final int h0, final int h1) {

		// Zero-suppression rule: a node whose high child is the empty family adds no sets, so its
		// low child is returned and no node is stored.
		if (h1 == _table._zero) {
			return h0;
		} else {
			return _table.add((short) var, h0, h1);
		}
	}

	// Creates a new variable
	public int createVar(int indice) {

		final int var = single(indice); // returns ZBDD variable
		this.num_vars++;

		// Grow the work stack so that it holds at least 6 entries per variable
		final int new_size = 6 * this.num_vars + 1;
		// Grows by half again beyond the minimum: with num_vars now 4, new_size is 25, and a
		// shorter stack is replaced by one of 37 entries with the old entries copied.
		if (_table.work_stack.length < new_size) {
			final int old_size = _table.work_stack.length;
			final int new_size2 = (3 * new_size) / 2;
			int[] new_static_table = new int[new_size2];
			System.arraycopy(_table.work_stack, 0, new_static_table, 0, old_size);
			_table.work_stack = new_static_table;
		}

		return var;
	}

	/**
	 * Return the empty ZDD
	 */
	public final int empty() {
		return _table._zero;
	}

	/**
	 * Return the base ZDD
	 */
	public final int base() {
		return _table._one;
	}

	/**
	 * Return a ZDD representing {var}
	 */
	public final int single(int var) {
		return mk(var, _table._zero, _table._one);
	}

	/**
	 * Return the node representing { p \ var | p contains var }
	 */
	public final int subset1(final int ZDD, final int var) {
		// Below var, no set contains var, so the result is empty; at var, the high child is
		// exactly the sets that held var, with var removed.
		final int top_var = _table.getVarP(ZDD);
		if (top_var < var)
			return _table._zero;
		if (top_var == var)
			return _table.getPolarizedF1(ZDD);

		if (_operation.lookup(BDDCacheOperationAbstract.CACHE_SUBSET1, ZDD, var, 0)) {
			return _operation.answer;
		}

		// Both child results stay on the work stack until mk has used them and the result is
		// cached, then both are popped together.
		final int v0 = _table.work_stack[_table.work_stack_tos++] = (this.subset1(_table.getPolarizedF0(ZDD), var));
		final int v1 = _table.work_stack[_table.work_stack_tos++] = (this.subset1(_table.getPolarizedF1(ZDD), var));
		final int result = this.mk(top_var, v0, v1);
		_operation.insert(BDDCacheOperationAbstract.CACHE_SUBSET1, ZDD, var, 0, result);
		_table.work_stack_tos -= 2;
		return result;
	}

	/**
	 * Return the node representing { p | p does not contain var }
	 */
	public final int subset0(final int ZDD, final int var) {
		// Below var, nothing contains var, so the whole family is kept; at var, the low child
		// holds the sets without it.
		final int top_var = _table.getVarP(ZDD);
		if (top_var < var)
			return ZDD;
		if (top_var == var)
			return _table.getPolarizedF0(ZDD);

		if (_operation.lookup(BDDCacheOperationAbstract.CACHE_SUBSET0, ZDD, var, 0)) {
			return _operation.answer;
		}

		final int v0 = _table.work_stack[_table.work_stack_tos++] = (this.subset0(_table.getPolarizedF0(ZDD), var));
		final int v1 = _table.work_stack[_table.work_stack_tos++] = (this.subset0(_table.getPolarizedF1(ZDD), var));
		final int result = this.mk(top_var, v0, v1);
		_operation.insert(BDDCacheOperationAbstract.CACHE_SUBSET0, ZDD, var, 0, result);
		_table.work_stack_tos -= 2;
		return result;
	}

	/**
	 * Modify the alphabet, adding or removing var
	 */
	public final int change(final int ZDD, final int var) {
		// The negation flag is stripped before reading the variable.
		final int top_var = _table.getVar(BDDTable.address(ZDD));
		// var lies above every variable here, so every set gains var: the whole family becomes the
		// high child and the low child is empty.
		if (top_var < var)
			return this.mk(var, empty(), ZDD);
		// Swapping the children toggles var in every set; for a negated handle the children are
		// read in polarized form.
		if (top_var == var) {
			if (BDDTable.isNegate(ZDD)) {
				return mk(var, _table.getPolarizedF1(ZDD), _table.getPolarizedF0(ZDD));
			} else
				return mk(var, _table.getF1(ZDD), _table.getF0(ZDD));
		}

		if (_operation.lookup(BDDCacheOperationAbstract.CACHE_CHANGE, ZDD, var, 0)) {
			return _operation.answer;
		}

		final int v0 = _table.work_stack[_table.work_stack_tos++] = (this
				.change(_table.getPolarizedF0(ZDD), var));
		final int v1 = _table.work_stack[_table.work_stack_tos++] = (this
				.change(_table.getPolarizedF1(ZDD), var));
		final int result = this.mk(top_var, v0, v1);
		_operation.insert(BDDCacheOperationAbstract.CACHE_CHANGE, ZDD, var, 0, result);
		_table.work_stack_tos -= 2;
		return result;
	}

	/**
	 * Return the union of P and Q
	 */
	public final int union(int P, int Q) {
		// Empty or identical operands return at once, without touching the cache.
		if (P == empty())
			return Q;
		if (Q == empty())
			return P;
		if (Q == P)
			return P;

		int v;

		// Swapping gives P the lower or equal top variable, so only top_P <= top_Q is handled
		// below, and the cache key is taken in this order.
		if (_table.getVar(BDDTable.address(P)) > _table.getVar(BDDTable.address(Q))) {
			int t = P;
			P = Q;
			Q = t;
		}
		if (_operation.lookup(BDDCacheOperationAbstract.CACHE_UNION, P, Q, 0)) {
			return _operation.answer;
		}

		final int top_P = _table.getVar(BDDTable.address(P));
		final int top_Q = _table.getVar(BDDTable.address(Q));
		final int result;

		// Q's top variable is absent from P, so P merges only into Q's low branch and Q's high
		// branch is kept as it is.
		if (top_P < top_Q) {
			v = _table.work_stack[_table.work_stack_tos++] = (this
					.union(P, _table.getPolarizedF0(Q)));
			result = this.mk(top_Q, v, _table.getPolarizedF1(Q));
			_table.work_stack_tos--;
		} else {
			v = _table.work_stack[_table.work_stack_tos++] = (this.union(_table.getPolarizedF0(P),
					_table.getPolarizedF0(Q)));
			final int w = _table.work_stack[_table.work_stack_tos++] = (this
					.union(_table.getPolarizedF1(P), _table.getPolarizedF1(Q)));
			result = this.mk(top_P, v, w);
			_table.work_stack_tos -= 2;
		}

		_operation.insert(BDDCacheOperationAbstract.CACHE_UNION, P, Q, 0, result);
		return result;
	}

	/**
	 * Return the intersection of p and q
	 */
	public final int intersect(int P, int Q) {
		if (P == empty() || Q == empty())
			return empty();
		if (Q == P)
			return P;
		// With the base family {∅}, the result is whatever follow_low reaches in the other
		// operand, which depends on whether it holds the empty set.
		if (P == base())
			return follow_low(Q);
		if (Q == base())
			return follow_low(P);

		if (_operation.lookup(BDDCacheOperationAbstract.CACHE_INTERSECT, P, Q, 0)) {
			return _operation.answer;
		}

		int result = empty();
		final int top_Q = _table.getVar(BDDTable.address(Q));
		final int top_P = _table.getVar(BDDTable.address(P));
		// The operand with the higher top variable has that variable in sets the other cannot
		// contain, so only its low branch can match; the single recursive result is returned
		// without mk.
		if (top_P > top_Q) {
			result = this.intersect(_table.getPolarizedF0(P), Q);
		} else if (top_P < top_Q) {
			result = this.intersect(P, _table.getPolarizedF0(Q));
		} else {
			final int v = _table.work_stack[_table.work_stack_tos++] = (this
					.intersect(_table.getPolarizedF0(P), _table.getPolarizedF0(Q)));
			final int w = _table.work_stack[_table.work_stack_tos++] = (this
					.intersect(_table.getPolarizedF1(P), _table.getPolarizedF1(Q)));
			result = this.mk(top_P, v, w);
			_table.work_stack_tos -= 2;
		}

		_operation.insert(BDDCacheOperationAbstract.CACHE_INTERSECT, P, Q, 0, result);
		return result;
	}

	/**
	 * Return the difference between P and Q ie. P \ Q
	 */
	public final int diff(final int P, final int Q) {
		// Empty minus anything and P minus itself are empty; P minus empty is P.
		if (P == empty())
			return _table._zero;
		if (P == Q)
			return _table._zero;
		if (Q == empty())
			return P;

		if (_operation.lookup(BDDCacheOperationAbstract.CACHE_DIFF, P, Q, 0)) {
			return _operation.answer;
		}

		int result = empty();
		final int top_Q = _table.getVar(BDDTable.address(Q));
		final int top_P = _table.getVar(BDDTable.address(P));
		// Q's top variable is not in P, so Q's high sets cannot remove anything from P.
		if (top_P < top_Q) {
			result = this.diff(P, _table.getPolarizedF0(Q));
		} else if (top_P > top_Q) {
			// P's top variable is not in Q, so P's high sets survive unchanged and only its low
			// branch is reduced.
			final int v = _table.work_stack[_table.work_stack_tos++] = this.diff(_table.getPolarizedF0(P), Q);

			result = this.mk(top_P, v, _table.getPolarizedF1(P));
			_table.work_stack_tos--;
		} else {
			final int v = _table.work_stack[_table.work_stack_tos++] = (this
					.diff(_table.getPolarizedF0(P), _table.getPolarizedF0(Q)));
			final int w = _table.work_stack[_table.work_stack_tos++] = (this
					.diff(_table.getPolarizedF1(P), _table.getPolarizedF1(Q)));
			result = this.mk(top_P, v, w);
			_table.work_stack_tos -= 2;
		}

		_operation.insert(BDDCacheOperationAbstract.CACHE_DIFF, P, Q, 0, result);
		return result;
	}

	/**
	 * Walks low edges until the handle's address equals _table._zero and returns that last handle,
	 * negation flag included.
	 */
	public final int follow_low(int p) {
		while (BDDTable.address(p) != _table._zero) {
			p = _table.getPolarizedF0(p);
		}
		return p;
	}

	/**
	 * Same walk along high edges.
	 */
	public final int follow_high(int p) {
		while (BDDTable.address(p) != _table._zero) {
			p = _table.getPolarizedF1(p);
		}
		return p;
	}

}
