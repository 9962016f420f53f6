/*
 * Checks that the minimal cut sets printed by the ZBDD display filters, in both plain text and XML
 * form, can be read back by UtilityDiffMCS.parseCut. The reference cut set is collected straight
 * from the ZBDD through ZGenerateCutSet, and both printed forms are compared with it. A second
 * test checks that diffCutSet reports a difference, and a third checks that a write failure inside
 * CutSet.writeMcs reaches the caller as an IOException.
 */
package com.draririo.albizia.sop;

import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.api.AlbiZFilterFactory;
import com.draririo.albizia.test.TestAlbi;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.junit.Assert;
import org.junit.Test;

public class McsReaderTest extends TestAlbi {

	AlbiStore load(String text) {
		AlbiStore store = AlbiStore.createStore();
		Assert.assertTrue(store.loadStream(AlbiStore.Format.ARALIA, new StringReader(text), "test", new AlbiErrorHandler()));
		return store;
	}

	@Test
	public void testPrintedCutsReadBack() throws IOException {
		// TOP = a.b + a.c + d has three minimal cut sets: {a, b}, {a, c} and {d}.
		AlbiStore store = load("TOP := ((a & b) | (a & c) | d);");
		AlbiNode top = store.getVariables().get("TOP");
		AlbiBDDManager manager = AlbiBDDManager.createBDDManager();
		AlbiZBDD zbdd = manager.createZBDD(store);
		zbdd.computeMCS(manager.createBDD(store), top, 0);

		ZGenerateCutSet collect = new ZGenerateCutSet();
		zbdd.generateProducts(top, collect);
		CutSet collected = collect.getCutSet();
		collected.endSet();

		StringWriter text = new StringWriter();
		StringWriter xml = new StringWriter();
		AlbiWriter textWriter = new AlbiWriter(text);
		AlbiWriter xmlWriter = new AlbiWriter(xml);
		zbdd.generateProducts(top, AlbiZFilterFactory.getInstance().createDisplayCuts(textWriter, false));
		zbdd.generateProducts(top, AlbiZFilterFactory.getInstance().createDisplayCutsWithProbability(xmlWriter, true));
		// Flushes both writers so the StringWriters hold the complete output before it is embedded
		// in the texts below.
		textWriter.flush();
		xmlWriter.flush();

		// The text form needs a header naming the variable and a closing "end" line around the
		// printed cuts. The XML form needs a products element whose variable attribute names TOP.
		CutSet fromText = UtilityDiffMCS.parseCut(store,
				new StringReader("products(SortMCS(TOP)) =\n" + text + "end\n"), "mcs");
		CutSet fromXml = UtilityDiffMCS.parseCut(store, new StringReader("<?xml version='1.0'?>\n"
				+ "<aralia-compute-result><products variable='TOP'>\n" + xml + "</products></aralia-compute-result>\n"), "xml");
		Assert.assertEquals(3, fromText.size());
		// diffCutSet returns null when the two cut sets hold the same cuts.
		Assert.assertNull(UtilityDiffMCS.diffCutSet(collected, fromText));
		Assert.assertNull(UtilityDiffMCS.diffCutSet(collected, fromXml));
	}

	@Test
	public void testDiffReportsCut() throws IOException {
		AlbiStore store = load("TOP := ((a & b) | (a & c) | d);");
		CutSet all = UtilityDiffMCS.parseCut(store, new StringReader("products(SortMCS(TOP)) =\n{b, a}\n{d}\n{a, c}\nend\n"), "mcs");
		CutSet less = UtilityDiffMCS.parseCut(store, new StringReader("products(SortMCS(TOP)) =\n{d}\n{a, b}\nend\n"), "mcs");
		// Order inside a cut and between cuts does not count, since {b, a} matches {a, b}. The
		// message gives both sizes, then the cut the second set lacks.
		Assert.assertEquals("Size of CutSet not equal : 3 != 2>> a,c", UtilityDiffMCS.diffCutSet(all, less));
	}

	@Test(expected = IOException.class)
	public void testWriteErrorIsThrown() throws IOException {
		// the buffered text reaches this writer when it is closed, as on a full disk
		CutSet cuts = new CutSet();
		cuts.beginSet();
		cuts.writeMcs(new Writer() {
			public void write(char[] cbuf, int off, int len) throws IOException {
				throw new IOException("No space left on device");
			}
			public void flush() {
			}
			public void close() {
			}
		});
	}
}
