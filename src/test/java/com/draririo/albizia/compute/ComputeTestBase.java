/*
 * Gives the compute tests shared helpers that load Aralia text into a store, build a BDD for named
 * systems, and read a compute's results either as printed text or as values kept in a Collector.
 * The Collector keeps a stack of the parameters passed to startElement and popped by endElement,
 * and files each playValue under those parameters joined by slashes. Lookups must therefore give
 * the full path in the order the requested orders nest the elements. Every helper asserts that
 * loading or displaying returned true, so a failure stops the test at the helper rather than at a
 * later lookup.
 */
package com.draririo.albizia.compute;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiCompute;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.test.TestAlbi;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Support of the compute tests: a store loaded from Aralia text, its BDD, and the results a
 * compute displays.
 */
abstract class ComputeTestBase extends TestAlbi {

	static AlbiStore load(String text) {
		AlbiStore store = AlbiStore.createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		// The error handler's text is the assertion message, so a failed load shows its parse
		// errors.
		assertTrue(errors.toString(), store.loadStream(AlbiStore.Format.ARALIA, new StringReader(text), "test", errors));
		return store;
	}

	static AlbiBDD bdd(AlbiStore store, String... systems) {
		AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
		// The names go through a HashSet, so a system named twice is computed once.
		bdd.computeBDD(new HashSet<String>(Arrays.asList(systems)));
		return bdd;
	}

	/**
	 * Displays the results of compute in the given order with the printer made by factory.
	 */
	static String print(AlbiCompute compute, Function<AlbiWriter, AlbiResultHandler> factory, String... orders) throws IOException {
		StringWriter out = new StringWriter();
		// The factory receives the writer that wraps out, so whatever the printer writes ends up
		// in the returned string.
		assertTrue(compute.displayResult(factory.apply(new AlbiWriter(out)), Arrays.asList(orders)));
		return out.toString();
	}

	static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so a match at the very end still counts:
		// "a,b," split on "," gives 3 pieces, hence 2. Pattern.quote makes part a literal rather
		// than a regex.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/**
	 * What one playValue received.
	 */
	static class Played {
		double _value, _mean;
		long _size;
		double[] _quantiles;
	}

	/**
	 * Keeps each played result under the parameters of its open elements, e.g. "PR/top/100.0".
	 */
	static class Collector implements AlbiResultHandler {
		/**
		 * Stack of the open elements' parameters; startElement appends and endElement removes the
		 * last one, so it must stay balanced.
		 */
		List<Object> _path = new LinkedList<Object>();
		Map<String, Played> _played = new HashMap<String, Played>();

		public boolean withDisplay(Displayable dsp) {
			return false;
		}

		public void startDocument() {
		}

		public void startElement(String element, Object param) {
			_path.add(param);
		}

		public void playValue(AlbiResultMagn result) {
			// The compute reuses its proxy: the values are copied.
			Played played = new Played();
			played._value = result.getValue();
			played._mean = result.getSensibilityMean();
			played._size = result.getSensibilitySize();
			played._quantiles = result.getSensibilityQuantiles();
			// The key is taken at play time from the current stack; a second value under the same
			// path replaces the first.
			_played.put(key(_path.toArray()), played);
		}

		public void endElement(String element, Object param) {
			_path.remove(_path.size() - 1);
		}

		public void endDocument() {
		}

		/**
		 * Joins with "/" only between items: ("PR", "top", 100.0) gives "PR/top/100.0", using each
		 * object's toString, and an empty path gives "".
		 */
		static String key(Object... path) {
			StringBuilder sb = new StringBuilder();
			for (Object p : path)
				sb.append(sb.length() > 0 ? "/" : "").append(p);
			return sb.toString();
		}

		Played played(Object... path) {
			// Asserts that a value was recorded, with the key as the message, so a lookup for a
			// path that was never played fails instead of returning null.
			Played played = _played.get(key(path));
			assertNotNull(key(path), played);
			return played;
		}

		double get(Object... path) {
			return played(path)._value;
		}
	}

	static Collector collect(AlbiCompute compute, String... orders) throws IOException {
		Collector collector = new Collector();
		// The collector sees the whole display before it is returned, so its map is complete when
		// the test reads it.
		assertTrue(compute.displayResult(collector, Arrays.asList(orders)));
		return collector;
	}
}
