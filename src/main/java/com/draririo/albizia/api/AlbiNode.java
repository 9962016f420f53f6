package com.draririo.albizia.api;

import java.util.List;

/**
 * Gate data structure.
 */
public abstract class AlbiNode implements AlbiData {
	/**
	 * Same key texts as in AlbiCCF; keep the two in step.
	 */
	public static final String ATTR_ATLEAST = "#AtLeast";
	public static final String ATTR_ATMOST = "#AtMost";

	/**
	 * Each type carries a DAG symbol and an XML name. VAR, NAND and NOR have an empty DAG symbol,
	 * and XOR and CARDINALITY share "#". The DAG symbol therefore cannot identify a type, while
	 * the XML names are all distinct.
	 */
	public static enum Type {
		VAR("", ""), //
		TRUE("1", "true"), //
		FALSE("0", "false"), //
		AND("&", "and"), //
		OR("|", "or"), //
		IFF("=", "iff"), //
		XOR("#", "xor"), //
		CARDINALITY("#", "cardinality"), //
		ATLEAST("@", "atleast"), //
		NOT("-", "not"), //
		NAND("", "nand"), //
		NOR("", "nor"), //
		IMPLY("=>", "imply"), //
		ITE("?", "ite"), //
		EXISTS("exists", "exists"), //
		FORALL("forall", "forall"), //
		COFACTOR("cofactor", "cofactor");

		String _IDDag;
		String _IDXml;

		Type(String dag, String xml) {
			_IDDag = dag;
			_IDXml = xml;
		}

		/**
		 * Callers must use ToStringDag or ToStringXml, since the enum's own toString gives the
		 * constant name.
		 */
		public String ToStringDag() {
			return _IDDag;
		}

		public String ToStringXml() {
			return _IDXml;
		}
	}

	/**
	 *
	 * @return true if root, false otherwise
	 */
	public abstract boolean isRoot();

	/**
	 *
	 * @return true if leaf, false otherwise
	 */
	public abstract boolean isLeaf();

	/**
	 *
	 * @return true if leaf is House event or false otherwise
	 */
	public abstract boolean isHouseEvent();

	/**
	 * True if no leaf and no root
	 * 
	 * @return true if no leaf and no root
	 */
	public boolean isGate() {
		// A root is never a gate, even when it has children, and neither is a leaf.
		return !isRoot() && !isLeaf();
	}

	/**
	 * Return uses flag value.
	 * 
	 * @return flag value
	 */
	public abstract int getFlag();

	/**
	 * Set flag value.
	 * 
	 * @param flag
	 */
	public abstract void setFlag(int flag);

	/**
	 * Return gate type
	 * 
	 * @return type gate (AND, OR, etc)
	 */
	public abstract AlbiNode.Type getType();

	/**
	 * Return node distribution
	 * 
	 * @return distribution
	 */
	public abstract AlbiExpression getDistribution();

	/**
	 * Return list of parent gates.
	 * 
	 * @return list of parent gates
	 */
	public abstract List<? extends AlbiNode> getParents();

	public abstract List<String> getParentsNames();

	/**
	 * Return number of parent gates
	 * 
	 * @return number of parents
	 */
	public abstract int getParentsNumber();

	/**
	 * Return list of children gates.
	 * 
	 * @return list of child(ren) gate's
	 */
	public abstract List<? extends AlbiNode> getChildren();

	public abstract List<String> getChildrenNames();

	/**
	 * Return number of children gates
	 * 
	 * @return number of children
	 */
	public abstract int getChildrenNumber();

	/**
	 * Indice is a position in sorted array from Store.
	 * 
	 * @return indice
	 */
	public abstract int getIndice();
}
