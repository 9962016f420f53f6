package com.draririo.albizia.api;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Follows the tries of a Monte Carlo computation.
 */
public interface AlbiTrieListener {
	public void beginTrie(long num, Collection<? extends AlbiParameter> parameters,
			Collection<? extends AlbiNode> leaves) throws IOException;

	public void endTrie(long num, Object parameter) throws IOException;

	/**
	 * @return the handler that receives the results of each trie
	 */
	public AlbiResultHandler getResultHandler();

	public List<String> getResultOrder();
}
