/*
 * Tests the ZBDD handler on small Aralia trees. Each test first calls load, which fills the shared
 * fields with a fresh store, manager, BDD, ZBDD and the TOP node. The test then computes minimal
 * cut sets or prime implicants into the ZBDD. It checks the product count and the per-order
 * counts, text printed through display, collected cuts, and a raw product iterator. An array from
 * generateOrders holds at index k the number of products with k literals, so {0, 1, 2} means one
 * single and two pairs.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.api.AlbiZFilter;
import com.draririo.albizia.api.AlbiZFilterFactory;
import com.draririo.albizia.sop.CutSet;
import com.draririo.albizia.sop.ZGenerateCutSet;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.test.TestAlbi;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Assert;
import org.junit.Test;

public class ZBDDHandlerTest extends TestAlbi {

	/**
	 * Expected display text ends each line with the platform separator, so the comparisons hold on
	 * any system.
	 */
	static final String NL = System.getProperty("line.separator");

	/**
	 * The minimal cut sets are {a, b} (0.125), {a, c} (0.0625) and {d} (0.5). A probability filter
	 * at 0.1 therefore drops only {a, c}.
	 */
	static final String LAWS = "TOP := ((a & b) | (a & c) | d);\n"
			+ "law a constant 0.5;\nlaw b constant 0.25;\nlaw c constant 0.125;\nlaw d constant 0.5;\n";

	AlbiStore _store;
	AlbiBDD _bdd;
	AlbiZBDD _zbdd;
	AlbiNode _top;
	AlbiBDDManager _manager;

	/**
	 * Every field is replaced here, so a test starts from scratch each time it calls load. The
	 * parse must succeed, or the test fails at once.
	 */
	void load(String text) {
		_store = AlbiStore.createStore();
		Assert.assertTrue(_store.loadStream(AlbiStore.Format.ARALIA, new StringReader(text), "test", new AlbiErrorHandler()));
		_manager = AlbiBDDManager.createBDDManager();
		_bdd = _manager.createBDD(_store);
		_zbdd = _manager.createZBDD(_store);
		_top = _store.getVariables().get("TOP");
	}

	/**
	 * Picks the display with or without probabilities and passes the filters through. It flushes
	 * the writer before reading the buffer, so the returned text holds every written product.
	 */
	String display(boolean xml, boolean withProbability, AlbiZFilter... filters) throws IOException {
		StringWriter out = new StringWriter();
		AlbiWriter writer = new AlbiWriter(out);
		AlbiZFilterFactory factory = AlbiZFilterFactory.getInstance();
		_zbdd.generateProducts(_top, withProbability ? factory.createDisplayCutsWithProbability(writer, xml)
				: factory.createDisplayCuts(writer, xml), filters);
		writer.flush();
		return out.toString();
	}

	@Test
	public void testMinimalCutSets() throws IOException {
		// b & d is absorbed by d
		load("TOP := ((a & b) | (a & c) | d | (b & d));");
		// A last argument of 0 keeps the order-2 cuts. In testTruncatedProducts, 1 drops them.
		_zbdd.computeMCS(_bdd, _top, 0);
		Assert.assertEquals(3.0, _zbdd.countProducts(_top), 0.0);
		Assert.assertArrayEquals(new long[] {0, 1, 2}, _zbdd.generateOrders(_top));
		Assert.assertArrayEquals(new long[] {0, 1, 2}, _zbdd.generateOrders(_top, (AlbiZFilter[]) null));
		// no filter array at all
		Assert.assertEquals("{a, b}" + NL + "{a, c}" + NL + "{d}" + NL, display(false, false, (AlbiZFilter[]) null));
	}

	@Test
	public void testNegatedLastLeafLeftOut() throws IOException {
		// m, negated, comes last in the leaf order; k & -m is absorbed by k, as k & l is
		load("TOP := ((k & l) | (k & -m));");
		_zbdd.computeMCS(_bdd, _top, 0);
		// k & -m gives the cut {k} once the negated literal is left out, which absorbs k & l.
		Assert.assertEquals("{k}" + NL, display(false, false));
		AlbiZBDD truncated = _manager.createZBDD(_store);
		// A limit of 2 still leaves the single cut {k}: one product of order 1.
		truncated.computeMCS(_bdd, _top, 2);
		Assert.assertArrayEquals(new long[] {0, 1}, truncated.generateOrders(_top));
	}

	@Test
	public void testTruncatedProducts() {
		// the cut {a} of the negated tree stands for the prime implicant {a, -b}
		load("TOP := (d | (a & -b) | (b & c));");
		_zbdd.computeMCS(_bdd, _top, 1);
		// The limit of 1 keeps {d} and {a} and drops {b, c}.
		Assert.assertArrayEquals(new long[] {0, 2}, _zbdd.generateOrders(_top));
		AlbiZBDD pi = _manager.createZBDD(_store);
		pi.computePI(_bdd, _top, 1);
		// The prime implicant {a, -b} has two literals, so only {d} passes the limit of 1.
		Assert.assertArrayEquals(new long[] {0, 1}, pi.generateOrders(_top));
	}

	@Test
	public void testPrimeImplicants() throws IOException {
		// z comes first in the leaf order but last by name, so the collected cuts get sorted
		load("TOP := ((z & -b) | (b & c));");
		// The consensus of z & -b and b & c adds z & c, giving three pairs.
		_zbdd.computePI(_bdd, _top, 0);
		Assert.assertEquals(3.0, _zbdd.countProducts(_top), 0.0);
		Assert.assertArrayEquals(new long[] {0, 0, 3}, _zbdd.generateOrders(_top));
		ZGenerateCutSet collect = new ZGenerateCutSet();
		_zbdd.generateProducts(_top, collect);
		CutSet cuts = collect.getCutSet();
		// endSet is called before getCut, so the cuts come back ordered by name rather than in
		// leaf order.
		cuts.endSet();
		Assert.assertEquals(3, cuts.size());
		Assert.assertEquals("-b,z", cuts.getCut(0).toString());
		Assert.assertEquals("b,c", cuts.getCut(1).toString());
		Assert.assertEquals("c,z", cuts.getCut(2).toString());
	}

	@Test
	public void testProductIterator() {
		load("TOP := ((z & -b) | (b & c));");
		_zbdd.computePI(_bdd, _top, 0);
		final StringBuilder sb = new StringBuilder();
		((ZBDDHandler) _zbdd).generateCutSet(_top, new ZCutSetListener() {
			// The literal count is known before iterating. Literals come in leaf order, which puts
			// z before b.
			public void playLiteralsIterator(ZProductIterator it) {
				sb.append(it.getNbrLiteral()).append(':');
				for (; it.hasNext(); it.goNext()) {
					sb.append(it.isPositifLiteral() ? " " : " -").append(it.getNode().getName());
				}
				sb.append(';');
			}
		});
		Assert.assertEquals("2: z -b;2: z c;2: b c;", sb.toString());
	}

	@Test
	public void testGenerateProductsFilteredAndDisplayed() throws IOException {
		load(LAWS);
		_zbdd.computeMCS(_bdd, _top, 0);
		AlbiZFilterFactory factory = AlbiZFilterFactory.getInstance();
		// The order filter at 1 keeps only {d}, printed with its probability after a tab.
		Assert.assertEquals("{d}\t0.5" + NL, display(false, true, factory.createFilterOrder(1)));
		Assert.assertEquals("  <product>" + NL + "    <variable name='a'/>" + NL + "    <variable name='b'/>" + NL
				+ "  </product>" + NL + "  <product>" + NL + "    <variable name='d'/>" + NL + "  </product>" + NL,
				display(true, false, factory.createFilterProbability(0.1)));
		Assert.assertEquals("  <product probability='0.5'>" + NL + "    <variable name='d'/>" + NL + "  </product>" + NL,
				display(true, true, factory.createFilterOrder(1), factory.createFilterProbability(0.1)));
		// With the probability filter, {d} counts at order 1 and {a, b} at order 2.
		Assert.assertArrayEquals(new long[] {0, 1, 1}, _zbdd.generateOrders(_top, factory.createFilterProbability(0.1)));
	}

	/**
	 * A worker counts the product of 10 literals at the first index past its counters. On a
	 * product of 32000 literals the worker overflows its stack: the count is then redone on the
	 * calling thread, whose stack is large, instead of waiting for ever.
	 */
	@Test
	public void testThreadedOrders() throws InterruptedException {
		// Set before load and cleared in the finally block, so no other test runs with threaded
		// counting.
		System.setProperty(Resources.PROP_BDD_ORDERS_THREAD_ENABLE, "true");
		// A one-cell array lets the lambda hand its result back to the test thread.
		final long[][] orders = new long[1][];
		Thread caller = null;
		try {
			load("TOP := (a & b & c & d & e & f & g & h & i & j);");
			_zbdd.computeMCS(_bdd, _top, 0);
			Assert.assertArrayEquals(new long[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, _zbdd.generateOrders(_top));
			final ZBDDHandler handler = (ZBDDHandler) _zbdd;
			// The chain mk(v, zero, z) from one up to 32000 is a single product of 32000 literals.
			// TOP's old record is removed and the chain recorded in its place, so generateOrders
			// counts this product. The caller thread gets a 2^28-byte stack.
			caller = new Thread(null, () -> {
				int z = BDDTable._one;
				for (int v = 1; v <= 32000; v++)
					z = handler._table.ref(handler._algZBdd.mk(v, BDDTable._zero, z));
				((Node) _top).removeBDDForHandler(handler);
				handler.recordBDD((Node) _top, z);
				orders[0] = _zbdd.generateOrders(_top);
			}, "caller", 1L << 28);
			// As a daemon, a hung caller cannot keep the JVM alive after the 20-second join gives
			// up.
			caller.setDaemon(true);
			caller.start();
			caller.join(20000);
		} finally {
			System.clearProperty(Resources.PROP_BDD_ORDERS_THREAD_ENABLE);
		}
		Assert.assertFalse("generateOrders still waits", caller.isAlive());
		// The single product of 32000 literals needs indexes 0 through 32000.
		Assert.assertEquals(32001, orders[0].length);
	}

	@Test
	public void testSumOfProducts() {
		load(LAWS);
		_zbdd.computeMCS(_bdd, _top, 0);
		AlbiBDD sop = _manager.createBDD(_store);
		_zbdd.generateSumOfProducts(_top, sop);
		// For LAWS, P(TOP) = 1 - (1 - 0.5 * (1 - 0.75 * 0.875)) * 0.5 = 0.5859375. The BDD built
		// from the cut sets must give the same value.
		Assert.assertEquals(_bdd.computePr(_top), sop.computePr(_top), 1e-15);
	}
}
