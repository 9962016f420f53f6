/*
 * Builds small families of sets over two variables and checks the ZDD operations against results
 * worked out by hand. The families are a (no sets), b (only the empty set), c {{C}}, d {{D}}, e
 * {{C},{D}}, f {{},{C},{D}} and g {{},{D}}. The two debug methods have no @Test, so they run only
 * when called directly; they print the valid nodes after each step instead of asserting.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.test.TestAlbi;

import org.junit.Assert;
import org.junit.Test;

public class AlgZBDDTest extends TestAlbi {

	/**
	 * Prints each family's address after the union, intersection and difference of {{C}} and
	 * {{D}}, which give {{C},{D}}, no sets and {{C}}.
	 */
	public void debugDisplay1() {
		trace("/* testDisplay1               */");
		BDDTable table = new BDDTable(true);
		AlgZBDD zdd = new AlgZBDD(table, true);
		int C = table.ref(zdd.createVar(1));
		int D = table.ref(zdd.createVar(2));
		int a = zdd.empty();
		int b = zdd.base();
		int c = zdd.change(b, C);
		int d = zdd.change(b, D);
		table.displayValidBDDs();
		table.displayAddress("a=", a);
		table.displayAddress("b=", b);
		table.displayAddress("c=", c);
		table.displayAddress("d=", d);
		
		int e = zdd.union(c, d);
		table.displayValidBDDs();
		table.displayAddress("e=", e);
		
		int f = zdd.intersect(c, d);
		table.displayValidBDDs();
		table.displayAddress("f=", f);
		
		int g = zdd.diff(c, d);
		table.displayValidBDDs();
		table.displayAddress("g=", g);
	}
	
	public void debugDisplay2() {
		trace("/* testDisplay2               */");
		BDDTable table = new BDDTable(true);
		AlgZBDD zdd = new AlgZBDD(table, true);
		int C = table.ref(zdd.createVar(1));
		int D = table.ref(zdd.createVar(2));
		int a = zdd.empty();
		int b = zdd.base();
		int c = zdd.change(b, C);
		int d = zdd.change(b, D);
		table.displayValidBDDs();
		table.displayAddress("a=", a);
		table.displayAddress("b=", b);
		table.displayAddress("c=", c);
		table.displayAddress("d=", d);
		int e = zdd.union(c, d);
		table.displayValidBDDs();
		table.displayAddress("e=", e);
		int f = zdd.union(b, e);
		table.displayValidBDDs();
		table.displayAddress("f=", f);
		int g = zdd.diff(f,c);
		table.displayValidBDDs();
		table.displayAddress("g=", g);
	}

	@Test
	public void testJDD() {
		BDDTable table = new BDDTable(true);
		AlgZBDD zdd = new AlgZBDD(table, true);
		int C = table.ref(zdd.createVar(1));
		int D = table.ref(zdd.createVar(2));
		int a = zdd.empty();
		int b = zdd.base();
		int c = zdd.change(b, C);
		int d = zdd.change(b, D);
		int e = zdd.union(c, d);
		int f = zdd.union(b, e);
		int g = zdd.diff(f,c);
		
		Assert.assertEquals("emptyset = 0", a, table._zero);
		Assert.assertEquals("base = 1", b, table._one);
		Assert.assertEquals("C", c, zdd.mk( C, table._zero, table._one));
		Assert.assertEquals("D", d, zdd.mk( D, table._zero, table._one));
		// The root of e tests C: the sets without C leave {{D}} on the 0 side, and the single set
		// {C} leaves {} on the 1 side, which is base.
		Assert.assertEquals("E", zdd._table.getPolarizedF0(e), d);
		Assert.assertEquals("E", zdd._table.getPolarizedF1(e), table._one);
		// Node on D with both children base, meaning {{},{D}}; g, which is f minus {{C}}, must be
		// this same node.
		int tmp = zdd.mk( D, table._one, table._one);
		Assert.assertEquals("F", zdd._table.getPolarizedF0(f), tmp);
		Assert.assertEquals("F", zdd._table.getPolarizedF1(f), table._one);
		Assert.assertEquals("G", g, tmp);
		
		Assert.assertEquals("intersect (1)", zdd.intersect(a, b), a);
		Assert.assertEquals("intersect (2)", zdd.intersect(a, a), a);
		Assert.assertEquals("intersect (3)", zdd.intersect(b, b), b);
		// {{C}} and {{C},{D}} share only {C}, so the result is c itself.
		Assert.assertEquals("intersect (4)", zdd.intersect(c, e), c);
		Assert.assertEquals("intersect (5)", zdd.intersect(e, f), e);
		// {{C},{D}} and {{},{D}} share only {D}, giving d.
		Assert.assertEquals("intersect (6)", zdd.intersect(e, g), d);
		
		Assert.assertEquals("union (1)", zdd.union(a, a), a);
		Assert.assertEquals("union (2)", zdd.union(b, b), b);
		Assert.assertEquals("union (3)", zdd.union(a, b), b);
		// g adds {} and {D} to e's {C} and {D}, which is exactly f.
		Assert.assertEquals("union (4)", zdd.union(g, e), f);
		
	    Assert.assertEquals("diff (1)", zdd.diff(a, a), a);
	    Assert.assertEquals("diff (2)", zdd.diff(b, b), a);
	    Assert.assertEquals("diff (3)", zdd.diff(d, c), d);
	    Assert.assertEquals("diff (4)", zdd.diff(c, d), c);
	    Assert.assertEquals("diff (5)", zdd.diff(e, c), d);
	    Assert.assertEquals("diff (6)", zdd.diff(e, d), c);
	    // Removing {} from {{},{D}} leaves {{D}}.
	    Assert.assertEquals("diff (7)", zdd.diff(g, b), d);
	    Assert.assertEquals("diff (8)", zdd.diff(g, d), b);
	    Assert.assertEquals("diff (9)", zdd.diff(f, g), c);
	    Assert.assertEquals("diff (10)", zdd.diff(f, e), b);
	    
	    // subset0 keeps the sets lacking the variable; base holds only {}, so it is unchanged for
	    // C and for D.
	    Assert.assertEquals ( "subset0 (1)",zdd.subset0(b, C), b);
	    Assert.assertEquals ( "subset0 (2)",zdd.subset0(b, D), b);
	    Assert.assertEquals ( "subset0 (3)",zdd.subset0(d, D), a);
	    Assert.assertEquals ( "subset0 (4)",zdd.subset0(e, D), c);
	    // subset1 keeps the sets holding the variable and drops it from them; base has none, so
	    // the result is zero.
	    Assert.assertEquals ( "subset1 (1)",zdd.subset1(b, C), table._zero);
	    Assert.assertEquals ( "subset1 (2)",zdd.subset1(b, D), table._zero);
	    Assert.assertEquals ( "subset1 (3)",zdd.subset1(d, D), b);
	    Assert.assertEquals ( "subset1 (4)",zdd.subset1(g, D), b);
	    // g holds no set with C, so nothing is kept.
	    Assert.assertEquals ( "subset1 (5)",zdd.subset1(g, C), a);
	    Assert.assertEquals ( "subset0 (6)",zdd.subset1(e, D), b);

	}

	/**
	 * A family holding the empty set has a complemented handle: change must swap its children as
	 * seen through that handle.
	 */
	@Test
	public void testChangeNegated() {
		BDDTable table = new BDDTable(true);
		AlgZBDD zdd = new AlgZBDD(table, true);
		int C = table.ref(zdd.createVar(1));
		int D = table.ref(zdd.createVar(2));
		int c = zdd.change(zdd.base(), C);
		int d = zdd.change(zdd.base(), D);
		// {{}, {C, D}} toggled on C gives {{C}, {D}}
		int h = zdd.union(zdd.base(), zdd.change(d, C));
		// Adding {} through base is what gives h a complemented handle, so the next check covers
		// that case.
		Assert.assertTrue(BDDTable.isNegate(h));
		Assert.assertEquals(zdd.union(c, d), zdd.change(h, C));
	}

}
