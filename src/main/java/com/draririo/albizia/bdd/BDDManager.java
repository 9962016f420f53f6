/*
 * Holds the configuration for the BDD table and operation cache, and builds each lazily on first
 * request. It loads the class named in the properties and, when that class implements
 * BDDInitialisable, passes it the whole property set. Defaults are written first, then overridden
 * by AlbiziaBDDManager.config in the working directory if present, by loadProperties, or by
 * setProperties. Properties must therefore be set before the first getter call to take effect.
 * Creating the cache also creates the table and registers the cache with it; clear empties both,
 * while dispose drops them so the next getter rebuilds from the current properties.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDDManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Gestionnaire de la BDDTable et de la BDDCache
 */
public class BDDManager extends AlbiBDDManager {
	/**
	 * Created on first getInstance call; the constructor stays public, so other instances can
	 * exist beside this one.
	 */
	private static BDDManager _instance;

	public static BDDManager getInstance() {
		if (_instance == null)
			_instance = new BDDManager();
		return _instance;
	}

	Properties _properties;

	public static final String KEY_BDDTABLE = BDDManager.class.getName() + ".BDDTable";

	public static final String KEY_BDDCACHE = BDDManager.class.getName() + ".BDDHashCache";

	/**
	 * Interface marquant les classes compatibles avec le mécanisme d'initialisation par la configuration.
	 */
	public interface BDDInitialisable {

		/**
		 * Receives the manager's full property set; BDDCacheOperation, for one, picks out its own
		 * keys by class-name prefix.
		 */
		void initialise(Properties properties);
	}

	/**
	 * Classe des exceptions du gestionnaire de diagramme de décision binaire.
	 */
	public class BDDManagerException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		BDDManagerException(String msg) {
			super(msg);
		}

		BDDManagerException(String msg, Throwable cause) {
			super(msg, cause);
		}

	}

	public BDDManager() {
		verifyProperties();
	}

	private void verifyProperties() {
		// Defaults are written only once per instance.
		if (_properties != null)
			return;
		_properties = new Properties();
		String name = BDDTable.class.getName();
		_properties.put(KEY_BDDTABLE, name);
		_properties.put(name + ".MaxPage", "1024");
		_properties.put(name + ".HashTableSize", "32749");
		_properties.put(name + ".HashTableMax", "1048573");
		_properties.put(name + ".HashTableRatio", "0.5");

		String cacheName = BDDCacheOperation.class.getName();
		_properties.put(KEY_BDDCACHE, cacheName);
		_properties.put(cacheName + ".Size", "16381");
		_properties.put(cacheName + ".Max", "131071");
		_properties.put(cacheName + ".Ratio", "0.5");

		// Fichier de configuration local
		File configFile = new File("AlbiziaBDDManager.config");
		if (configFile.exists())
			loadProperties(configFile);
	}

	@Override
	public synchronized void loadProperties(File configFile) {
		if (configFile.exists()) {
			Properties props = new Properties();
			try (FileReader reader = new FileReader(configFile)) {
				props.load(reader);
				// Loaded keys are merged only after the whole file parses, so a read error leaves
				// the current properties unchanged and is only printed.
				_properties.putAll(props);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void setProperties(Properties props) {
		if (_properties == null)
			_properties = new Properties();
		_properties.putAll(props);
	}

	/**
	 * Any failure (unknown class, wrong type, abstract class, or a constructor that throws)
	 * reaches the caller as a BDDManagerException carrying the original cause.
	 */
	private Object createObject(Class<?> baseClass, String nameClass) {
		Object result = null;
		try {
			Class<?> classResult = getClass().getClassLoader().loadClass(nameClass);
			if (!baseClass.isAssignableFrom(classResult))
				throw new ClassNotFoundException("Not assignable '" + baseClass.getSimpleName() + "' class : " + nameClass);
			if (Modifier.isAbstract(classResult.getModifiers()))
				throw new ClassNotFoundException("Abstract class : " + nameClass);
			result = baseClass.cast(classResult.newInstance());
		} catch (Exception exc) {
			throw new BDDManagerException("Error during instanciate '" + baseClass.getSimpleName() + "'", exc);
		}
		return result;
	}

	private BDDTable createBDDTable() {
		String className = _properties.getProperty(KEY_BDDTABLE);
		if (className == null)
			throw new BDDManagerException("Undeclared property : " + KEY_BDDTABLE);
		BDDTable result = (BDDTable) createObject(BDDTable.class, className);
		if (BDDInitialisable.class.isAssignableFrom(result.getClass()))
			result.initialise(_properties);
		return result;
	}

	BDDTable _bddTable = null;

	public synchronized BDDTable getBDDTable() {
		if (_bddTable == null) {
			_bddTable = createBDDTable();
			// When the system property named by Resources.PROP_BDDMNG_PROPERTIES is true, the
			// effective configuration is printed once, sorted by key, when the table is first
			// created.
			if (Boolean.getBoolean(Resources.PROP_BDDMNG_PROPERTIES)) {
				StringBuffer sb = new StringBuffer(1024);
				Set<String> orderKey = new TreeSet<>(_properties.stringPropertyNames());
				for (String key : orderKey)
					sb.append(key).append("=").append(_properties.getProperty(key)).append("\n");
				System.out.println(sb.toString());
			}
		}
		return _bddTable;
	}

	private BDDCacheOperationAbstract createBDDCacheOperation() {
		String className = _properties.getProperty(KEY_BDDCACHE);
		if (className == null)
			throw new BDDManagerException("Undeclared property : " + KEY_BDDCACHE);
		BDDCacheOperationAbstract result = (BDDCacheOperationAbstract) createObject(BDDCacheOperationAbstract.class, className);
		if (BDDInitialisable.class.isAssignableFrom(result.getClass()))
			((BDDInitialisable) result).initialise(_properties);
		return result;
	}

	BDDCacheOperationAbstract _bddCache = null;

	public synchronized BDDCacheOperationAbstract getBDDCacheOperation() {
		if (_bddCache == null) {
			_bddCache = createBDDCacheOperation();
			// After a gc that frees nodes the table clears the cache, whose entries may hold
			// freed handles.
			getBDDTable().addCache(_bddCache);
		}
		return _bddCache;
	}

	@Override
	public synchronized void clear() {
		// Partie statistiques de la table
		if (Boolean.getBoolean(Resources.PROP_ALBI_STATISTICS)) {
			// Statistics are printed before clearing, so they reflect the work just finished.
			if (_bddTable != null)
				_bddTable.showStats();
			if (_bddCache != null)
				_bddCache.showStats();
		}
		if (_bddTable != null)
			_bddTable.clear();
		if (_bddCache != null)
			_bddCache.clear();
	}

	/**
	 * The table is released with cleanup while the cache is only cleared; after both are nulled,
	 * later getters rebuild them from the properties as they then stand.
	 */
	public synchronized void dispose() {
		if (_bddTable != null) {
			_bddTable.cleanup();
			_bddTable = null;
		}
		if (_bddCache != null) {
			_bddCache.clear();
			_bddCache = null;
		}
	}
}
