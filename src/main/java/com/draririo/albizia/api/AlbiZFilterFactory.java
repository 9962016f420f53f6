/*
 * Single shared factory for the built-in product filters: a maximum-order limit, a
 * minimum-probability threshold, and two cut-set display filters that write to an AlbiWriter.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.bdd.ZDisplayCuts;
import com.draririo.albizia.bdd.ZFilterOrder;
import com.draririo.albizia.bdd.ZFilterProbability;

/**
 * Singleton factory to create built-in filters for computing order, probability
 * and display cut-set.
 */
public final class AlbiZFilterFactory {
	private AlbiZFilterFactory() {
	}

	private static AlbiZFilterFactory _instance = new AlbiZFilterFactory();

	public static AlbiZFilterFactory getInstance() {
		return _instance;
	}

	public AlbiZFilter createFilterOrder(int maxOrder) {
		return new ZFilterOrder(maxOrder);
	}

	public AlbiZFilter createFilterProbability(double minProba) {
		return new ZFilterProbability(minProba);
	}

	/**
	 * Both display variants pass xml through unchanged and differ only in the third constructor
	 * flag, false here and true in createDisplayCutsWithProbability.
	 */
	public AlbiZFilter createDisplayCuts(AlbiWriter writer, boolean xml) {
		return new ZDisplayCuts(writer, xml, false);
	}

	public AlbiZFilter createDisplayCutsWithProbability(AlbiWriter writer, boolean xml) {
		return new ZDisplayCuts(writer, xml, true);
	}
}
