/*
 * Routes and, or, xor and imp through the inherited ite_rec with constant branches, so these
 * operators share the ITE cache instead of the per-operation caches; nand, nor and biimp call
 * these overrides and follow along. Each method keeps both operands on the work stack during the
 * recursion.
 */
package com.draririo.albizia.bdd;

public class AlgBDDIte extends AlgBDD {

	AlgBDDIte() {
	}

	AlgBDDIte(BDDTable table) {
		super(table);
	}

	public AlgBDDIte(BDDTable table, BDDCacheOperationAbstract operation) {
		super(table, operation);
	}

	@Override
	public int and(int u1, int u2) {
		_table.work_stack[_table.work_stack_tos++] = u1;
		_table.work_stack[_table.work_stack_tos++] = u2;
		int ret = ite_rec(u1, u2, _table._zero);
		_table.work_stack_tos -= 2;
		return ret;
	}

	@Override
	public int or(int u1, int u2) {
		_table.work_stack[_table.work_stack_tos++] = u1;
		_table.work_stack[_table.work_stack_tos++] = u2;
		int ret = ite_rec(u1, _table._one, u2);
		_table.work_stack_tos -= 2;
		return ret;
	}

	@Override
	public int xor(int u1, int u2) {
		_table.work_stack[_table.work_stack_tos++] = u1;
		_table.work_stack[_table.work_stack_tos++] = u2;
		// xor is written as u1 ? not u2 : u2; ite_rec may strip the negated middle edge and negate
		// the result instead.
		int ret = ite_rec(u1, _table.negate(u2), u2);
		_table.work_stack_tos -= 2;
		return ret;
	}

	@Override
	public int imp(int u1, int u2) {
		_table.work_stack[_table.work_stack_tos++] = u1;
		_table.work_stack[_table.work_stack_tos++] = u2;
		int ret = ite_rec(u1, u2, _table._one);
		_table.work_stack_tos -= 2;
		return ret;
	}
}
