/*
 * Checks the AlgBDD kernel against a fresh BDDTable per test: reference counting and dead-node
 * counts, garbage collection that spares referenced nodes and work-stack entries, and canonicity.
 * Canonicity is checked by comparing results of equivalent formulas as plain ints. Quantification
 * is checked by passing per-variable selection flags to exists and forall. Most tests also assert
 * that the work stack is back to empty after the operations.
 */
package com.draririo.albizia.bdd;

import junit.framework.TestCase;

/**
 * Test cases for the BDD algorithms: kernel operations, garbage collection,
 * etc.
 *
 */
public class AlgBDDTest extends TestCase {
	/**
	 * Factory used by every test, so a subclass overriding it runs the same tests against a
	 * different AlgBDD.
	 */
	protected AlgBDD createAlgBDD(BDDTable jdd) {
		return new AlgBDD(jdd);
	}

	public void testDeadnodeCounter() {
		BDDTable jdd = new BDDTable(true);
		AlgBDD algBDD = createAlgBDD(jdd);

		algBDD.assureNbrVar(3);
		int v2 = algBDD.createVar(1);
		int v3 = algBDD.createVar(2);

		int dum;
		// The fresh result is unreferenced, yet it is not counted as dead until a reference has
		// been taken and released.
		dum = algBDD.and(v3, v2);
		assertEquals("No dead nodes at start", 0, jdd.getDeadNodes());

		jdd.ref(dum);
		assertEquals("Still no dead nodes", 0, jdd.getDeadNodes());

		jdd.deref(dum);
		assertEquals("One dead node", 1, jdd.getDeadNodes());

		// Dereferencing a node that is already dead must not count it a second time.
		jdd.deref(dum);
		assertEquals("Still one dead node", 1, jdd.getDeadNodes());

		// Every operation must pop exactly what it pushed, or later collections would keep stale
		// nodes alive.
		assertEquals("Workset stack should be empty", 0, jdd.work_stack_tos);
	}

	public void testGarbageCollections() {
		BDDTable jdd = new BDDTable(true);
		AlgBDD algBDD = createAlgBDD(jdd);

		int v1 = algBDD.createVar(1);
		int v2 = algBDD.createVar(2);
		int v3 = algBDD.createVar(3);

		// building a nested BDD structure, referenced only by the end-tip
		final int g1 = algBDD.and(v3, v2);
		// g1 is never referenced itself; it survives the first gc only because the referenced g2
		// reaches it.
		final int g2 = jdd.ref(algBDD.or(g1, v1));

		// since result g2 is referenced, nothing gets freed
		assertEquals("Should not free g2", 0, jdd.gc());

		// Once g2 is released, one gc pass frees both g2 and the g1 below it, so gc returns 2.
		jdd.deref(g2);

		// now g2 and g1 get freed
		assertEquals("Should free g2 thus also g1 (recursive dep)", 2, jdd.gc());

		// Creating a node that is only kept alive by the workset stack
		final int tmp = jdd.work_stack[jdd.work_stack_tos++] = algBDD.and(v1, v2);

		// this should not free an element off the workset stack
		assertEquals("Should not free tmp ", 0, jdd.gc());
		assertTrue("Intermediate node not garbage collected", jdd.isValid(tmp));

		// after removing oneself from the workset stack, it should be gc'ed
		jdd.work_stack_tos--;
		assertEquals("Should free tmp ", 1, jdd.gc());
		// isValid turns false for a freed node, which confirms the work-stack entry was the only
		// thing keeping it alive.
		assertFalse("Previously intermediate node garbage collected", jdd.isValid(tmp));
	}

	public void testOperationOrAndNot() {
		BDDTable jdd = new BDDTable(true);
		AlgBDD algBDD = createAlgBDD(jdd);
		int n1, n2;
		int v1 = algBDD.createVar(1);
		int v2 = algBDD.createVar(2);
		int nv1 = jdd.ref(algBDD.not(v1));
		int nv2 = jdd.ref(algBDD.not(v2));

		n1 = jdd.ref(algBDD.and(v1, v2));

		int orn12 = jdd.ref(algBDD.or(nv1, nv2));
		n2 = jdd.ref(algBDD.not(orn12));
		// Because the diagram is canonical, the De Morgan form ¬(¬v1 ∨ ¬v2) must yield the very
		// same node id as v1 ∧ v2.
		assertEquals("BDD canonicity (and/or/not)", n1, n2);
		assertEquals("Workset stack should be empty", 0, jdd.work_stack_tos);

		assertEquals("NodeCount (0)", 0, jdd.nodeCount(jdd._zero));
		// nodeCount counts only internal nodes, so terminals give 0 and a single variable gives 1.
		assertEquals("NodeCount (1)", 0, jdd.nodeCount(jdd._one));
		assertEquals("NodeCount (v)", 1, jdd.nodeCount(v1));
		// Negating a variable adds no node; not(v2) still counts as 1.
		assertEquals("NodeCount (not(v))", 1, jdd.nodeCount(nv2));
		assertEquals("NodeCount (and)", 2, jdd.nodeCount(n1));
	}

	public void testOperationXor() {
		BDDTable jdd = new BDDTable(true);
		AlgBDD algBDD = createAlgBDD(jdd);
		int v1 = algBDD.createVar(1);
		int v2 = algBDD.createVar(2);
		int nv1 = jdd.ref(algBDD.not(v1));
		int nv2 = jdd.ref(algBDD.not(v2));

		int h1 = jdd.ref(algBDD.and(v1, nv2));
		int h2 = jdd.ref(algBDD.and(v2, nv1));
		int x1 = jdd.ref(algBDD.or(h1, h2));
		// h1 and h2 can be released here because x1 holds its own reference to the combined
		// result.
		jdd.deref(h1);
		jdd.deref(h2);

		int x2 = jdd.ref(algBDD.xor(v1, v2));

		assertEquals("BDD canonicity (xor)", x1, x2);
		// v1 xor v2 needs one node for v1 and one shared node for v2.
		assertEquals("NodeCount (xor)", 2, jdd.nodeCount(x2));
	}

	public void testOperationIff() {
		final BDDTable jdd = new BDDTable(true);
		final AlgBDD algBDD = createAlgBDD(jdd);
		final int v1 = algBDD.createVar(1);
		final int v2 = algBDD.createVar(2);

		final int n1 = jdd.ref(algBDD.and(v1, v2));
		final int b1 = jdd.ref(algBDD.or(n1, algBDD.and(algBDD.not(v1), algBDD.not(v2))));
		final int b2 = algBDD.biimp(v1, v2);

		assertEquals("BDD canonicity (iff)", b1, b2);
	}

	public void testOperationNAnd() {
		final BDDTable jdd = new BDDTable(true);
		final AlgBDD algBDD = createAlgBDD(jdd);
		final int v1 = algBDD.createVar(1);
		final int v2 = algBDD.createVar(2);

		final int a1 = jdd.ref(algBDD.and(v1, v2));
		final int na1 = jdd.ref(algBDD.not(a1));
		jdd.deref(a1);
		final int na2 = jdd.ref(algBDD.nand(v1, v2));

		assertEquals("BDD canonicity (nand)", na1, na2);
	}

	public void testOperationNOr() {
		final BDDTable jdd = new BDDTable(true);
		final AlgBDD algBDD = createAlgBDD(jdd);
		final int v1 = algBDD.createVar(1);
		final int v2 = algBDD.createVar(2);

		final int o1 = jdd.ref(algBDD.or(v1, v2));
		final int no1 = jdd.ref(algBDD.not(o1));
		jdd.deref(o1);
		final int no2 = jdd.ref(algBDD.nor(v1, v2));

		assertEquals("BDD canonicity (nor)", no1, no2);
		assertEquals("Workset stack should be empty", 0, jdd.work_stack_tos);
	}

	public void testOperationITE() {
		final BDDTable jdd = new BDDTable(true);
		final AlgBDD algBDD = createAlgBDD(jdd);
		final int v1 = algBDD.createVar(1);
		final int v2 = algBDD.createVar(2);
		// Each assertion checks a standard identity against ite, e.g. ite(v1, v2, 0) = v1 ∧ v2 and
		// ite(v1, 1, v2) = v1 ∨ v2.
		assertEquals("jdd.and(v1,v2) != jdd.ite(v1,v2,0)", algBDD.and(v1, v2), algBDD.ite(v1, v2, jdd._zero));
		assertEquals("jdd.and(v2,v1) != jdd.ite(v2,v1,0)", algBDD.and(v2, v1), algBDD.ite(v2, v1, jdd._zero));

		assertEquals("jdd.or(v1,v2) != jdd.ite(v1,1,v2)", algBDD.or(v1, v2), algBDD.ite(v1, jdd._one, v2));
		assertEquals("jdd.or(v2,v1) != jdd.ite(v2,1,v1)", algBDD.or(v2, v1), algBDD.ite(v2, jdd._one, v1));

		assertEquals("jdd.xor(v1,v2) != jdd.ite(v1,jdd.not(v2), v2)", algBDD.xor(v1, v2),
				algBDD.ite(v1, algBDD.not(v2), v2));
		assertEquals("jdd.xor(v2,v1) != jdd.ite(v2,jdd.not(v1), v1)", algBDD.xor(v2, v1),
				algBDD.ite(v2, algBDD.not(v1), v1));

		// Negation is ite(v1, 0, 1).
		assertEquals("jdd.not(v1) != jdd.ite(v1,0, 1 )", algBDD.not(v1), algBDD.ite(v1, jdd._zero, jdd._one));

		assertEquals("jdd.nor(v1,v2) != jdd.ite(v1, 0, jdd.not(v2))", algBDD.nor(v1, v2),
				algBDD.ite(v1, jdd._zero, algBDD.not(v2)));
		assertEquals("jdd.nor(v2,v1) != jdd.ite(v2, 0, jdd.not(v1))", algBDD.nor(v2, v1),
				algBDD.ite(v2, jdd._zero, algBDD.not(v1)));

		assertEquals("jdd.biimp(v1,v2) != jdd.ite(v1,v2, jdd.not(v2))", algBDD.biimp(v1, v2),
				algBDD.ite(v1, v2, algBDD.not(v2)));
		assertEquals("jdd.biimp(v2,v1) != jdd.ite(v2,v1, jdd.not(v1))", algBDD.biimp(v2, v1),
				algBDD.ite(v2, v1, algBDD.not(v1)));

		assertEquals("jdd.nand(v1,v2) != jdd.ite(v1,jdd.not(v2), 1 )", algBDD.nand(v1, v2),
				algBDD.ite(v1, algBDD.not(v2), jdd._one));
		assertEquals("jdd.nand(v2,v1) != jdd.ite(v2,jdd.not(v1), 1 )", algBDD.nand(v2, v1),
				algBDD.ite(v2, algBDD.not(v1), jdd._one));

		assertEquals("Workset stack should be empty", 0, jdd.work_stack_tos);
	}

	public void testOperationQuantification() {
		final BDDTable jdd = new BDDTable(true);
		final AlgBDD algBDD = createAlgBDD(jdd);
		final int v1 = algBDD.createVar(1);
		final int v2 = algBDD.createVar(2);
		final int v3 = algBDD.createVar(3);
		final int toq = jdd.ref(algBDD.and(v1, v3));
		final int qor = jdd.ref(algBDD.or(v1, v2));
		final int nv1 = jdd.ref(algBDD.not(v1));

		// The flag at position i selects the variable created with index i; here positions 2 and 3
		// quantify v2 and v3 out of v1 ∧ v3, leaving v1.
		assertEquals("Exist failed (1)", v1, algBDD.exists(toq, false, false, true, true));
		assertEquals("Exist failed (2)", nv1, algBDD.exists(nv1, false, false, true, true));
		assertEquals("Forall failed (1)", jdd._zero, algBDD.forall(toq, false, false, true, true));
		// Flagging only v2 gives ∀v2 (v1 ∨ v2) = v1, while flagging only v3, which qor does not
		// contain, leaves qor unchanged.
		assertEquals("Forall failed (2)", v1, algBDD.forall(qor, false, false, true, false));
		assertEquals("Forall failed (3)", v2, algBDD.forall(qor, false, true, false, false));
		assertEquals("Forall failed (4)", qor, algBDD.forall(qor, false, false, false, true));
		assertEquals("Workset stack should be empty", 0, jdd.work_stack_tos);
	}

	/**
	 * The selections {1} and {0, 1} must not share the cube that keys the exists cache.
	 */
	public void testQuantificationIndexZero() {
		final BDDTable jdd = new BDDTable(true);
		final AlgBDD algBDD = createAlgBDD(jdd);
		final int v0 = algBDD.createVar(0);
		final int f = jdd.ref(algBDD.and(v0, algBDD.createVar(1)));
		// With only v1 selected, v0 ∧ v1 reduces to v0; selecting v0 as well reduces it to one.
		assertEquals("Exist failed (v1)", v0, algBDD.exists(f, false, true));
		assertEquals("Exist failed (v0, v1)", jdd._one, algBDD.exists(f, true, true));
	}
}
