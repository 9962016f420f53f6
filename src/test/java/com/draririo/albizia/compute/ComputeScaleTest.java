/*
 * Checks scale computations, which split a mission into the time a magnitude spends inside each
 * range. createScale builds a compute on TREE with times 0 and 1000 and singular points added. The
 * first test reads sojourn times, extremes and mean of PR, then checks two XML outputs. The second
 * checks that a scale over CFI reports constant CFI values. The third checks that a run without
 * magnitude or system fails and reports both.
 */
package com.draririo.albizia.compute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputePr.PrMagnitude;
import com.draririo.albizia.api.AlbiComputeScale;
import com.draririo.albizia.api.AlbiResultFactory;
import com.draririo.albizia.api.AlbiResultScale;
import com.draririo.albizia.api.AlbiStore;

import java.io.IOException;

import org.junit.Test;

public class ComputeScaleTest extends ComputeTestBase {

	/** PR(top) = 1 - exp(-1e-3 t); CFI(top) = 1e-3. */
	static final String TREE = "top := ( a | b );\nlaw a exponential 1.0E-3;\nlaw b constant 0.0;\n";

	/**
	 * Each call loads a fresh store, so tests do not share computes.
	 */
	AlbiComputeScale createScale(PrMagnitude magnitude) {
		AlbiStore store = load(TREE);
		AlbiComputeScale compute = AlbiComputeFactory.getInstance().createComputeScale(store, bdd(store, "top"));
		compute.addMagnitudes(magnitude);
		compute.addSystems("top");
		compute.addTimes(0.0, 1000.0);
		compute.setAddSingularPoints(true);
		return compute;
	}

	/**
	 * PR reaches 0.2 at 1000 ln(1/0.8) = 223.1 and 0.5 at 1000 ln 2 = 693.1.
	 */
	@Test
	public void testScales() throws IOException {
		AlbiComputeScale compute = createScale(PrMagnitude.PR);
		// Two scales come from the three bounds; addScale adds the third, [0.5, 1].
		compute.addScales("level {0}", true, 0.0, 0.2, 0.5);
		compute.addScale("high", 0.5, true, 1.0, true);
		assertTrue(compute.run());

		AlbiResultScale scale = compute.getResultScale();
		assertEquals(3, scale.getNbrScale());
		assertEquals("level 0", scale.getNameOfScaleAt(0));
		assertEquals("high", scale.getNameOfScaleAt(2));
		assertEquals(223.1, scale.getValueOfScaleAt(0).getValue(), 1.0);
		assertEquals(693.1 - 223.1, scale.getValueOfScaleAt(1).getValue(), 1.0);
		// The three sojourn times, 223.1, 470 and 306.9, add up to the mission duration of 1000.
		assertEquals(1000 - 693.1, scale.getValueOfScaleAt(2).getValue(), 1.0);
		assertEquals(1000.0, scale.getMissionDuration(), 0.0);
		assertEquals(0.0, scale.getMinValue().getValue(), 1e-12);
		assertEquals(1 - Math.exp(-1), scale.getMaxValue().getValue(), 1e-12);
		// The mean of 1 - e^-x over [0, 1] is e^-1 ≈ 0.368.
		assertEquals(Math.exp(-1), scale.getMeanValue().getValue(), 1e-2);

		String albizia = print(compute, w -> AlbiResultFactory.getInstance().createResultScaleAlbiziaXML(w, scale, false),
			"Magnitude", "System", "Time");
		assertTrue(albizia, albizia.startsWith("<scale type='PR' system='top'>"));
		// 5E-001 is the lower bound 0.5 of the "high" scale.
		assertTrue(albizia, albizia.contains("<sojourn-time name='high' min-borne='5E-001' min-include='true'"));
		String sil = print(compute, w -> AlbiResultFactory.getInstance().createResultSILAraliaXML(w, scale, false),
			"System", "Magnitude", "Time");
		assertTrue(sil, sil.startsWith("<SIL system='top'>"));
		// One sojourn-time entry per scale.
		assertEquals(3, count(sil, "<sojourn-time level="));
	}

	/**
	 * The curve of a scale over CFI holds the CFI values.
	 */
	@Test
	public void testCfiCurve() throws IOException {
		AlbiComputeScale compute = createScale(PrMagnitude.CFI);
		compute.addScales("c{0}", true, 0.0, 1.0);
		assertTrue(compute.run());
		Collector result = collect(compute, "Magnitude", "System", "Time");
		assertFalse(compute.getTimes().isEmpty());
		// With P(b) = 0, CFI = λe^-λt / e^-λt = λ at every time.
		for (double t : compute.getTimes())
			assertEquals(1.0E-3, result.get("CFI", "top", t), 1e-12);
	}

	@Test
	public void testNoMagnitudeOrSystem() throws IOException {
		AlbiStore store = load(TREE);
		AlbiComputeScale compute = AlbiComputeFactory.getInstance().createComputeScale(store, bdd(store, "top"));
		compute.addTimes(0.0, 1000.0);
		// One run reports both missing inputs.
		assertFalse(compute.run());
		assertTrue(compute.getErrorHandler().toString().contains("No magnitude"));
		assertTrue(compute.getErrorHandler().toString().contains("No system"));
	}
}
