/*
 * Single shared factory that builds the probability, scale and importance-factor compute objects,
 * each bound to the store and BDD handler it is given.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.compute.ComputeIF;
import com.draririo.albizia.compute.ComputePr;
import com.draririo.albizia.compute.ComputeScale;

/**
 * Singleton factory to create IF, Probability, Scale
 * compute
 */
public final class AlbiComputeFactory {
	private AlbiComputeFactory() {
	}

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no lazy
	 * check.
	 */
	private static AlbiComputeFactory _instance = new AlbiComputeFactory();

	public static AlbiComputeFactory getInstance() {
		return _instance;
	}

	/**
	 * Each create method returns a new compute object on every call and keeps no reference to it.
	 */
	public AlbiComputePr createComputePr(AlbiStore store, AlbiBDD bdd) {
		return new ComputePr(store, bdd);
	}

	public AlbiComputeScale createComputeScale(AlbiStore store, AlbiBDD bdd) {
		return new ComputeScale(store, bdd);
	}

	public AlbiComputeIF createComputeIF(AlbiStore store, AlbiBDD bdd) {
		return new ComputeIF(store, bdd);
	}
}
