/*
 * Callback interface that takes a ZProductIterator.
 */
package com.draririo.albizia.bdd;

public interface ZCutSetListener {
	public void playLiteralsIterator(ZProductIterator iterator);
}
