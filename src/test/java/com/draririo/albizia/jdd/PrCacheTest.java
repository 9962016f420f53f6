/*
 * Checks that a PrCache built with 2047, 1023 and 32747 reports size 2047.
 */
package com.draririo.albizia.jdd;

import org.junit.Assert;
import org.junit.Test;

public class PrCacheTest {

	@Test
	public void testStartSizeOutsideBounds() {
		Assert.assertEquals(2047, new PrCache(2047, 1023, 32747).getSize());
	}
}
