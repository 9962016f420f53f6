/*
 * Builds one store in code before each test. It holds three parameters, eight leaves each with a
 * different kind of law, three gates, an attribute on e and a beta-factor CCF over w and gl, and
 * the build must report no error. Tests then evaluate the laws at given mission times, draw a
 * parameter the way a sensitivity run does, save and reload in the ARALIA and OPENPSA formats, and
 * query indexing, leaves, roots, children and parents. Further tests cover CCF verification and
 * gate redefinition. Laws refer to parameters and to the store's mission-time expression rather
 * than to fixed numbers, so a change to either shows in the next evaluation.
 */
package com.draririo.albizia.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionEmpiric;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.test.TestAlbi;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A store built by code: parameters, leaves with laws, gates, an attribute and a beta-factor CCF.
 */
public class StoreTest extends TestAlbi {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * build replaces these before every test, so changes made in one test never reach another.
	 */
	Store _store;
	AlbiErrorHandler _errors;

	static Expression cst(double value) {
		return new ExpressionConstant(value);
	}

	/**
	 * Wraps the parameter the store holds under that name. The parameter must already be set,
	 * which is why lambda is set before rate.
	 */
	Expression param(String name) {
		return new ExpressionParameter(_store.getParameter(name));
	}

	Expression builtIn(ExpressionBuiltIn.Type type, Expression... args) {
		List<Expression> list = new ArrayList<Expression>(Arrays.asList(args));
		// Appends the store's own mission-time expression as the last argument, so EXP gets
		// (lambda, t) and setTime reaches the law.
		list.add(_store.getExpressionMissionTime());
		return new ExpressionBuiltIn(type, list);
	}

	void law(String leaf, Expression law) {
		_store.setVariablesDistribution(Arrays.asList(leaf), law, _errors);
	}

	Node var(String name) {
		// Returns the node already registered under a name, so var both creates a leaf and refers
		// to an existing variable. The var("g1") in top and in g2 is therefore the one gate that
		// define gave a formula.
		return _store.createUniqueVariable(name);
	}

	void define(String name, Node formula) {
		_store.assignDefinition(var(name), formula);
	}

	static Set<String> names(Collection<? extends AlbiNode> nodes) {
		Set<String> result = new HashSet<String>();
		// Collecting into a set drops the order, so comparisons with set(...) ignore the order in
		// which nodes come back.
		for (AlbiNode node : nodes)
			result.add(node.getName());
		return result;
	}

	static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	@Before
	public void build() {
		_store = new Store();
		_errors = new AlbiErrorHandler();
		_store.setParameter("lambda", new Parameter("lambda", cst(1e-3)));
		// rate is lambda * 2 through a parameter reference, so changing lambda also changes rate,
		// and f through it.
		_store.setParameter("rate", new Parameter("rate",
			new ExpressionFunction(ExpressionFunction.Type.MUL, param("lambda"), cst(2.))));
		_store.setParameter("spread", new Parameter("spread", new ExpressionRandomDeviate(
			ExpressionRandomDeviate.Type.NLOG, Arrays.asList(cst(1e-3), cst(3.), cst(0.95)))));

		for (String leaf : new String[] { "c", "e", "w", "gl", "p", "b", "m", "f" })
			var(leaf);
		// CST0 takes no mission time, so it is built directly instead of through builtIn.
		law("c", new ExpressionBuiltIn(ExpressionBuiltIn.Type.CST0, cst(0.01)));
		law("e", builtIn(ExpressionBuiltIn.Type.EXP, param("lambda")));
		law("w", builtIn(ExpressionBuiltIn.Type.WEBS, cst(1000.), cst(2.)));
		law("gl", builtIn(ExpressionBuiltIn.Type.GLM, cst(0.), cst(1e-3), cst(1e-2)));
		law("p", builtIn(ExpressionBuiltIn.Type.SPT, cst(1e-3), cst(30.), cst(0.)));
		// The inner exponential also gets the mission time as its last argument.
		// lawsFollowTheMissionTime shows it is evaluated at 5 while b is computed.
		law("b", builtIn(ExpressionBuiltIn.Type.BTI, cst(10.), cst(5.),
			builtIn(ExpressionBuiltIn.Type.EXP, param("lambda"))));
		law("m", new ExpressionEmpiric(_store.getExpressionMissionTime(),
			cst(0.), cst(0.2), cst(0.), cst(200.), cst(0.6), cst(0.)));
		// f has no built-in law. It is the product of rate and the mission time, which prints as a
		// constant law of that expression.
		law("f", new ExpressionFunction(ExpressionFunction.Type.MUL, param("rate"), _store.getExpressionMissionTime()));
		_store.setVariablesAttribute(Arrays.asList("e"), "Type", "pump", _errors);

		define("g1", _store.createAnd(Arrays.asList(var("c"), var("w"), var("gl"))));
		define("top", _store.createOr(Arrays.asList(var("g1"), var("e"), var("f"))));
		define("g2", _store.createAnd(Arrays.asList(var("g1"), var("p"), var("b"), var("m"))));

		CCF ccf = new CCF("pumps");
		_store.setCCF("pumps", ccf);
		// Members are looked up among the store's variables, so w and gl must exist before this
		// call.
		ccf.setMembers(Arrays.asList("w", "gl"), _store.getVariables(), _errors);
		ccf.setModel("beta-factor", Arrays.asList(cst(0.1)), _errors);
		ccf.setDistribution(builtIn(ExpressionBuiltIn.Type.EXP, param("lambda")));
		// The handler's text is the failure message, so an error during build shows what went
		// wrong.
		assertTrue(_errors.toString(), _errors.isEmpty());
	}

	double value(String leaf) {
		return _store.getVariables().get(leaf).getDistribution().getValue();
	}

	static String print(Store store) throws IOException {
		StringWriter out = new StringWriter();
		store.printDAGNodes(out);
		return out.toString();
	}

	@Test
	public void lawsFollowTheMissionTime() {
		_store.setTime(100.);
		// 1 - exp(-0.001 * 100) = 1 - exp(-0.1), about 0.0952.
		assertEquals(1 - Math.exp(-1e-3 * 100), value("e"), 1e-15);
		// f = rate * t, rate = lambda * 2
		assertEquals(2e-3 * 100, value("f"), 1e-15);
		// bound-time 10 5: the inner law sees 5, and the mission time is restored
		assertEquals(1 - Math.exp(-1e-3 * 5), value("b"), 1e-15);
		// Evaluating b set the mission time to 5 for its inner law, so this checks that the time
		// is back at 100.
		assertEquals(100., _store.getExpressionMissionTime().getValue(), 0.);
		assertEquals(0.4, value("m"), 1e-12);
		assertEquals(0.01, value("c"), 0.);
		// Weibull, GLM and periodic-test laws are only required to give a probability strictly
		// between 0 and 1, not an exact value.
		for (String leaf : new String[] { "w", "gl", "p" })
			assertTrue(leaf, value(leaf) > 0 && value(leaf) < 1);

		// a new time and a new parameter value are both seen
		_store.getParameter("lambda").setValue(cst(2e-3));
		// Expected values after the change: e is 1 - exp(-0.4), and f is 4e-3 * 200 = 0.8, because
		// rate is now 2 * 2e-3.
		_store.setTime(200.);
		assertEquals(1 - Math.exp(-2e-3 * 200), value("e"), 1e-15);
		assertEquals(4e-3 * 200, value("f"), 1e-15);
	}

	@Test
	public void parameterDrawReachesTheLaw() {
		// as ComputeQ draws: flags mark the used parameters, draw, then restore
		_store.getParameter("lambda").setValue(new ExpressionRandomDeviate(ExpressionRandomDeviate.Type.UNIF,
			Arrays.asList(cst(1e-3), cst(3e-3))));
		_store.setTime(100.);
		// Before any draw, the uniform deviate gives 2e-3, the midpoint of 1e-3 and 3e-3, so e is
		// 1 - exp(-0.2).
		assertEquals(1 - Math.exp(-2e-3 * 100), value("e"), 1e-15);

		_store.setFlag(0);
		// Marks only the parameters reached from e's law. lambda gets flag 1, while rate, which e
		// does not use, stays at the 0 that setFlag(0) gave every parameter.
		_store.getVariables().get("e").getDistribution().setFlag(1, true);
		Parameter lambda = _store.getParameter("lambda");
		assertEquals(1, lambda.getFlag());
		assertEquals(0, _store.getParameter("rate").getFlag());
		assertTrue(lambda.getExpression().withSensibility());

		lambda.getExpression().clearValue();
		// A fixed seed makes the draw repeatable. Excluding exactly 2e-3 shows that the value
		// really changed.
		lambda.getExpression().playSensibility(new Random(3));
		// changeParameters runs after the draw and again after the restore, so e is evaluated with
		// the current value of lambda each time.
		_store.changeParameters();
		double drawn = lambda.getExpression().getValue();
		assertTrue(drawn >= 1e-3 && drawn <= 3e-3 && drawn != 2e-3);
		assertEquals(1 - Math.exp(-drawn * 100), value("e"), 1e-15);

		// Passing null returns lambda to its undrawn value, and e goes back to 1 - exp(-0.2).
		lambda.getExpression().playSensibility(null);
		_store.changeParameters();
		assertEquals(1 - Math.exp(-2e-3 * 100), value("e"), 1e-15);
	}

	@Test
	public void saveAraliaWritesTheWholeStore() throws IOException {
		File file = _folder.newFile("store.alr");
		_store.saveFile(AlbiStore.Format.ARALIA, file.getPath());
		String text = new String(Files.readAllBytes(file.toPath()));
		// The saved file must be exactly the printDAGNodes text.
		assertEquals(print(_store), text);
		// e's law prints as "exponential lambda", without the mission time that builtIn appended.
		// Inside general expressions such as f and m, the time prints as mission-time, and the CCF
		// prints over several lines.
		for (String line : new String[] {
				"parameter set lambda 0.001;\n",
				"parameter set rate (lambda * 2.0);\n",
				"parameter set spread lognormal-deviate(0.001, 3.0, 0.95);\n",
				"law c constant 0.01;\n",
				"law e exponential lambda;\n",
				"attribute set Type e \"pump\" ;\n",
				"law w Weibull 1000.0 2.0 0.0;\n",
				"law gl GLM 0.0 0.001 0.01;\n",
				"law p periodic-test 0.001 30.0 0.0;\n",
				"law b bound-time 10.0 5.0 exponential lambda;\n",
				"law m empiric(mission-time, 0.0, 0.2, 0.0, 200.0, 0.6, 0.0);\n",
				"law f constant (rate * mission-time);\n",
				"top /* root */ := ( g1 | e | f );\n",
				"g1 := ( c & w & gl );\n",
				"ccf pumps {\n  members w, gl\n  model beta-factor(0.1)\n  law exponential lambda\n  } ;\n" })
			assertTrue(line, text.contains(line));

		// read back, it prints the same text
		Store read = new Store();
		assertTrue(read.loadFile(AlbiStore.Format.ARALIA, file));
		assertEquals(text, print(read));
	}

	@Test
	public void saveOpenPSAWritesTheWholeStore() throws IOException {
		File file = _folder.newFile("store.xml");
		_store.saveFile(AlbiStore.Format.OPENPSA, file.getPath());
		String text = new String(Files.readAllBytes(file.toPath()));
		for (String part : new String[] {
				"<define-parameter name='rate'>", "<lognormal-deviate>", "<parameter name='lambda'/>", "<system-mission-time/>",
				"<define-basic-event name='e'>", "<define-gate name='top'>", "<define-CCF-group name='pumps' model='beta-factor' >" })
			assertTrue(part, text.contains(part));

		// read back, it holds the same store
		Store read = new Store();
		assertTrue(read.loadFile(AlbiStore.Format.OPENPSA, file));
		// Compares the reload with the in-memory store through their ARALIA prints, so nothing
		// must be lost in the trip through XML.
		assertEquals(print(_store), print(read));
	}

	@Test
	public void indexingAndStructureQueries() {
		// depth first from the roots top then g2
		List<String> sorted = new ArrayList<String>();
		for (AlbiNode leaf : _store.getSortedLeaves())
			sorted.add(leaf.getName());
		// Depth first, top gives c, w, gl through g1, then e and f, and g2 adds only p, b and m.
		// Leaves already met under g1 are not repeated.
		assertEquals(Arrays.asList("c", "w", "gl", "e", "f", "p", "b", "m"), sorted);

		assertTrue(_store.computeIndex(AlbiStore.Indexing.CURRENT));
		assertEquals("e", _store.getNodeForIndice(2).getName());
		_store.setVariablesAttribute(Arrays.asList("m"), "indexing", "1", _errors);
		assertTrue(_store.computeIndex(AlbiStore.Indexing.ATTRIBUTE_INDEXING));
		// Setting the indexing attribute to 1 on m puts m at index 1, with c following at 2.
		assertEquals("m", _store.getNodeForIndice(1).getName());
		assertEquals("c", _store.getNodeForIndice(2).getName());

		Node top = (Node)_store.getVariables().get("top");
		Node g1 = (Node)_store.getVariables().get("g1");
		Node c = (Node)_store.getVariables().get("c");
		assertEquals(set("c", "w", "gl", "e", "f"), names(_store.getExploreLeaves(Arrays.asList(top))));
		// c reaches both roots because g1 is shared by top and g2.
		assertEquals(set("top", "g2"), names(_store.getExploreRoots(Arrays.asList(c))));
		assertEquals(set("g1", "e", "f"), names(_store.getExploreChildren(Arrays.asList(top))));
		assertEquals(set("top", "g2"), names(_store.getExploreParents(Arrays.asList(g1))));
	}

	@Test
	public void betaFactorVerifies() {
		AlbiErrorHandler errors = new AlbiErrorHandler();
		_store.verify(errors);
		assertTrue(errors.toString(), errors.isEmpty());

		// a constant beta out of [0, 1] is an error
		((CCF)_store.getCCF("pumps")).setModel("beta-factor", Arrays.asList(cst(1.5)), errors);
		// The handler is the one from the first verify, which stayed empty, so withError can only
		// come from the out-of-range beta.
		_store.verify(errors);
		assertTrue(errors.withError());
	}

	@Test
	public void phiSumEmptyFactorsAndUnknownModelVerify() {
		// 0.7 + 0.2 + 0.1 is 0.9999999999999999 in binary floating point
		CCF ccf = (CCF)_store.getCCF("pumps");
		ccf.setModel("phi-factor", Arrays.asList(cst(0.7), cst(0.2), cst(0.1)), _errors);
		AlbiErrorHandler errors = new AlbiErrorHandler();
		_store.verify(errors);
		// verify accepts the 0.9999999999999999 sum, so its sum check allows for rounding instead
		// of requiring exactly 1.
		assertTrue(errors.toString(), errors.isEmpty());

		// no factor, or an unknown model, is an error found
		for (String model : new String[] { "alpha-factor", "phi-factor", "MGL", "gamma-factor" }) {
			CCF empty = new CCF(model);
			empty.setModel(model, new ArrayList<Expression>(), errors);
			// verify returns true when it finds an error. Each known model with an empty factor
			// list, and the unknown gamma-factor, must give true.
			assertTrue(model, empty.verify(errors));
		}
	}

	@Test
	public void redefiningAGateKeepsASharedSubGate() {
		// sub is an unnamed AND gate shared by h1 and h2.
		Node sub = _store.createAnd(Arrays.asList(var("c"), var("e")));
		define("h1", _store.createOr(Arrays.asList(sub, var("p"))));
		define("h2", _store.createOr(Arrays.asList(sub, var("b"))));
		define("h1", var("m"));
		// Redefining h1 as m must leave sub in place for h2, whose leaves still include c and e.
		assertEquals(set("c", "e", "b"), names(_store.getExploreLeaves(Arrays.asList(var("h2")))));
	}

	@Test
	public void sortedLeavesOfAFreshOrClearedStore() {
		Store store = new Store();
		store.assignDefinition(store.createUniqueVariable("x"), store.createAnd(Arrays.asList(
			store.createUniqueVariable("y"), store.createUniqueVariable("z"))));
		assertTrue(store.computeIndex(AlbiStore.Indexing.DEPTH_FIRST_SEARCH));
		// Depth-first indexing of x's formula numbers y and then z, so z gets index 2.
		assertEquals("z", store.getNodeForIndice(2).getName());

		_store.getSortedLeaves();
		_store.clearAll();
		define("x", _store.createOr(Arrays.asList(var("y"), var("z"))));
		// Sorting the leaves before clearAll checks that the leaves returned after the clear come
		// only from the new definition, y and z.
		assertEquals(set("y", "z"), names(_store.getSortedLeaves()));
	}
}
