/*
 * Times each call on the wrapped AlbiZBDD and prints its duration. Every method reads
 * System.nanoTime before and after forwarding the same arguments to _delegate, then prints the
 * method name, the node's toString and the elapsed milliseconds. Return values are passed back
 * unchanged.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.api.AlbiZFilter;

import java.io.IOException;

/**
 * This class is for testing/benchmarking JDD
 */
public class ZBDDHandlerStatistics implements AlbiZBDD {
	/**
	 * Target of every forwarded call; it is set only by the constructor.
	 */
	AlbiZBDD _delegate;

	public ZBDDHandlerStatistics(AlbiZBDD delegate) {
		_delegate = delegate;
	}

	/**
	 * Gives callers the wrapped instance so they can make calls that skip the timing output.
	 */
	public AlbiZBDD getZBDD() {
		return _delegate;
	}

	@Override
	public void computePI(AlbiBDD bdd, AlbiNode root, int truncated) {
		// nanoTime measures an elapsed interval. The integer division by 1000000 in the print
		// truncates, so 1,999,999 ns prints as 1 msec.
		long nano = System.nanoTime();
		_delegate.computePI(bdd, root, truncated);
		nano = System.nanoTime() - nano;

		// root.toString() runs after the delegate call, so a null root throws only once the
		// computation has finished.
		System.out.println("ZBDD::computePI(\"" + root.toString() + "\", " + truncated + ") : " + nano / 1000000 + " msec");
	}

	@Override
	public void computeMCS(AlbiBDD bdd, AlbiNode root, int truncated) {
		long nano = System.nanoTime();
		_delegate.computeMCS(bdd, root, truncated);
		nano = System.nanoTime() - nano;

		System.out.println("ZBDD::computeMCS(\"" + root.toString() + "\", " + truncated + ") : " + nano / 1000000 + " msec");
	}

	@Override
	public double countProducts(AlbiNode node) {
		long nano = System.nanoTime();
		// The result is held until the timing line is printed, then returned as is.
		double result = _delegate.countProducts(node);
		nano = System.nanoTime() - nano;

		System.out.println("ZBDD::countProducts(\"" + node.toString() + "\") : " + nano / 1000000 + " msec");
		return result;
	}

	@Override
	public void generateSumOfProducts(AlbiNode node, final AlbiBDD toBdd) {
		long nano = System.nanoTime();
		_delegate.generateSumOfProducts(node, toBdd);
		nano = System.nanoTime() - nano;

		System.out.println("ZBDD::generateSumOfProducts(\"" + node.toString() + "\") : " + nano / 1000000 + " msec");
	}

	@Override
	public long[] generateOrders(AlbiNode node, final AlbiZFilter... filters) {
		long nano = System.nanoTime();
		long[] result = _delegate.generateOrders(node, filters);
		nano = System.nanoTime() - nano;

		System.out.println("ZBDD::generateOrders(\"" + node.toString() + "\") : " + nano / 1000000 + " msec");
		return result;
	}

	@Override
	public void generateProducts(AlbiNode node, AlbiZFilter action, final AlbiZFilter... filters) throws IOException {
		long nano = System.nanoTime();
		// If the delegate throws IOException, it propagates and no timing line is printed.
		_delegate.generateProducts(node, action, filters);
		nano = System.nanoTime() - nano;

		System.out.println("ZBDD::generateProducts(\"" + node.toString() + "\") : " + nano / 1000000 + " msec");
	}

	@Override
	public void dispose() {
		// dispose is timed the same way as the computations.
		long nano = System.nanoTime();
		_delegate.dispose();
		nano = System.nanoTime() - nano;

		System.out.println("ZBDD::dispose() : " + nano / 1000000 + " msec");
	}
}
