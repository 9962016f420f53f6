/*
 * Checks probability computations against closed forms. The first test computes PR, UFI and CFI
 * for two systems and checks the values, the added singular times, and the point and curve counts
 * of both XML writers. The second draws a parameter 20 times and checks means, quantiles and a
 * trial listener. The third checks that verify rejects a run without times or with an unknown
 * system.
 */
package com.draririo.albizia.compute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiComputePr.PrMagnitude;
import com.draririo.albizia.api.AlbiResultFactory;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.examples.ResultTriesComputerTimes;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Random;
import java.util.ResourceBundle;

import org.junit.Test;

public class ComputePrTest extends ComputeTestBase {

	/**
	 * top is a | b and sub is a & c. Component b has a constant probability, so it contributes no
	 * failure intensity.
	 */
	static final String TREE = "top := ( a | b );\nsub := ( a & c );\n"
		+ "law a exponential 1.0E-3;\nlaw b constant 0.1;\nlaw c periodic-test 2.0E-3 100 50;\n";

	/**
	 * a and c fail at rates 1e-3 and 2e-3, b has a constant probability (no UFI); c is tested at
	 * 50, 150, ..., so at 100 and 200 it was tested 50 ago.
	 */
	@Test
	public void testPrUfiCfiOfTwoSystems() throws IOException {
		AlbiStore store = load(TREE);
		AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd(store, "top", "sub"));
		compute.addMagnitudes(PrMagnitude.PR, PrMagnitude.UFI, PrMagnitude.CFI);
		compute.addSystems("top", "sub");
		compute.addTimes(0.0, 100.0, 200.0);
		compute.setAddSingularPoints(true);
		assertTrue(compute.run());
		// the tests of c at 50 and 150 are added, each with its two neighbours
		assertEquals(9, compute.getTimes().size());
		assertTrue(compute.getTimes().contains(150.0));

		Collector result = collect(compute, "Magnitude", "System", "Time");
		// qc is the probability that c has failed 50 after its last test. wc is its failure
		// intensity, rate * (1 - qc).
		double qc = 1 - Math.exp(-2.0E-3 * 50), wc = 2.0E-3 * (1 - qc);
		for (double t : new double[] { 100.0, 200.0 }) {
			double qa = 1 - Math.exp(-1.0E-3 * t), wa = 1.0E-3 * (1 - qa);
			// Only a can fail over time, and it fails top only while b is up (0.9). At t = 100, qa
			// = 1 - e^-0.1 ≈ 0.0952, so prTop ≈ 0.1856.
			double prTop = 1 - (1 - qa) * 0.9, ufiTop = wa * 0.9;
			// sub fails when either of a and c fails while the other is already down.
			double prSub = qa * qc, ufiSub = wa * qc + wc * qa;
			assertEquals(prTop, result.get("PR", "top", t), 1e-12);
			assertEquals(ufiTop, result.get("UFI", "top", t), 1e-12);
			// CFI divides UFI by the probability that the system is still working.
			assertEquals(ufiTop / (1 - prTop), result.get("CFI", "top", t), 1e-12);
			assertEquals(prSub, result.get("PR", "sub", t), 1e-12);
			assertEquals(ufiSub, result.get("UFI", "sub", t), 1e-12);
			assertEquals(ufiSub / (1 - prSub), result.get("CFI", "sub", t), 1e-12);
		}

		String aralia = print(compute, w -> AlbiResultFactory.getInstance().createResultQAraliaXML(w, false),
			"Magnitude", "System", "Time");
		assertTrue(aralia, aralia.startsWith("<measures>"));
		assertTrue(aralia, aralia.contains("<measure type='CFI' system='sub'>"));
		// 3 magnitudes times 2 systems give 6 measures. With 9 times each, that makes 54 points.
		assertEquals(6, count(aralia, "</measure>"));
		assertEquals(54, count(aralia, "<point time="));

		String albizia = print(compute, w -> AlbiResultFactory.getInstance().createResultQAlbiziaXML(w, false),
			"Magnitude", "System", "Time");
		assertTrue(albizia, albizia.startsWith("<results>"));
		assertTrue(albizia, albizia.contains("<curve type='CFI' system='sub'>"));
		assertEquals(6, count(albizia, "</curve>"));
		assertEquals(54, count(albizia, "<point time="));
	}

	/**
	 * The rate of a is drawn in [1e-3, 3e-3] at each try.
	 */
	@Test
	public void testMonteCarlo() throws IOException {
		AlbiStore store = load("parameter set lam uniform-deviate(1.0E-3, 3.0E-3);\n"
			+ "top := ( a | b );\nlaw a exponential lam;\nlaw b constant 0.1;\n");
		AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd(store, "top"));
		compute.addMagnitudes(PrMagnitude.PR);
		compute.addSystems("top");
		compute.addTimes(0.0, 500.0, 1000.0);
		// The seeded Random makes the 20 draws repeatable. Asking for 4 quantiles yields 5 values.
		compute.setTries(20);
		compute.setRandom(new Random(5));
		compute.setComputeQuantiles(4);
		ResultTriesComputerTimes listener = new ResultTriesComputerTimes(4, 0.0, 1000.0);
		compute.addTrieListener(listener);
		assertTrue(compute.run());
		// neither "no uncertainty" nor "default random"
		assertTrue(compute.getErrorHandler().toString(), compute.getErrorHandler().isEmpty());

		Played played = collect(compute, "Magnitude", "System", "Time").played("PR", "top", 1000.0);
		assertEquals(20, played._size);
		// At t = 1000 the drawn rate gives λt in [1, 3], so each PR lies between 1 - 0.9e^-1 ≈
		// 0.669 and 1 - 0.9e^-3 ≈ 0.955.
		assertTrue(played._mean > 1 - 0.9 * Math.exp(-1) && played._mean < 1 - 0.9 * Math.exp(-3));
		assertEquals(5, played._quantiles.length);
		assertTrue(played._quantiles[0] <= played._quantiles[2] && played._quantiles[2] <= played._quantiles[4]);

		// The listener got every try; PR grows with time, so its maximum over the times is PR at 1000.
		AlbiResultMagn max = listener.getTimeResult(PrMagnitude.PR, "top").getMaxValue();
		assertEquals(20, max.getSensibilitySize());
		// PR grows with time, so the maximum over time is PR at 1000, and the means must agree.
		assertEquals(played._mean, max.getSensibilityMean(), 1e-12);

		String albizia = print(compute, w -> AlbiResultFactory.getInstance().createResultQAlbiziaXML(w, false),
			"Magnitude", "System", "Time");
		assertTrue(albizia, albizia.contains(" std-dev='"));
		assertTrue(albizia, albizia.contains("<quantiles number='4'>"));
	}

	@Test
	public void testVerifyErrors() {
		AlbiStore store = load(TREE);
		ResourceBundle bundle = ResourceBundle.getBundle(Resources.BUNDLE);

		AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd(store, "top"));
		compute.addMagnitudes(PrMagnitude.PR);
		compute.addSystems("top");
		// PR and a system are given but no time, so verify fails with the no-time message.
		assertFalse(compute.verify());
		assertEquals(MessageFormat.format(bundle.getString("MSG_NO_TIME"), new Object[0]), compute.getErrorHandler().iterator().next().getMessag());

		compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd(store, "top"));
		compute.addMagnitudes(PrMagnitude.PR);
		compute.addSystems("nosuch");
		compute.addTimes(1.0);
		// The unknown system's name is formatted into the message.
		assertFalse(compute.verify());
		assertEquals(MessageFormat.format(bundle.getString("MSG_UNKOWN_SYSTEM"), "nosuch"),
			compute.getErrorHandler().iterator().next().getMessag());
	}
}
