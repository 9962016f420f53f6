package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.test.TestAlbi;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class BDDHandlerTest extends TestAlbi {

	/**
	 * TOP := G1 | c and G1 := a & b, with the constant laws a 0.5, b 0.25, c 0.125.
	 */
	static Store twoGateTree() {
		Store store = new Store();
		Node a = store.createUniqueVariable("a");
		Node b = store.createUniqueVariable("b");
		Node c = store.createUniqueVariable("c");
		Node g1 = store.createUniqueVariable("G1");
		store.assignDefinition(g1, store.createAnd(Arrays.asList(a, b)));
		store.assignDefinition(store.createUniqueVariable("TOP"), store.createOr(Arrays.asList(g1, c)));
		a.setDistribution(new ExpressionConstant(0.5));
		b.setDistribution(new ExpressionConstant(0.25));
		c.setDistribution(new ExpressionConstant(0.125));
		return store;
	}

	static AlbiBDD computeBDD(AlbiBDDManager manager, Store store) {
		AlbiBDD bdd = manager.createBDD(store);
		bdd.computeBDD(Collections.singleton("TOP"));
		return bdd;
	}

	/**
	 * P(G1) = 0.5 * 0.25 and P(TOP) = P(G1) + P(c) - P(G1) * P(c).
	 */
	static void assertProbabilities(AlbiBDD bdd, Store store) {
		AlbiNode g1 = store.getVariables().get("G1");
		Assert.assertEquals(0.125, bdd.computePr(g1), 1e-15);
		Assert.assertEquals(0.234375, bdd.computePr(store.getVariables().get("TOP")), 1e-15);
	}

	@Test
	public void testComputePr() {
		Store store = twoGateTree();
		AlbiBDD bdd = computeBDD(AlbiBDDManager.getDefaultBDDManager(), store);
		Assert.assertEquals(0.234375, bdd.computePr(store.getVariables().get("TOP")), 1e-15);
		bdd.dispose();
	}

	/**
	 * The BDDs of G1, a and b are no part of the BDD of TOP: a gc keeps them while the handler
	 * records them. Once it is disposed the gc frees them, and the next handler finds in the
	 * operation cache no answer with their freed addresses, which its new nodes take again.
	 */
	@Test
	public void testSameProbabilitiesAfterGc() {
		Store store = twoGateTree();
		AlbiBDDManager manager = AlbiBDDManager.createBDDManager();
		BDDTable table = ((BDDManager) manager).getBDDTable();
		AlbiBDD bdd = computeBDD(manager, store);
		assertProbabilities(bdd, store);
		table.gc();
		assertProbabilities(bdd, store);
		bdd.dispose();
		Assert.assertTrue(table.gc() > 0);
		assertProbabilities(computeBDD(manager, store), store);
	}
}
