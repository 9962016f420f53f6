package com.draririo.albizia.store;

/**
 * Callbacks of a node traversal. Both defaults return true, so a subclass overriding only one of
 * them keeps the traversal going.
 */
abstract class FunctionTravelNode {
	boolean stopRecurse = false;

	/**
	 * Action to do when "arriving" on this node. An action is for example :
	 * increment or decrement a counter.
	 * 
	 * @param node
	 *            the node reached
	 * @param userData
	 *            user data
	 * @return true if the recursion may continue or false otherwise.
	 */
	public boolean onGo(Node node, Object userData) {
		return true;
	}

	/**
	 * Action to do when "leaving" this node. An action is for example :
	 * decrement or increment a counter.
	 * 
	 * @param node
	 *            the node left
	 * @param userData
	 *            user data
	 * @return true if the recursion may continue or false if must we stop.
	 */
	public boolean onReturn(Node node, Object userData) {
		return true;
	}
}
