/*
 * Checks the OPENPSA XML loader against the ARALIA loader and against itself. MODEL_XML and
 * MODEL_ARALIA describe the same fault tree, and the tests compare the gate probabilities that
 * BDDs compute from each load at time 100. Saving to OPENPSA and reloading is checked by comparing
 * ARALIA prints. Malformed inputs are checked through the first error the handler collects, its
 * line and its message. loadError asserts that the load fails before it returns that error, so
 * every test that uses it also requires the input to be rejected.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.test.TestAlbi;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OPSAStandardHandlerTest extends TestAlbi {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	// lambda is referenced twice before its define-parameter.
	static final String MODEL_XML =
		"<?xml version='1.0'?>\n"
		+ "<opsa-mef>\n"
		+ "<define-fault-tree name='ft'>\n"
		+ " <define-gate name='top'><or><gate name='g1'/><gate name='g2'/><gate name='g3'/></or></define-gate>\n"
		+ " <define-gate name='g1'><and><basic-event name='e1'/><basic-event name='e2'/><house-event name='h1'/></and></define-gate>\n"
		+ " <define-gate name='g2'><atleast min='2'><basic-event name='e3'/><basic-event name='e4'/><basic-event name='e5'/></atleast></define-gate>\n"
		+ " <define-gate name='g3'><and><basic-event name='e6'/><not><house-event name='h2'/></not></and></define-gate>\n"
		+ " <define-house-event name='h1'><constant value='true'/></define-house-event>\n"
		+ " <define-house-event name='h2'><constant value='false'/></define-house-event>\n"
		+ " <define-basic-event name='e1'><exponential><parameter name='lambda'/><system-mission-time/></exponential></define-basic-event>\n"
		+ " <define-basic-event name='e2'><GLM><float value='0.01'/><parameter name='lambda'/><float value='0.1'/><system-mission-time/></GLM></define-basic-event>\n"
		+ " <define-basic-event name='e3'><Weibull><float value='1000'/><float value='2'/><system-mission-time/></Weibull></define-basic-event>\n"
		+ " <define-basic-event name='e4'><periodic-test><float value='0.001'/><float value='50'/><float value='10'/><system-mission-time/></periodic-test></define-basic-event>\n"
		+ " <define-basic-event name='e5'><parameter name='p5'/></define-basic-event>\n"
		+ " <define-basic-event name='e6'><distribution><float value='0.02'/></distribution></define-basic-event>\n"
		+ " <define-parameter name='lambda'><float value='0.001'/></define-parameter>\n"
		+ " <define-parameter name='p5'><uniform-deviate><float value='0.1'/><float value='0.3'/></uniform-deviate></define-parameter>\n"
		+ " <define-CCF-group name='ccf' model='beta-factor'>\n"
		+ "  <members><basic-event name='e3'/><basic-event name='e4'/></members>\n"
		+ "  <distribution><float value='0.001'/></distribution>\n"
		+ "  <factor><float value='0.1'/></factor>\n"
		+ " </define-CCF-group>\n"
		+ "</define-fault-tree>\n"
		+ "</opsa-mef>\n";

	/**
	 * Mirrors MODEL_XML entry by entry. "@(2, [e3, e4, e5])" is the at-least-2 gate g2, "-h2"
	 * negates h2, and 1 and 0 fix h1 and h2. The CCF carries the same beta factor 0.1 and law
	 * 0.001 as the define-CCF-group.
	 */
	static final String MODEL_ARALIA =
		"top := (g1 | g2 | g3);\n"
		+ "g1 := (e1 & e2 & h1);\n"
		+ "g2 := @(2, [e3, e4, e5]);\n"
		+ "g3 := (e6 & -h2);\n"
		+ "h1 := 1;\n"
		+ "h2 := 0;\n"
		+ "law e1 exponential lambda;\n"
		+ "law e2 GLM 0.01 lambda 0.1;\n"
		+ "law e3 Weibull 1000 2;\n"
		+ "law e4 periodic-test 0.001 50 10;\n"
		+ "law e5 constant p5;\n"
		+ "law e6 constant 0.02;\n"
		+ "parameter set lambda 0.001;\n"
		+ "parameter set p5 uniform-deviate(0.1, 0.3);\n"
		+ "ccf ccf { members e3, e4 model beta-factor(0.1) law 0.001 } ;\n";

	File write(String name, String text) throws IOException {
		File file = _tmp.newFile(name);
		FileWriter out = new FileWriter(file);
		out.write(text);
		// The file must be closed before the path is returned, so the loader reads the whole text.
		out.close();
		return file;
	}

	static double pr(Store store, String gate) {
		// Sets the mission time to 100 before the BDD is built, so every law that takes the system
		// mission time is evaluated at t = 100 in both stores.
		store.setTime(100.);
		// Each call builds a new manager, so the ARALIA and OPENPSA stores never share BDD state.
		AlbiBDD bdd = AlbiBDDManager.createBDDManager().createBDD(store);
		// The gate's BDD has to be computed before computePr can evaluate it. The gate is passed
		// by name and then read back as a node.
		bdd.computeBDD(Collections.singleton(gate));
		return bdd.computePr(store.getVariables().get(gate));
	}

	static String aralia(Store store) throws IOException {
		StringWriter out = new StringWriter();
		store.printDAGNodes(out);
		return out.toString();
	}

	static AlbiErrorParser loadError(Reader xml) {
		AlbiErrorHandler handler = new AlbiErrorHandler();
		// Asserts that the load fails. Every collected error carries the locator "test.xml".
		Assert.assertFalse(new Store().loadStream(AlbiStore.Format.OPENPSA, xml, "test.xml", handler));
		return (AlbiErrorParser) handler.iterator().next();
	}

	@Test
	public void testLoadMatchesAralia() throws IOException {
		Store opsa = new Store();
		Assert.assertTrue(opsa.loadFile(AlbiStore.Format.OPENPSA, write("model.xml", MODEL_XML)));
		Store aralia = new Store();
		Assert.assertTrue(aralia.loadFile(AlbiStore.Format.ARALIA, write("model.txt", MODEL_ARALIA)));

		Assert.assertEquals(1, opsa.getCCFs().size());
		for (String gate : new String[] {"g1", "g2", "g3", "top"}) {
			double expected = pr(aralia, gate);
			trace(gate + " = " + expected);
			// A zero probability would make the comparison empty. g1 needs h1, which is true, and
			// g3 needs not h2, which is true because h2 is false, so each gate has a positive
			// value.
			Assert.assertTrue(gate, expected > 0.);
			// The tolerance of 1e-12 absorbs rounding differences between two models built from
			// different syntaxes.
			Assert.assertEquals(gate, expected, pr(opsa, gate), 1e-12);
		}
	}

	@Test
	public void testSaveLoad() throws IOException {
		Store first = new Store();
		Assert.assertTrue(first.loadFile(AlbiStore.Format.OPENPSA, write("model.xml", MODEL_XML)));
		File saved = _tmp.newFile("saved.xml");
		first.saveFile(AlbiStore.Format.OPENPSA, saved.getPath());

		Store second = new Store();
		Assert.assertTrue(second.loadFile(AlbiStore.Format.OPENPSA, saved));
		// Compares the two stores through their ARALIA prints, so the layout of the saved XML does
		// not matter, only the content read back.
		Assert.assertEquals(aralia(first), aralia(second));
	}

	@Test
	public void testMalformedFile() throws IOException {
		File bad = write("bad.xml", "<?xml version='1.0'?>\n<opsa-mef>\n<define-fault-tree name='ft'>\n</opsa-mef>\n");
		Assert.assertFalse(new Store().loadFile(AlbiStore.Format.OPENPSA, bad));

		// Loading the same file again through a handler exposes the error details that loadFile's
		// boolean result does not give.
		AlbiErrorParser error = loadError(new FileReader(bad));
		Assert.assertFalse(error.isWarning());
		Assert.assertEquals(4, error.getLine());
	}

	@Test
	public void testMalformedAttribute() {
		AlbiErrorParser error = loadError(new StringReader(
			"<opsa-mef>\n<define-fault-tree name='ft'>\n<define-gate name='g'>\n"
			+ "<atleast min='two'><basic-event name='a'/></atleast>\n</define-gate>\n</define-fault-tree>\n</opsa-mef>\n"));
		Assert.assertEquals(4, error.getLine());
		Assert.assertTrue(error.getMessag(), error.getMessag().contains("'min'"));
	}

	@Test
	public void testUnknownMarkov() {
		AlbiErrorParser error = loadError(new StringReader(
			"<opsa-mef><define-fault-tree name='ft'>\n"
			+ "<define-basic-event name='e'><markov name='m'/></define-basic-event>\n</define-fault-tree></opsa-mef>\n"));
		Assert.assertEquals(2, error.getLine());
		// Builds the expected text with the same resource key and argument, so changing the
		// message text does not break the test. endsWith lets the loader put text in front of it.
		Assert.assertTrue(error.getMessag(), error.getMessag().endsWith(Resources.formatMsg("OPSAEXT_MARKOV_UNKNOW", "m")));
	}

	@Test
	public void testUnknownMarkovPropertyType() {
		AlbiErrorParser error = loadError(new StringReader(
			"<opsa-mef><define-fault-tree name='ft'>\n"
			+ "<define-markov name='m'><property name='p' type='bogus'/></define-markov>\n</define-fault-tree></opsa-mef>\n"));
		// The XML has 'bogus' and the expected argument is BOGUS, so the loader reports the type
		// in capitals.
		Assert.assertTrue(error.getMessag(), error.getMessag().endsWith(Resources.formatMsg("OPSAEXT_MARKOV_PROPERTY_UNKNOWN_TYPE", "BOGUS")));
	}

	@Test
	public void testNestedPrivateComponent() {
		Assert.assertTrue(new Store().loadStream(AlbiStore.Format.OPENPSA, new StringReader(
			"<opsa-mef><define-fault-tree name='ft'><define-component name='c' role='private'>\n"
			+ "<define-basic-event name='e'><float value='0.1'/></define-basic-event>\n"
			+ "</define-component></define-fault-tree></opsa-mef>\n"), "test.xml", new AlbiErrorHandler()));
	}

	@Test
	public void testReadErrorBeforeLocator() {
		// This reader throws on its first read, so the XML parser fails before it has any position
		// in the input.
		AlbiErrorParser error = loadError(new Reader() {
			@Override
			public int read(char[] buf, int off, int len) throws IOException {
				throw new IOException("unreadable");
			}
			@Override
			public void close() {
			}
		});
		// With no position, the error line is -1, and the message is the IOException's text
		// unchanged.
		Assert.assertEquals(-1, error.getLine());
		Assert.assertEquals("unreadable", error.getMessag());
	}
}
