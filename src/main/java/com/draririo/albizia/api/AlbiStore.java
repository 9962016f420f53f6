package com.draririo.albizia.api;

import com.draririo.albizia.Resources;
import com.draririo.albizia.store.Store;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Core components for managing Fault-Tree, Markov-Model,...
 */
public abstract class AlbiStore implements AlbiData {

	// Print the banner once, unless disabled by system property
	static {
		// This static block runs once, when the class first loads. The property must therefore be
		// set before the first AlbiStore use, and it must read "true" (case ignored) to suppress
		// the banner. The banner goes to standard output.
		if (!Boolean.getBoolean(Resources.PROP_NO_HEADER)) {
			System.out.println(Resources.NAME + " (version " + Resources.VERSION + ")");
			System.out.println("    Propri\u00e9t\u00e9 de Example Corp. Tous droits r\u00e9serv\u00e9s.");
		}
	}

	/**
	 * SIMTREE21 can only be read; ARALIA and OPENPSA can be read and written. isReadable and
	 * isWritable are package-private, so only code in this package can query them.
	 */
	public static enum Format {
		ARALIA(true, true), SIMTREE21(true, false), OPENPSA(true, true);

		boolean _read, _write;

		Format(boolean read, boolean write) {
			_read = read;
			_write = write;
		}

		boolean isReadable() {
			return _read;
		}

		boolean isWritable() {
			return _write;
		}
	}

	/** Indexing methods */
	public static enum Indexing {
		CURRENT, ATTRIBUTE_INDEXING, DEPTH_FIRST_SEARCH
	};

	/**
	 * Create an empty store.
	 *
	 * @return new empty store
	 */
	public static AlbiStore createStore() {
		// Each call returns a new, independent store.
		return new Store();
	}

	/**
	 * Add an observer. Is notified when a change occurs, see
	 * {@link AlbiStoreUser.Type} list.
	 * 
	 * @param user
	 *            observer to add
	 */
	public abstract void addUser(AlbiStoreUser user);

	public abstract void removeUser(AlbiStoreUser user);

	public abstract Map<String, ? extends AlbiNode> getVariables();

	/**
	 * Return parameter by name.
	 * 
	 * @param name
	 *            parameter id
	 * @return parameter
	 */
	public abstract AlbiParameter getParameter(String name);

	/**
	 * Return all parameters.
	 * 
	 * @return Store parameters
	 */
	public abstract Map<String, ? extends AlbiParameter> getParameters();

	/**
	 * Return mission time duration.
	 * 
	 * @return mission time duration
	 */
	public abstract AlbiExpression getExpressionMissionTime();

	/**
	 * Observers are told of changes by category, and time has its own category, CHG_TIME.
	 */
	public abstract void setTime(double time);

	/**
	 * Return Markov model by name.
	 * 
	 * @param name
	 *            Markov id
	 * @return Markov model
	 */
	public abstract AlbiMarkov getMarkov(String name);

	/**
	 * Return all Markov models.
	 * 
	 * @return markov models
	 */
	public abstract Map<String, ? extends AlbiMarkov> getMarkovs();

	/**
	 * Return group-CCF by name.
	 * 
	 * @param name
	 *            id
	 * @return group-CCF model
	 */
	public abstract AlbiCCF getCCF(String name);

	/**
	 * Return all CCF.
	 * 
	 * @return group-CCFs
	 */
	public abstract Map<String, ? extends AlbiCCF> getCCFs();

	/**
	 * Load store from file by reader-specific
	 * 
	 * @param format
	 *            input format
	 * @param filename
	 *            path to file
	 * @return true if no errors
	 */
	public abstract boolean loadFile(Format format, File filename);

	/**
	 * Load store from stream by reader-specific.
	 *
	 * @param format
	 *            input format
	 * @param reader
	 *            input stream
	 * @param filename
	 *            file name
	 * @param errorHandler
	 *            error handler
	 * @return true if no errors
	 */
	public abstract boolean loadStream(Format format, Reader reader,
	                                   String filename, AlbiErrorHandler errorHandler);

	/**
	 * Unlike loadFile, which reports through its boolean result, saving signals failure with
	 * IOException. Only ARALIA and OPENPSA are marked writable.
	 */
	public abstract void saveFile(Format format, String filename)
			throws IOException;

	/**
	 * Compute index of all internal nodes with given method
	 * 
	 * @return true if ok
	 */
	public abstract boolean computeIndex(Indexing method);

	/**
	 * Return only sorted leaves
	 */
	public abstract List<? extends AlbiNode> getSortedLeaves();

	/**
	 * Return only sorted filtered leaves.
	 * 
	 * @return leaves
	 */
	public abstract List<? extends AlbiNode> getSortedLeaves(
			Collection<AlbiNode> leaf);

	/**
	 * Flag each element for external process
	 * 
	 * @param flag
	 */
	public abstract void setFlag(int flag);
}
