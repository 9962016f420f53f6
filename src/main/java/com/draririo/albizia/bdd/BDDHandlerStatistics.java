/*
 * Wraps another AlbiBDD and forwards each call unchanged, printing to standard output the elapsed
 * time of computeBDD with roots, computePBDD and dispose. The other methods, including computeBDD
 * without arguments, run untimed. getBDD hands back the wrapped instance.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;

import java.util.Set;

public class BDDHandlerStatistics implements AlbiBDD {
	AlbiBDD _delegate;

	public BDDHandlerStatistics(AlbiBDD delegate) {
		_delegate = delegate;
	}

	public AlbiBDD getBDD() {
		return _delegate;
	}

	@Override
	public void defineProperties(AlbiProperties prop) {
		_delegate.defineProperties(prop);
	}

	@Override
	public double computeMIF(AlbiNode var, AlbiNode fixVar) {
		return _delegate.computeMIF(var, fixVar);
	}

	@Override
	public double computePrAnd(AlbiNode S, AlbiNode C) {
		return _delegate.computePrAnd(S, C);
	}

	@Override
	public double computeCPr(AlbiNode var, AlbiNode fixVar, boolean positive) {
		return _delegate.computeCPr(var, fixVar, positive);
	}

	@Override
	public double computePr(AlbiNode var) {
		return _delegate.computePr(var);
	}

	@Override
	public double computeUFI(AlbiNode var) {
		return _delegate.computeUFI(var);
	}

	@Override
	public void computeBDD(Set<String> roots) {
		// System.nanoTime is used because only the difference between two readings is needed.
		long nano = System.nanoTime();
		_delegate.computeBDD(roots);
		nano = System.nanoTime() - nano;
		// The nanosecond difference is divided by 1000000 with integer division, so 2,700,000 ns
		// prints as 2 msec.
		System.out.println("SBDD::computeBDD(\"" + roots.toString() + "\") : " + nano / 1000000 + " msec");
	}

	@Override
	public void computePBDD(Set<String> roots, short maxOrder) {
		long nano = System.nanoTime();
		_delegate.computePBDD(roots, maxOrder);
		nano = System.nanoTime() - nano;
		System.out.println("SBDD::computePBDD(\"" + roots.toString() + "\", " + maxOrder + ") : " + nano / 1000000 + " msec");
	}

	@Override
	public void computeBDD() {
		_delegate.computeBDD();
	}

	@Override
	public void dispose() {
		long nano = System.nanoTime();
		_delegate.dispose();
		nano = System.nanoTime() - nano;
		System.out.println("SBDD::dispose() : " + nano / 1000000 + " msec");
	}

	@Override
	public AlbiStore getStore() {
		return _delegate.getStore();
	}

}
