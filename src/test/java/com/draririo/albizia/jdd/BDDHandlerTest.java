/*
 * Checks that a BDDHandler over a loaded Aralia store gives the same PR for TOP = (a & b) | c,
 * with every law 0.5, before and after a CHG_FORMULA notification. It also checks that the rebuilt
 * JBDD still has exactly the three variables.
 */
package com.draririo.albizia.jdd;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreUser;
import com.draririo.albizia.test.TestAlbi;

import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

public class BDDHandlerTest extends TestAlbi {

	AlbiStore _store;
	BDDHandler _bdd;

	AlbiNode load(String text) {
		_store = AlbiStore.createStore();
		Assert.assertTrue(_store.loadStream(AlbiStore.Format.ARALIA, new StringReader(text), "test", new AlbiErrorHandler()));
		_bdd = new BDDHandler(_store);
		return _store.getVariables().get("TOP");
	}

	@Test
	public void testFormulaChange() {
		AlbiNode top = load("TOP := ((a & b) | c);\nlaw a constant 0.5;\nlaw b constant 0.5;\nlaw c constant 0.5;\n");
		// 1 - (1 - 0.25)(1 - 0.5) = 0.625.
		Assert.assertEquals(0.625, _bdd.computePr(top), 1e-15);
		_bdd.dataChanged(_store, AlbiStoreUser.Type.CHG_FORMULA);
		Assert.assertEquals(0.625, _bdd.computePr(top), 1e-15);
		// After the change the variable count is still 3, one for each of a, b and c.
		Assert.assertEquals(3, _bdd.getJBDD().numberOfVariables());
	}
}
