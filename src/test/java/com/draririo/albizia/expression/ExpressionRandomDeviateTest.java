/*
 * Draws 20000 values from normal and lognormal deviates built on constant arguments, using a
 * seeded Random. The tests check the sample mean, the standard deviation and the upper tail
 * against the parameters. They also check that playing with a null Random puts the value back to
 * the mean.
 */
package com.draririo.albizia.expression;

import static org.junit.Assert.assertEquals;

import com.draririo.albizia.test.TestAlbi;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ExpressionRandomDeviateTest extends TestAlbi {

	static ExpressionRandomDeviate deviate(ExpressionRandomDeviate.Type type, double... args) {
		Expression[] exprs = new Expression[args.length];
		for (int i = 0; i < args.length; i++)
			exprs[i] = new ExpressionConstant(args[i]);
		return new ExpressionRandomDeviate(type, Arrays.asList(exprs));
	}

	@Test
	public void normalDrawsFollowMeanAndDeviation() {
		ExpressionRandomDeviate normal = deviate(ExpressionRandomDeviate.Type.NORM, 10., 2.);
		// A fixed seed makes the draws repeatable, so the tolerances hold on every run.
		Random random = new Random(7);
		int n = 20000;
		double sum = 0, sum2 = 0;
		for (int i = 0; i < n; i++) {
			normal.playSensibility(random);
			sum += normal.getValue();
			sum2 += normal.getValue() * normal.getValue();
		}
		double mean = sum / n;
		assertEquals(10., mean, 0.05);
		// The sample standard deviation comes from E[x²] - mean².
		assertEquals(2., Math.sqrt(sum2 / n - mean * mean), 0.05);
		// undrawn: the mean
		normal.playSensibility(null);
		assertEquals(10., normal.getValue(), 0.);
	}

	@Test
	public void lognormalDrawsKeepMeanAndErrorFactor() {
		// mean 1e-3, error factor 3 at level 0.95
		ExpressionRandomDeviate lognormal = deviate(ExpressionRandomDeviate.Type.NLOG, 1e-3, 3., 0.95);
		Random random = new Random(7);
		int n = 20000, above = 0;
		// With sigma = ln(EF) / 1.6449, the 95% normal quantile, the median is mean /
		// exp(sigma²/2). For EF = 3, sigma ≈ 0.668, exp(0.223) ≈ 1.250 and the median ≈ 8.0e-4, so
		// the threshold is about 2.4e-3.
		double sum = 0, median = 1e-3 / Math.exp(Math.pow(Math.log(3.) / 1.6449, 2) / 2);
		for (int i = 0; i < n; i++) {
			lognormal.playSensibility(random);
			sum += lognormal.getValue();
			if (lognormal.getValue() > 3 * median)
				above++;
		}
		assertEquals(1e-3, sum / n, 2e-5);
		// 5% of the draws lie above median * EF
		assertEquals(0.05, above / (double)n, 0.005);
		lognormal.playSensibility(null);
		assertEquals(1e-3, lognormal.getValue(), 0.);
	}
}
