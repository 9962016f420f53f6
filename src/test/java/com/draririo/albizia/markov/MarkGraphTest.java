package com.draririo.albizia.markov;

import com.draririo.albizia.api.markov.AlbiMarkovListener;
import com.draririo.albizia.api.markov.AlbiMarkovResult;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.test.TestAlbi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class MarkGraphTest extends TestAlbi {

	static final double L = 1e-3, M = 1e-1;

	/**
	 * Two-state repairable component: 1 up, 2 down, failure rate L, repair rate M.
	 */
	static MarkGraph repairable() {
		MarkGraph graph = new MarkGraph(1, "G");
		MarkState up = new MarkState(1, "up");
		up.setInitialProbability(1.);
		graph.addState(up);
		graph.addState(new MarkState(2, "down"));
		MarkTrans fail = new MarkTrans(1, 1, 2);
		fail.setExpression(new ExpressionConstant(L));
		graph.addTrans(fail);
		MarkTrans repair = new MarkTrans(2, 2, 1);
		repair.setExpression(new ExpressionConstant(M));
		graph.addTrans(repair);
		return graph;
	}

	/**
	 * Records (time, isUserTime, probability of state 2) of each step.
	 */
	static class Steps implements AlbiMarkovListener {
		List<double[]> _steps = new ArrayList<double[]>();
		MarkGraph _graph;

		Steps(MarkGraph graph) {
			_graph = graph;
		}

		public void recordStep(AlbiMarkovResult result, double time, boolean isUserTime) {
			_steps.add(new double[] { time, isUserTime ? 1 : 0, _graph.getProbabilityOfState(2) });
		}

		public void changePhase(int oldPhaseID, int newPhaseID) {
		}
	}

	/**
	 * Over two slices, the steps are at most dtRatio / M long (M the fastest exit rate), timed from the slice start, and
	 * only the last one of a slice is a user time; the probability and the sojourn time of state 2
	 * follow the closed form.
	 */
	@Test
	public void testComputeClosedForm() {
		MarkGraph graph = repairable();
		graph.initialise(true);
		Steps steps = new Steps(graph);
		graph.compute(100., true, 0.3, 1e-12, steps, null);
		graph.compute(25., false, 0.3, 1e-12, steps, null);

		// M * 100 / 0.3 = 33.3 gives 34 steps, 25 gives 9
		Assert.assertEquals(43, steps._steps.size());
		double[] step1 = steps._steps.get(0), end1 = steps._steps.get(33), end2 = steps._steps.get(42);
		Assert.assertEquals(100. / 34, step1[0], 1e-12);
		Assert.assertEquals(0, step1[1], 0);
		Assert.assertArrayEquals(new double[] { 100., 1 }, new double[] { end1[0], end1[1] }, 0);
		Assert.assertArrayEquals(new double[] { 25., 0 }, new double[] { end2[0], end2[1] }, 0);
		for (int i = 0; i < steps._steps.size(); i++) {
			double t = steps._steps.get(i)[0] + (i > 33 ? 100. : 0.);
			Assert.assertEquals(L / (L + M) * (1 - Math.exp(-(L + M) * t)), steps._steps.get(i)[2], 1e-12);
		}
		double down = L / (L + M) * (125. - (1 - Math.exp(-(L + M) * 125.)) / (L + M));
		Assert.assertEquals(down, graph.getSojournTimeOfState(2), 1e-9);
		Assert.assertEquals(125. - down, graph.getSojournTimeOfState(1), 1e-9);
	}

	@Test
	public void testZeroSliceReportedOnce() {
		MarkGraph graph = repairable();
		graph.initialise(true);
		Steps steps = new Steps(graph);
		graph.compute(0., true, 1., 1e-12, steps, null);
		Assert.assertEquals(1, steps._steps.size());
		Assert.assertArrayEquals(new double[] { 0., 1, 0. }, steps._steps.get(0), 0);
		Assert.assertEquals(1., graph.getProbabilityOfState(1), 0);
	}
}
