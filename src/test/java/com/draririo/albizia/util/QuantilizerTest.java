package com.draririo.albizia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.Test;

import com.draririo.albizia.api.AlbiWriter;

public class QuantilizerTest {

	/**
	 * The sample 0..n-1, added in a scrambled order.
	 */
	private static void addSample(AlbiQuantilizer q, int n, int stride) {
		for (int i = 0; i < n; i++)
			q.addValue((i * (long) stride) % n);
	}

	@Test
	public void testQuartilesAndHistogram() throws IOException {
		// Below 1000 values the Excel rule gives the exact quartiles of 0..100.
		double[] quartiles = { 0, 25, 50, 75, 100 };
		AlbiQuantilizer[] quantilizers = { new QuantilizerExcel(), new QuantilizerMixed1(), new QuantilizerMixed2() };
		for (AlbiQuantilizer q : quantilizers) {
			addSample(q, 101, 37);
			assertArrayEquals(q.getClass().getName(), quartiles, q.computeQuantiles(4), 0);
		}
		// The buffered algorithm is approximate inside, exact at both ends.
		QuantilizerOnTheFly fly = new QuantilizerOnTheFly();
		addSample(fly, 101, 37);
		assertArrayEquals(quartiles, fly.computeQuantiles(4), 1);

		// Written with DoubleFormat: whole values without exponent, others to 3 digits.
		StringWriter out = new StringWriter();
		AlbiWriter writer = new AlbiWriter(out);
		writer.setNumberFormat(new DoubleFormat(3));
		for (double v : quantilizers[0].computeQuantiles(8))
			writer.append(v).append(" ");
		assertEquals("0 12.5 25 37.5 50 62.5 75 87.5 100 ", out.toString());

		// 4 steps over [0, 100]: [0,25] (25,50] (50,75] (75,100]
		HistogramizerFixStep histo = new HistogramizerFixStep(4);
		for (int i = 0; i <= 100; i++)
			histo.addValue((i * 37) % 101);
		AlbiIntervalHistogram[] intervals = histo.computeHistogram();
		double[] counts = { 26, 25, 25, 25 };
		for (int i = 0; i < 4; i++) {
			assertEquals(25.0 * i, intervals[i].getBegin(), 0);
			assertEquals(25.0 * (i + 1), intervals[i].getEnd(), 0);
			assertEquals(i == 0, intervals[i].isIncludedBegin());
			assertEquals(true, intervals[i].isIncludedEnd());
			assertEquals(counts[i], intervals[i].getValue(), 0);
		}
	}

	@Test
	public void testOnTheFlyEndsPastThousandValues() {
		// 2000 values: QuantilizerMixed2 has switched to QuantilizerOnTheFly, whose buffers are
		// merged; bounds 0 and n stay the exact minimum and maximum.
		QuantilizerMixed2 q = new QuantilizerMixed2();
		addSample(q, 2000, 37);
		double[] bounds = q.computeQuantiles(4);
		assertEquals(0, bounds[0], 0);
		assertEquals(1999, bounds[4], 0);
		assertEquals(999.5, bounds[2], 10);
	}

	@Test
	public void testOnTheFlyFewerValuesThanQuantiles() {
		// a slot whose limit is already passed keeps the last value taken, not NaN
		QuantilizerOnTheFly fly = new QuantilizerOnTheFly();
		addSample(fly, 3, 1);
		assertArrayEquals(new double[] { 0, 1, 2, 2, 2 }, fly.computeQuantiles(4), 0);
	}
}
