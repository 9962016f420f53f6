package com.draririo.albizia.api;

import com.draririo.albizia.Resources;
import com.draririo.albizia.bdd.BDDHandler;
import com.draririo.albizia.bdd.BDDHandlerStatistics;
import com.draririo.albizia.bdd.BDDManager;
import com.draririo.albizia.bdd.ZBDDHandler;
import com.draririo.albizia.bdd.ZBDDHandlerStatistics;

import java.io.File;
import java.util.Properties;

/**
 * Factory for BDDHandler by using the BDDManager.
 * 
 * @see AlbiBDD
 */
public abstract class AlbiBDDManager {

	/**
	 * Create a dedicated BDD manager
	 * 
	 * @return BDD manager
	 */
	static public AlbiBDDManager createBDDManager() {
		// Returns a new manager on every call, independent of the shared default one.
		return new BDDManager();
	}

	/**
	 * Return the default BDD manager, created on first use
	 * 
	 * @return BDD manager
	 */
	static public AlbiBDDManager getDefaultBDDManager() {
		// Created on the first call and reused afterwards, so every caller shares this instance.
		if (_instance == null) {
			_instance = new BDDManager();
		}
		return _instance;
	}

	private static AlbiBDDManager _instance;

	public abstract void loadProperties(File file);

	public abstract void setProperties(Properties props);

	public abstract void clear();

	/**
	 * Boolean.getBoolean is true only when the system property text is "true", ignoring case. It
	 * is read on each call, so changing it affects only handlers created afterwards.
	 */
	public AlbiBDD createBDD(AlbiStore store) {
		AlbiBDD result = new BDDHandler(store, this);
		if (Boolean.getBoolean(Resources.PROP_ALBI_STATISTICS)) {
			result = new BDDHandlerStatistics(result);
		}
		return result;
	}

	/**
	 * Uses the same statistics rule as createBDD.
	 */
	public AlbiZBDD createZBDD(AlbiStore store) {
		AlbiZBDD result = new ZBDDHandler(store, this);
		if (Boolean.getBoolean(Resources.PROP_ALBI_STATISTICS)) {
			result = new ZBDDHandlerStatistics(result);
		}
		return result;
	}
}
