/*
 * Checks importance factors of a component and a gate on top := a | g, g := b & c. Each run sets
 * magnitudes, systems, components and a time. Results are then read back through collect, keyed by
 * magnitude, component, system and time. A second test checks that run fails and reports a message
 * when no magnitude is given.
 */
package com.draririo.albizia.compute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputeIF;
import com.draririo.albizia.api.AlbiComputeIF.IFMagnitude;
import com.draririo.albizia.api.AlbiStore;

import java.io.IOException;
import java.util.ResourceBundle;

import org.junit.Test;

public class ComputeIFTest extends ComputeTestBase {

	/**
	 * P(top) = 1 - 0.9 * (1 - 0.2 * 0.3) = 0.154. The leaf a: P(top|a) = 1, P(top|-a) = P(g) = 0.06.
	 * The gate g: P(g) = 0.06, P(top|g) = 1, P(top|-g) = P(a) = 0.1.
	 */
	@Test
	public void testImportanceFactors() throws IOException {
		AlbiStore store = load("top := ( a | g );\ng := ( b & c );\n"
			+ "law a constant 0.1;\nlaw b constant 0.2;\nlaw c constant 0.3;\n");
		AlbiBDD bdd = bdd(store, "top", "g");
		double prS = 0.154;
		// Runs every algorithm id between the first and third constants. Each must give the same
		// values.
		for (int algo = AlbiComputeIF.MIF_ALGO_1_PARTIAL_DERIVATE; algo <= AlbiComputeIF.MIF_ALGO_3_BDD; algo++) {
			AlbiComputeIF compute = AlbiComputeFactory.getInstance().createComputeIF(store, bdd);
			compute.setProperty(AlbiComputeIF.PROP_MIF_ALGO, Integer.toString(algo));
			compute.addMagnitudes(IFMagnitude.values());
			compute.addSystems("top");
			compute.addComponents("a", "g");
			compute.addTimes(1.0);
			assertTrue(compute.run());
			Collector result = collect(compute, "Magnitude", "Component", "System", "Time");

			assertEquals(1.0, result.get("CPr", "a", "top", 1.0), 1e-9);
			assertEquals(0.06, result.get("CQr", "a", "top", 1.0), 1e-9);
			// MIF = P(top|a) - P(top|-a) = 1 - 0.06 = 0.94.
			assertEquals("MIF algo " + algo, 0.94, result.get("MIF", "a", "top", 1.0), 1e-9);
			// CIF = P(a) * MIF / P(top) = 0.1 * 0.94 / 0.154 ≈ 0.610. RRW = 0.154 / 0.06 ≈ 2.57.
			assertEquals(0.1 * 0.94 / prS, result.get("CIF", "a", "top", 1.0), 1e-9);
			assertEquals(0.1 * 1.0 / prS, result.get("DIF", "a", "top", 1.0), 1e-9);
			assertEquals(1.0 / prS, result.get("RAW", "a", "top", 1.0), 1e-9);
			assertEquals(prS / 0.06, result.get("RRW", "a", "top", 1.0), 1e-9);

			assertEquals(1.0, result.get("CPr", "g", "top", 1.0), 1e-9);
			assertEquals(0.1, result.get("CQr", "g", "top", 1.0), 1e-9);
			// For the gate, MIF = 1 - P(a) = 0.9.
			assertEquals(0.9, result.get("MIF", "g", "top", 1.0), 1e-9);
			assertEquals(0.06 * 0.9 / prS, result.get("CIF", "g", "top", 1.0), 1e-9);
			assertEquals(0.06 / prS, result.get("DIF", "g", "top", 1.0), 1e-9);
			assertEquals(1.0 / prS, result.get("RAW", "g", "top", 1.0), 1e-9);
			assertEquals(prS / 0.1, result.get("RRW", "g", "top", 1.0), 1e-9);
		}
	}

	@Test
	public void testNoMagnitude() throws IOException {
		AlbiStore store = load("top := ( a | b );\nlaw a constant 0.1;\nlaw b constant 0.2;\n");
		AlbiComputeIF compute = AlbiComputeFactory.getInstance().createComputeIF(store, bdd(store, "top"));
		compute.addSystems("top");
		compute.addComponents("a");
		compute.addTimes(1.0);
		// Without magnitudes, run returns false and the first error carries the bundle's
		// no-magnitude message.
		assertFalse(compute.run());
		assertEquals(ResourceBundle.getBundle(Resources.BUNDLE).getString("MSG_NO_MAGNITUDE"),
			compute.getErrorHandler().iterator().next().getMessag());
	}
}
