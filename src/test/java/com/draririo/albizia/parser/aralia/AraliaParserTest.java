/*
 * Checks the store's text loaders and the helpers around them. Each test loads a model into a
 * fresh Store from a resource file, a temporary file or an in-memory reader. It then checks the
 * loaded content, the reports in the error handler, or the text that printDAGNodes writes back.
 * Comparing a file with the print of its own load checks a lossless ARALIA round trip. Small
 * inline texts drive the checks on selector parsing, on single-item parsing through
 * loadStreamSpecific, and on how BasicLexer behaves at the end of its input.
 */
package com.draririo.albizia.parser.aralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.parser.BasicLexer;
import com.draririo.albizia.store.Selector;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.test.TestAlbi;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AraliaParserTest extends TestAlbi {

	/**
	 * Gives each test its own folder, deleted afterwards, so the files written by loadSaveLoad and
	 * syntaxError never carry over to another test.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private File resource(String name) throws Exception {
		// Resolves the name relative to this class's package on the classpath. A missing resource
		// makes getResource return null, and the call then fails with a NullPointerException.
		return new File(getClass().getResource(name).toURI());
	}

	private String read(File file) throws Exception {
		// Decodes as UTF-8, so comparing the file with the printed store does not depend on the
		// platform's default charset.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private String print(Store store) throws Exception {
		StringWriter out = new StringWriter();
		store.printDAGNodes(out);
		return out.toString();
	}

	/** A saved file reads back into a store that saves the same text. */
	@Test
	public void loadSaveLoad() throws Exception {
		File file = resource("model.txt");
		Store store = new Store();
		assertTrue(store.loadFile(AlbiStore.Format.ARALIA, file));
		// The resource must already be in printed form, character for character, so any change to
		// the printer's layout or order fails here before the save step runs.
		assertEquals(read(file), print(store));

		File saved = _tmp.newFile("saved.txt");
		store.saveFile(AlbiStore.Format.ARALIA, saved.getPath());
		Store again = new Store();
		assertTrue(again.loadFile(AlbiStore.Format.ARALIA, saved));
		// Compares the saved file with the print of its own reload, so saving and printing must
		// agree and a reload must change nothing.
		assertEquals(read(saved), print(again));
		trace(print(again));
	}

	/** A syntax error fails the load and is reported with its line. */
	@Test
	public void syntaxError() throws Exception {
		String text = "TOP := ( a & b );\nlaw a exponential 1.0E-4;\nG := ( a & | b );\n";
		File file = _tmp.newFile("error.txt");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		assertFalse(new Store().loadFile(AlbiStore.Format.ARALIA, file));

		AlbiErrorHandler handler = new AlbiErrorHandler();
		// Unlike loadFile, the stream form takes a locator name, which is copied into each error,
		// and a handler that collects the errors for inspection.
		assertFalse(new Store().loadStream(AlbiStore.Format.ARALIA, new StringReader(text), "error.txt", handler));
		AlbiError error = handler.iterator().next();
		assertFalse(error.isWarning());
		// Lines count from 1, so the third line of the text gives 3.
		assertEquals(3, ((AlbiErrorParser) error).getLine());
		assertEquals("error.txt", ((AlbiErrorParser) error).getLocator());
	}

	/** A SimTree 2.1 file: parameters, basic events, CCF, configuration event, equations. */
	@Test
	public void loadSimTree() throws Exception {
		Store store = new Store();
		assertTrue(store.loadFile(AlbiStore.Format.SIMTREE21, resource("simtree.txt")));
		AlbiNode top = store.getVariables().get("TOP");
		assertEquals("top event", top.getLabel());
		assertEquals("Main", top.getAttribute("'Plane@Albizia'"));
		assertEquals(2.0E-4, store.getParameter("mu").getValue(), 0.0);
		assertEquals("pump", store.getVariables().get("e1").getAttribute("Kind"));
		assertEquals("exponential lambda", store.getVariables().get("e1").getDistribution().toString());
		assertTrue(store.getVariables().get("cfg").isHouseEvent());
		assertEquals(AlbiCCF.Type.BETA, store.getCCF("CCF1").getModel());
		// Checks nesting: the first child of G1 is itself a node with three children.
		assertEquals(3, store.getVariables().get("G1").getChildren().get(0).getChildren().size());
	}

	/** A CCF model SimTree does not know is reported; the load fails without an exception. */
	@Test
	public void simTreeUnknownCCFModel() throws Exception {
		// Derives the bad input from the valid resource, so only the CCF model name differs. If
		// the substring were absent, the text would stay valid, the load would succeed, and the
		// assertion would fail.
		String text = read(resource("simtree.txt")).replace("Law beta 0.1", "Law Gamma 0.1");
		AlbiErrorHandler handler = new AlbiErrorHandler();
		assertFalse(new Store().loadStream(AlbiStore.Format.SIMTREE21, new StringReader(text), "simtree", handler));
		assertTrue(handler.toString().contains("Gamma"));
	}

	/** Selectors: a name, all, the set operations, a node selector; an unknown name gives null. */
	@Test
	public void parseSelector() throws Exception {
		Store store = new Store();
		// TOP and G1 are gates and a, b, c are leaves, five variables in all, which is the size
		// "all" must give.
		assertTrue(store.loadStream(AlbiStore.Format.ARALIA,
				new StringReader("TOP := ( G1 & c );\nG1 := ( a | b );\n"), "sel", new AlbiErrorHandler()));
		assertEquals(Arrays.asList("TOP"), new ArrayList<String>(Selector.parseSelector(store, "TOP")));
		assertEquals(5, Selector.parseSelector(store, "all").size());
		// Reaching a and b requires going through G1, so leaves are collected through sub-gates,
		// in the order a, b, c.
		assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<String>(Selector.parseSelector(store, "leaves(TOP)")));
		assertEquals(Arrays.asList("TOP", "G1"), new ArrayList<String>(Selector.parseSelector(store, "diff(all, leaves(TOP))")));
		// union(a, c) is {a, c} and leaves(G1) is {a, b}, so their intersection is {a}.
		assertEquals(Arrays.asList("a"), new ArrayList<String>(Selector.parseSelector(store, "inter(union(a, c), leaves(G1))")));
		assertNull(Selector.parseSelector(store, "zz"));
		// An unknown name inside a set operation makes the whole selector null, as does a missing
		// closing parenthesis on the next line.
		assertNull(Selector.parseSelector(store, "union(a, zz)"));
		assertNull(Selector.parseSelector(store, "union(a"));
	}

	/** loadStreamSpecific reads one law (332) or one value (333). */
	@Test
	public void loadStreamSpecific() throws Exception {
		Store store = new Store();
		AlbiErrorHandler handler = new AlbiErrorHandler();
		ExpressionBuiltIn law = (ExpressionBuiltIn) store.loadStreamSpecific(AlbiStore.Format.ARALIA,
				new StringReader("exponential 1.0E-4"), "law", handler, (short) 332);
		assertEquals(ExpressionBuiltIn.Type.EXP, law.getType());
		// The law's argument list ends with the store's own mission-time instance, so a later
		// setTime reaches this law. The rate sits at index 0.
		assertSame(store.getExpressionMissionTime(), law.getArgs().get(1));

		Expression value = (Expression) store.loadStreamSpecific(AlbiStore.Format.ARALIA,
				new StringReader("(2 * (1.5 + 0.5))"), "value", handler, (short) 333);
		// (2 * (1.5 + 0.5)) is 2 * 2.0 = 4.0, which is exact, so the delta is zero.
		assertEquals(4.0, value.getValue(), 0.0);
		assertTrue(handler.isEmpty());

		// The handler is shared with the two calls above, which left it empty, so withError can
		// only come from this incomplete text. The call itself returns null.
		assertNull(store.loadStreamSpecific(AlbiStore.Format.ARALIA, new StringReader("(2 * "), "value", handler, (short) 333));
		assertTrue(handler.withError());
	}

	/** The lexer at the end of the text: the last token is read once; a CR LF ends one line. */
	@Test(timeout = 5000)
	public void basicLexerEnd() throws Exception {
		BasicLexer lex = new BasicLexer("1 2");
		assertEquals(1, lex.readNextInteger());
		assertEquals(2, lex.readNextInteger());
		// Once the input is used up, readNextInteger returns Long.MIN_VALUE instead of reading 2
		// again. The timeout turns an endless loop at the end of the text into a failure.
		assertEquals(Long.MIN_VALUE, lex.readNextInteger());
		lex = new BasicLexer("a\r\nb\r\n");
		assertEquals("a", lex.readLine());
		// A CR LF pair ends exactly one line, so "b" comes right after "a" with no empty line
		// between them.
		assertEquals("b", lex.readLine());
	}
}
