/*
 * Loads an OpenPSA model with a Markov definition run over two phases. Its results are checked
 * against the closed form of a two-state repairable component: the values, the listener's phase
 * and step events, and a fault tree whose basic event uses the Markov law. The tests also cover an
 * unchanged save and load round trip, the errors for unknown state numbers, and how MarkStore
 * handles graph, matrix and phase IDs, including skipped ones. Values displayed by a compute are
 * keyed by their element parameters joined by slashes, in the order the orders are requested.
 */
package com.draririo.albizia.markov;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiCompute;
import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.markov.AlbiMarkovCompute;
import com.draririo.albizia.api.markov.AlbiMarkovCompute.MarkovMagnitude;
import com.draririo.albizia.api.markov.AlbiMarkovListener;
import com.draririo.albizia.api.markov.AlbiMarkovResult;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionMarkov;
import com.draririo.albizia.markov.io.MarkXMLPrinter;
import com.draririo.albizia.test.TestAlbi;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MarkEngineTest extends TestAlbi {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Failure rate L and repair rate M, used by both the model text and the closed form pr.
	 */
	static final double L = 1e-3, M = 1e-1;

	/**
	 * A repairable component (fails at L, repaired at M) over two phases of the same graph, the
	 * matrix between them keeping the state; its row 1 is split in 0.7 + 0.2 + 0.1. Phase 2 is
	 * declared before phase 1. The basic event e has the Markov law.
	 */
	static final String MODEL_XML =
		"<?xml version='1.0'?>\n"
		+ "<opsa-mef>\n"
		+ "<define-fault-tree name='ft'>\n"
		+ " <define-markov name='M'>\n"
		+ "  <property name='down' type='result'/>\n"
		+ "  <property name='failure' type='loss' default='1'/>\n"
		+ "  <graph number='1' name='component'>\n"
		+ "   <state number='1' name='up' initial='1' available='true'/>\n"
		+ "   <state number='2' name='down'>\n"
		+ "    <property name='down'><float value='1'/></property>\n"
		+ "    <property name='failure'><float value='0'/></property>\n"
		+ "   </state>\n"
		+ "   <transition source='1' target='2'><float value='0.001'/></transition>\n"
		+ "   <transition source='2' target='1'><float value='0.1'/></transition>\n"
		+ "  </graph>\n"
		+ "  <matrix number='1' name='same'>\n"
		+ "   <transition source='1' target='1'><float value='0.7'/></transition>\n"
		+ "   <transition source='1' target='1'><float value='0.2'/></transition>\n"
		+ "   <transition source='1' target='1'><float value='0.1'/></transition>\n"
		+ "   <transition source='2' target='2'><float value='1'/></transition>\n"
		+ "  </matrix>\n"
		+ "  <sheduler>\n"
		+ "   <phase number='2' graph='1'><float value='1000'/></phase>\n"
		+ "   <phase number='1' graph='1'><float value='50'/></phase>\n"
		+ "   <first phase='1'/>\n"
		+ "   <next phase='2' matrix='1'/>\n"
		+ "  </sheduler>\n"
		+ " </define-markov>\n"
		+ " <define-gate name='top'><or><basic-event name='e'/><basic-event name='b'/></or></define-gate>\n"
		+ " <define-basic-event name='e'><markov name='M'/></define-basic-event>\n"
		+ " <define-basic-event name='b'><float value='0.1'/></define-basic-event>\n"
		+ "</define-fault-tree>\n"
		+ "</opsa-mef>\n";

	static double pr(double t) {
		// Probability of being down at t when starting up. For t = 10: L + M = 0.101 and 1 -
		// e^-1.01 ≈ 0.636, giving ≈ 0.0063. It holds across the phase change because the matrix
		// maps each state to itself with rows summing to 1.
		return L / (L + M) * (1 - Math.exp(-(L + M) * t));
	}

	static AlbiStore load(String xml) {
		AlbiStore store = AlbiStore.createStore();
		AlbiErrorHandler errors = new AlbiErrorHandler();
		// The error handler's text is the message, so a failed load shows its errors.
		Assert.assertTrue(errors.toString(), store.loadStream(AlbiStore.Format.OPENPSA, new StringReader(xml), "test.xml", errors));
		return store;
	}

	/**
	 * Collects the displayed values under the parameters of the open elements, e.g. "PR/10.0".
	 */
	static Map<String, Double> collect(AlbiCompute compute, String... orders) throws IOException {
		Map<String, Double> values = new HashMap<String, Double>();
		// Keys are built at play time from this stack; Double.toString gives "10.0", which matches
		// the "PR/" + t lookups.
		LinkedList<Object> path = new LinkedList<Object>();
		Assert.assertTrue(compute.displayResult(new AlbiResultHandler() {
			public boolean withDisplay(Displayable dsp) {
				return false;
			}
			public void startDocument() {
			}
			public void startElement(String element, Object param) {
				path.add(param);
			}
			public void playValue(AlbiResultMagn result) {
				StringBuilder key = new StringBuilder();
				for (Object p : path)
					key.append(key.length() > 0 ? "/" : "").append(p);
				values.put(key.toString(), result.getValue());
			}
			public void endElement(String element, Object param) {
				path.removeLast();
			}
			public void endDocument() {
			}
		}, Arrays.asList(orders)));
		return values;
	}

	/**
	 * PR is the closed form; the failure flow stays L, so CFI = L and UFI = L (1 - PR).
	 */
	@Test
	public void testComputeClosedForm() throws IOException {
		AlbiMarkovCompute compute = load(MODEL_XML).getMarkov("M").createCompute();
		compute.addMagnitudes(MarkovMagnitude.PR, MarkovMagnitude.UFI, MarkovMagnitude.CFI);
		compute.addTimes(0., 10., 50., 100., 300.);
		Assert.assertTrue(compute.run());

		// Three magnitudes times five times gives 15 keys such as "UFI/50.0".
		Map<String, Double> values = collect(compute, "Magnitude", "Time");
		Assert.assertEquals(15, values.size());
		for (double t : compute.getTimes()) {
			Assert.assertEquals(pr(t), values.get("PR/" + t), 1e-6);
			Assert.assertEquals(L * (1 - pr(t)), values.get("UFI/" + t), 1e-6);
			Assert.assertEquals(L, values.get("CFI/" + t), 1e-6);
		}
	}

	/**
	 * The listener sees phase 1 start, the change to phase 2 at 50 and steps timed from the mission
	 * start; the cumulated properties are the mean down time and L t.
	 */
	@Test
	public void testListener() throws IOException {
		AlbiMarkovCompute compute = load(MODEL_XML).getMarkov("M").createCompute();
		compute.addMagnitudes(MarkovMagnitude.PR);
		compute.addTimes(10., 100., 300.);
		List<String> events = new ArrayList<String>();
		// Holds the time of the last step and the two property sums at that step; the time never
		// decreases from one step to the next.
		double[] last = new double[3];
		compute.addMarkovListener(new AlbiMarkovListener() {
			public void recordStep(AlbiMarkovResult result, double time, boolean isUserTime) {
				Assert.assertTrue(time >= last[0]);
				// Both phases run graph 1, and the model declares two properties, down and
				// failure.
				Assert.assertEquals(1, result.getNumber());
				Assert.assertEquals(2, result.getPropertyCount());
				// Because the matrix keeps the state, the down probability follows pr at every
				// step time, user time or not.
				Assert.assertEquals(pr(time), result.getProbabilityOfState(2), 1e-9);
				if (isUserTime)
					events.add("step " + time);
				last[0] = time;
				last[1] = result.getSumOfProperty(1);
				last[2] = result.getSumOfProperty(2);
			}
			public void changePhase(int oldPhaseID, int newPhaseID) {
				events.add("phase " + oldPhaseID + " " + newPhaseID);
			}
		});
		Assert.assertTrue(compute.run());

		// -1 stands for no previous phase; only user times are listed, and phase 1 lasts 50, so
		// the change falls between the steps at 10 and 100.
		Assert.assertEquals(Arrays.asList("phase -1 1", "step 10.0", "phase 1 2", "step 100.0", "step 300.0"), events);
		Assert.assertEquals(300., last[0], 0);
		// down is 1 only in state 2, so its sum is the integral of pr: L/(L+M) (t - (1 -
		// e^-(L+M)t)/(L+M)), and pr(t)/L is the same fraction.
		Assert.assertEquals(L / (L + M) * (300. - pr(300.) / L), last[1], 1e-6);
		// L * 300 = 0.3.
		Assert.assertEquals(L * 300., last[2], 1e-9);
	}

	/**
	 * top = e | b with P(b) = 0.1; the phase change at 50 is added with its neighbours.
	 */
	@Test
	public void testMarkovLaw() throws IOException {
		AlbiStore store = load(MODEL_XML);
		AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
		// The BDD must be built for top before the compute that reads it is created.
		bdd.computeBDD(Collections.singleton("top"));
		AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd);
		compute.addMagnitudes(AlbiComputePr.PrMagnitude.PR);
		compute.addSystems("top");
		compute.addTimes(10., 100.);
		compute.setAddSingularPoints(true);
		Assert.assertTrue(compute.run());
		// Adding singular points turns the 2 requested times into 5.
		Assert.assertEquals(5, compute.getTimes().size());

		Map<String, Double> values = collect(compute, "Magnitude", "System", "Time");
		for (double t : compute.getTimes())
			Assert.assertEquals(1 - (1 - pr(t)) * 0.9, values.get("PR/top/" + t), 1e-6);
	}

	@Test
	public void testSaveLoad() throws IOException {
		File first = _tmp.newFile("first.xml"), second = _tmp.newFile("second.xml");
		load(MODEL_XML).saveFile(AlbiStore.Format.OPENPSA, first.getPath());
		// The second load parses the saved text itself, so equal files show that saving is stable
		// after one round trip.
		String saved = new String(Files.readAllBytes(first.toPath()));
		Assert.assertTrue(saved, saved.contains("<define-markov name='M'>"));
		Assert.assertTrue(saved, saved.contains("<next phase='2' matrix='1'/>"));

		load(saved).saveFile(AlbiStore.Format.OPENPSA, second.getPath());
		Assert.assertEquals(saved, new String(Files.readAllBytes(second.toPath())));
	}

	@Test
	public void testUnknownStates() {
		AlbiErrorHandler errors = new AlbiErrorHandler();
		// Replacing the repair transition with 4 -> 3 points at states the graph lacks, so the
		// load fails.
		String xml = MODEL_XML.replace("<transition source='2' target='1'>", "<transition source='4' target='3'>");
		Assert.assertFalse(AlbiStore.createStore().loadStream(AlbiStore.Format.OPENPSA, new StringReader(xml), "test.xml", errors));
		List<String> messages = new ArrayList<String>();
		for (AlbiError error : errors)
			messages.add(error.getMessag());
		// One error for the source, then one for the target, in that order, each message ending
		// with a newline.
		Assert.assertEquals(Arrays.asList(
			Resources.formatMsg("OPSAEXT_MARKOV_ID_SOURCE_UNKOWN", 4, "4->3") + "\n",
			Resources.formatMsg("OPSAEXT_MARKOV_ID_TARGET_UNKOWN", 3, "4->3") + "\n"), messages);
	}

	/**
	 * An ID is refused once taken, whether it was appended or filled a gap.
	 */
	@Test
	public void testAddGraphIDs() {
		MarkStore store = new MarkStore("S");
		// ID 2 comes first, so ID 1 fills the gap below it; both duplicates are then refused.
		Assert.assertTrue(store.addGraph(new MarkGraph(2, null)));
		Assert.assertTrue(store.addGraph(new MarkGraph(1, null)));
		Assert.assertFalse(store.addGraph(new MarkGraph(1, null)));
		Assert.assertFalse(store.addGraph(new MarkGraph(2, null)));
	}

	/**
	 * The null slots of skipped IDs are passed over when flagging, clearing and printing.
	 */
	@Test
	public void testSkippedIDs() throws IOException {
		MarkStore store = new MarkStore("S");
		// Only ID 2 is used for the graph, the matrix and the phase, leaving the slot of ID 1
		// empty.
		MarkGraph graph = new MarkGraph(2, null);
		ExpressionConstant duration = new ExpressionConstant(5.);
		store.addGraph(graph);
		store.addMatrix(new MarkMatrix(2, null));
		store.addPhase(new MarkPhase(2, graph, duration));
		store.setFlag(7, true);
		store.clearValue();
		// The flag reaches the phase's duration expression through the empty slot and is still 7
		// after clearValue.
		Assert.assertEquals(7, duration.getFlag());
		StringWriter out = new StringWriter();
		new MarkXMLPrinter(store, false, "").print(out);
		// The phase prints with its own number and its graph's number, despite the empty slot
		// before them.
		Assert.assertTrue(out.toString(), out.toString().contains("<phase number='2' graph='2'>"));
	}

	/**
	 * A variation property starting from 0 keeps a number as its sum, and a second run on the
	 * store gives the sums of the first.
	 */
	@Test
	public void testPropertySums() throws IOException {
		// Turns the down property from a result into a variation, which is summed from 0.
		AlbiStore store = load(MODEL_XML.replace("name='down' type='result'", "name='down' type='variation'"));
		double[][] sums = new double[2][2];
		// Each pass makes a new compute from the same store; recordStep overwrites, so sums[i]
		// keeps the last step of run i.
		for (double[] sum : sums) {
			AlbiMarkovCompute compute = store.getMarkov("M").createCompute();
			compute.addTimes(300.);
			compute.addMarkovListener(new AlbiMarkovListener() {
				public void recordStep(AlbiMarkovResult result, double time, boolean isUserTime) {
					sum[0] = result.getSumOfProperty(1);
					sum[1] = result.getSumOfProperty(2);
				}
				public void changePhase(int oldPhaseID, int newPhaseID) {
				}
			});
			Assert.assertTrue(compute.run());
		}
		Assert.assertFalse(Double.isNaN(sums[0][0]));
		// The two runs must agree exactly, with delta 0.
		Assert.assertArrayEquals(sums[0], sums[1], 0);
	}

	/**
	 * Before MarkStore.verify has made the default phase, a Markov law has no singular point.
	 */
	@Test
	public void testLawBeforeVerify() {
		Set<Double> times = new TreeSet<Double>();
		// A new MarkStore that has never been verified has no default phase, which is the case
		// under test over the range 0 to 100.
		new ExpressionMarkov(new MarkStore("S"), new ExpressionConstant(0.)).addSingularPoints(times, 0., 100.);
		Assert.assertTrue(times.isEmpty());
	}
}
