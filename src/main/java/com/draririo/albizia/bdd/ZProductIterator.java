package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiNode;

/**
 * Walks the literals of a product generated from a ZBDD.
 */
public interface ZProductIterator {
	public int getNbrLiteral();

	public boolean isPositifLiteral();

	public AlbiNode getNode();

	public void goFirst();

	public void goNext();

	public boolean hasNext();

	public void addProductsListener(ZCutSetListener listener);

	public void removeProductsListener(ZCutSetListener listener);
}
