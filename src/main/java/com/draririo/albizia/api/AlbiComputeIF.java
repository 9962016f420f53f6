/*
 * Extends the quantitative compute contract with importance-factor settings: which IFMagnitude
 * values to compute and for which components, each settable as a whole set or added to.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.Resources;

import java.util.Set;

/**
 * Base interface for Importance Factor computing.
 */
public interface AlbiComputeIF extends AlbiComputeQ {

	/** Algorithm */
	public static final String PROP_MIF_ALGO = Resources.NAME + ".MIF.Algo";

	/** Partial derivate */
	public static final int MIF_ALGO_1_PARTIAL_DERIVATE = 1;
	/** Cofactor"true"-cofactor"false" */
	public static final int MIF_ALGO_2_COFACTOR = 2;
	/** BDD If-then-else */
	public static final int MIF_ALGO_3_BDD = 3;
	public static final String KEY_COMPONENT = "Component";

	/** Magnitude list */
	public static enum IFMagnitude {
		/**
		 * CPr and CQr match the two modes of AlbiBDD.computeCPr, chosen there by its direct flag;
		 * the rest name importance factors.
		 */
		CPr, CQr, MIF, CIF, DIF, RAW, RRW
	};

	public void setMagnitudes(final Set<IFMagnitude> magnitudes);

	public Set<IFMagnitude> getMagnitudes();

	public void addMagnitudes(IFMagnitude... magnitudes);

	/**
	 * Components are identified by name strings, while magnitudes use the IFMagnitude enum.
	 */
	public void setComponents(final Set<String> components);

	public Set<String> getComponents();

	public void addComponents(String... components);
}
