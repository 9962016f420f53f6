package com.draririo.albizia.bdd;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mécanisme de gestion des logs de la BDD.
 */
public class BDDTableLog extends Logger {

	// Identification des logs
	private static final String _LOG_STRING = "com.draririo.albizia.bdd";

	// Creation du logger
	private static final Logger _logger = getLogger(_LOG_STRING);

	protected BDDTableLog(String name, String resourceBundleName) {
		super(name, resourceBundleName);
	}

	public static void logOutOfMemory(long size, String type, OutOfMemoryError ex) {
		_logger.log(Level.FINER, "FAILED to allocate " + size + " bytes for an " + type + "[]", ex);
		// Logs at FINER, then rethrows the same error, so this method never returns normally.
		throw ex;
	}

	public static Logger getLogger() {
		return _logger;
	}
}
