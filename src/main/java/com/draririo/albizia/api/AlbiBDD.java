package com.draririo.albizia.api;

import java.util.Set;

/**
 * Base interface for manipulating Binary Decision Diagram.
 */
public interface AlbiBDD {

	/**
	 * Initialise all properties
	 * 
	 * @param prop
	 *            properties handler
	 */
	public void defineProperties(AlbiProperties prop);

	/**
	 * Compute MIF importance factor
	 * 
	 * @param node1
	 *            base node (event)
	 * @param node2
	 *            conditioning node (evidence)
	 * @return MIF
	 */
	public double computeMIF(AlbiNode node1, AlbiNode node2);

	/**
	 * Computes P(node1 AND node2)
	 * 
	 * @param node1
	 * @param node2
	 * @return P(node1 AND node2)
	 */
	public double computePrAnd(AlbiNode node1, AlbiNode node2);

	/**
	 * Compute Conditional Probability or Conditional Quantitative Importance.
	 * 
	 * @param node1
	 *            base node (event)
	 * @param node2
	 *            conditioning node (evidence)
	 * @param direct
	 *            computing mode
	 * @return CPr,CQr
	 */
	public double computeCPr(AlbiNode node1, AlbiNode node2, boolean direct);

	/**
	 * Probability of a single node; computePrAnd gives the joint probability of two nodes.
	 */
	public double computePr(AlbiNode node);

	/**
	 * Compute UFI
	 * 
	 * @param node
	 *            event
	 * @return UFI(node)
	 */
	public double computeUFI(AlbiNode node);

	/**
	 * Builds diagrams only for the named nodes, unlike the deprecated no-argument form below.
	 */
	public void computeBDD(final Set<String> nodes);

	/**
	 * Same node selection as computeBDD(Set), with an extra short flag whose meaning is up to the
	 * implementation.
	 */
	public void computePBDD(final Set<String> nodes, final short flag);

	/**
	 * Deprecated; prefer computeBDD(Set), which limits the work to the given node names.
	 */
	@Deprecated
	public void computeBDD();

	/**
	 * Dispose computing.
	 */
	public void dispose();

	/**
	 * Return the corresponding Store
	 * 
	 * @return Store
	 */
	public AlbiStore getStore();

	public AlbiBDD getBDD();
}
