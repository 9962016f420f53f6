package com.draririo.albizia.api;

/**
 * Interface for get notified storing change.
 */
public interface AlbiStoreUser {

	/**
	 * Enum of all notifications.
	 */
	public static enum Type {

		/** structure and formulas of gate(s) are modified */
		CHG_FORMULA,

		/** distribution changed */
		CHG_DISTRIBUTION,

		/** parameter value changed */
		CHG_PARAMETER,

		/** attribute changed */
		CHG_ATTRIBUTE,

		/** time changed */
		CHG_TIME
	};

	/**
	 * Notify a change of the given category.
	 * 
	 * @param referer
	 *            store
	 * @param consequence
	 *            notification category
	 */
	public void dataChanged(AlbiStore referer, Type consequence);
}
