/*
 * Builds a BDDHandler and a ZBDDHandler over a loaded Aralia store. The tests check the products
 * that generateCutSet lists after computePI, and the per-size counts from generateOrders after MCS
 * is computed again for a subformula. They also check the threaded count, including one product
 * too deep for a worker, whose diagram is attached directly to the node on a thread with a large
 * stack. generateOrders returns an array indexed by product size, so its length is the largest
 * size plus one.
 */
package com.draririo.albizia.jdd;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiZFilter;
import com.draririo.albizia.bdd.ZCutSetListener;
import com.draririo.albizia.bdd.ZProductIterator;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.test.TestAlbi;

import java.io.StringReader;

import jdd.zdd.ZDD;

import org.junit.Assert;
import org.junit.Test;

public class ZBDDHandlerTest extends TestAlbi {

	AlbiStore _store;
	BDDHandler _bdd;
	ZBDDHandler _zbdd;

	AlbiNode load(String text) {
		_store = AlbiStore.createStore();
		Assert.assertTrue(_store.loadStream(AlbiStore.Format.ARALIA, new StringReader(text), "test", new AlbiErrorHandler()));
		_bdd = new BDDHandler(_store);
		_zbdd = new ZBDDHandler(_store);
		return _store.getVariables().get("TOP");
	}

	@Test
	public void testProductIterator() {
		AlbiNode top = load("TOP := ((z & -b) | (b & c));");
		// The prime implicants of z·¬b + b·c include the consensus z·c as well as the two terms.
		_zbdd.computePI(_bdd, top, 0);
		final StringBuilder sb = new StringBuilder();
		_zbdd.generateCutSet(top, new ZCutSetListener() {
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
	public void testComputeAgain() {
		AlbiNode top = load("G := (a & b);\nTOP := (G | (a & c) | d);");
		AlbiNode g = _store.getVariables().get("G");
		// Computing TOP first and G second checks that G's own MCS are kept, not those computed
		// for TOP.
		_zbdd.computeMCS(_bdd, top, 0);
		_zbdd.computeMCS(_bdd, g, 0);
		// G = a & b has one product of two literals, hence count 1 at index 2; a null filter array
		// gives the same result.
		Assert.assertArrayEquals(new long[] {0, 0, 1}, _zbdd.generateOrders(g));
		Assert.assertArrayEquals(new long[] {0, 0, 1}, _zbdd.generateOrders(g, (AlbiZFilter[]) null));
	}

	@Test(timeout = 30000)
	public void testThreadedOrdersOnDeepDiagram() throws Exception {
		// one product of 20000 literals: too deep for a worker's stack, so the count falls back
		// to the calling thread
		final AlbiNode top = load("TOP := a;");
		final long[][] orders = new long[1][];
		// The 1 << 28 byte stack (256 MiB) lets the calling thread finish the count that no worker
		// can.
		Thread deep = new Thread(null, new Runnable() {
			public void run() {
				boolean[] all = new boolean[20000];
				// A fresh ZDD replaces the handler's diagram; the cube of all 20000 variables set
				// to true is a single product of 20000 literals.
				_zbdd._zbdd = new ZDD(1000, 1000);
				for (int i = 0; i < all.length; i++) {
					_zbdd._zbdd.createVar();
					all[i] = true;
				}
				((Node) top).addBDDForHandler(_zbdd, _zbdd._zbdd.cube(all));
				orders[0] = _zbdd.generateOrders(top);
			}
		}, "deep", 1 << 28);
		// The property is set before both counts and cleared in finally, so later tests run
		// without threads.
		System.setProperty(Resources.PROP_BDD_ORDERS_THREAD_ENABLE, "true");
		try {
			// a product of 10 literals is counted at the first index past a worker's counters
			AlbiNode ten = load("TOP := (a & b & c & d & e & f & g & h & i & j);");
			_zbdd.computeMCS(_bdd, ten, 0);
			// Eleven entries: indexes 0 to 10, with the single product of size 10 at the last one.
			Assert.assertArrayEquals(new long[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, _zbdd.generateOrders(ten));
			// As a daemon, a thread that hangs past the 30 s timeout does not keep the JVM alive.
			deep.setDaemon(true);
			deep.start();
			deep.join();
		} finally {
			System.clearProperty(Resources.PROP_BDD_ORDERS_THREAD_ENABLE);
		}
		// orders is read after join, so the value written by the deep thread is visible here.
		Assert.assertEquals(20001, orders[0].length);
		Assert.assertEquals(1, orders[0][20000]);
	}
}
