package com.draririo.albizia.api;

import java.io.IOException;

/**
 * Base interface for manipulating Zero-Suppressed BDD instance for MCS,PI
 * computing.
 */
public interface AlbiZBDD {

	/**
	 * Prime implicants and minimal cut sets are both built for one root from the given BDD
	 * handler. countProducts and the generate methods then count or list the products of that
	 * root.
	 */
	public void computePI(AlbiBDD bddHandler, AlbiNode root, int maxOrder);

	public void computeMCS(AlbiBDD bddHandler, AlbiNode root, int maxOrder);

	/**
	 * Count products of ZBDD.
	 * <p/>
	 * Products stuff encompasses CutSets and Prime Implicants.
	 * 
	 * @return number of products
	 */
	public double countProducts(AlbiNode root);

	/**
	 * Convert a zero-suppressed BDD to (Boolean) formula.
	 * 
	 * @param handler
	 *            containing BDD handler
	 */
	public void generateSumOfProducts(AlbiNode root, AlbiBDD handler);

	/**
	 * Generate all products of BDD as integer or index sequences. List-filters
	 * are useful to limit generated number of outputs.
	 * 
	 * @param filters
	 *            list filters
	 */
	public long[] generateOrders(AlbiNode root, AlbiZFilter... filters);

	/**
	 * Generate all cut-sets of BDD. External list filters are useful to filter
	 * and stop computation.
	 * 
	 * @param display
	 *            display filter
	 * @param filters
	 *            list filters
	 */
	public void generateProducts(AlbiNode root,
	                             AlbiZFilter display, AlbiZFilter... filters) throws IOException;

	/**
	 * Clear all internal BDD cache and commit
	 */
	public void dispose();

	public AlbiZBDD getZBDD();
}
