/*
 * Holds the package's shared constants (short name, version, logger, line separator,
 * system-property keys and message keys) and looks up localized messages in a ResourceBundle whose
 * base name is the package name plus ".Messages". updateLocale chooses a locale and loads the
 * bundle for it. getString loads the bundle lazily on a thread's first call and then reads the
 * shared bundle. formatMsg passes the looked-up pattern through MessageFormat. The bundle and its
 * locale are static state shared by all threads, so a call to updateLocale with a new locale
 * changes the result of every later lookup. Missing keys and bad patterns are logged at SEVERE and
 * turned into placeholder strings.
 */
package com.draririo.albizia;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Centralise informations/strings needed for the other classes.<br>
 * (log output, messages, resources, ...)
 *
 */
public final class Resources {

	/**
	 * Returns the short package name: "com.draririo.albizia" yields "albizia", and a name without a
	 * dot is returned whole.
	 */
	static String getPackageName() {
		String result = Resources.class.getPackage().getName();
		int pos = result.lastIndexOf('.');
		if (pos > 0) {
			return result.substring(pos+1);
		}
		return result;
	}

	/**
	 * Computed by a method call when the class is initialised, so it is not a compile-time
	 * constant. Every property key below that is built from it, such as "albizia.xml.encoding", is
	 * also assembled at class load.
	 */
	public final static String NAME = getPackageName();
	public final static String VERSION = "0.5d";
	static final public boolean DEBUG = false;
	/** Line separator */
	final static public String CR = System.getProperty("line.separator");
	/** Logger */
	final static public Logger LOGGER = Logger.getLogger(NAME);
	/** Resource bundle base name */
	final static public String BUNDLE = Resources.class.getPackage().getName()+".Messages";
	/**
	 * Its only role is as the monitor for the first-use check in getString. That check is separate
	 * from the class monitor that updateLocale holds.
	 */
	private final static Integer _resMutex = new Integer(0);
	/**
	 * Per-thread marker set once a thread has passed the load check. Later calls from that thread
	 * skip the synchronized block and read _resBundle directly.
	 */
	private static ThreadLocal<Boolean> _resInit = new ThreadLocal<Boolean>();
	/**
	 * Null until updateLocale first runs. It is replaced only when updateLocale is given a locale
	 * different from _lgg.
	 */
	protected static ResourceBundle _resBundle = null;
	/**
	 * Locale that _resBundle was loaded for. It is compared against each new request so that an
	 * equal locale does not reload the bundle.
	 */
	protected static Locale _lgg = null;
	/**
	 * Static synchronized, so this locks Resources.class. A call from getString therefore holds
	 * _resMutex and then the class monitor. If ResourceBundle.getBundle finds no bundle, its
	 * MissingResourceException propagates to the caller and leaves _lgg already changed.
	 */
	public synchronized static void updateLocale(final Locale lgg) {
		Locale xlgg = lgg;
		if (xlgg == null) {
			// A null argument falls back to the JVM's user.language property. For example, "fr"
			// yields new Locale("fr"), which carries no country part.
			final String sysLgg = System.getProperty("user.language");
			if (sysLgg != null) {
				xlgg = new Locale(sysLgg);
			}
			// This is true only when user.language is unset, because a constructed Locale is never
			// null.
			if (xlgg == null) {
				xlgg = Locale.getDefault();
			}
		}
		// Locale.equals compares language, country and variant, so passing the same locale twice
		// keeps the loaded bundle.
		if (_lgg == null || ! _lgg.equals(xlgg)) {
			_lgg = xlgg;
			_resBundle = ResourceBundle.getBundle(BUNDLE, _lgg);
		}
	}
	/**
	 * Returns the bundle entry for key. On a miss it logs the key and returns it in brackets, so
	 * "OPSA_GATE_CHILDREN" becomes "[OPSA_GATE_CHILDREN]". A null key makes ResourceBundle throw
	 * NullPointerException, which is not caught here.
	 */
	public static String getString(final String key) {
		// load the bundle on first use, checked once per thread
		if (_resInit.get() == null) {
			synchronized (_resMutex) {
				// A bundle already loaded by another thread or by an explicit updateLocale call is
				// kept, so the first lookup does not override a locale chosen earlier.
				if (_resBundle == null) {
					updateLocale(null);
				}
				// Set even when no load was needed, so each thread takes the lock at most once.
				// After that it relies on whatever bundle is currently stored.
				_resInit.set(Boolean.TRUE);
			}
		}
		try {
			return _resBundle.getString(key);
		} catch (MissingResourceException expt) {
			LOGGER.severe("MissingResourceException - "+key);
			return "["+key+"]";
		}
	}

	/**
	 * shortcut for MessageFormat.format(Resources.getString(key), ...), with detect error
	 *
	 * @param key for resource
	 * @param params for message
	 * @return string
	 */
	public static String formatMsg(final String key, final Object... params) {
		final String format = getString(key);
		try {
			// Placeholders are filled by index. For example, the pattern "{0} unknown" with params
			// ("g1") gives "g1 unknown". A placeholder with no matching argument is left as
			// written, and single quotes in a pattern act as MessageFormat quoting, so a literal
			// apostrophe must be doubled.
			return MessageFormat.format(format, params);
		} catch (IllegalArgumentException exc) {
			// Reached when the pattern itself is malformed, such as an unmatched brace. The
			// unformatted pattern is returned with "[...]" appended so that the message still
			// shows.
			LOGGER.severe("IllegalFormatException - "+key+" => "+format);
			return format+"[...]";
		}
	}

	// Properties
	final static public String PROP_XML_ENCODING = NAME + ".xml.encoding";
	/**
	 * Default value paired with PROP_XML_ENCODING, whose key resolves to NAME + ".xml.encoding".
	 */
	final static public String PROP_XML_ENCODING_DEFAULT = "ISO-8859-1";
	final static public String PROP_NO_HEADER = NAME + ".noheader";
	final static public String PROP_BDD_ORDERS_THREAD_ENABLE = NAME + ".bdd.OrdersMultiThreadEnable";
	final static public String PROP_BDD_ORDERS_THREAD_NUMBER = NAME + ".bdd.OrdersMultiThreadNumber";
	final static public String PROP_BDD_ORDERS_THREAD_DEPTH = NAME + ".bdd.OrdersMultiThreadDepth";
	final static public String PROP_BDD_SOP_WITH_CACHE = NAME + ".bdd.SoPWithCache";
	final static public String PROP_EXPR_FPT_SPECIFIC = NAME + ".expression.FPTSpecific";
	final static public String PROP_JUNIT_PERF = NAME + ".junit.Perf";
	final static public String PROP_ALBI_STATISTICS = NAME + ".albi.statistics";
	final static public String PROP_BDDMNG_PROPERTIES = NAME + ".bdd.BDDManagerProperties";
	// i18n Messages
	final static public String MSG_NO_MAGNITUDE = "MSG_NO_MAGNITUDE";
	/**
	 * Each message key's value equals its constant's name. The key is resolved in the BUNDLE
	 * bundle through getString or formatMsg, and a missing entry appears as the name in brackets.
	 */
	final static public String MSG_NO_TIME = "MSG_NO_TIME";
	final static public String MSG_TIME_NEG = "MSG_TIME_NEG";
	final static public String MSG_NO_SYSTEM = "MSG_NO_SYSTEM";
	final static public String MSG_UNKOWN_SYSTEM = "MSG_UNKOWN_SYSTEM";
	final static public String MSG_NO_COMPONENT = "MSG_NO_COMPONENT";
	final static public String MSG_UNKOWN_COMPONENT = "MSG_UNKOWN_COMPONENT";
	final static public String MSG_NO_DISTRIBUTION = "MSG_NO_DISTRIBUTION";
	final static public String MSG_ONLY_ONE_MAGNITUDE = "MSG_ONLY_ONE_MAGNITUDE";
	final static public String MSG_ONLY_ONE_SYSTEM = "MSG_ONLY_ONE_SYSTEM";
	final static public String MSG_INTERVAL_INCLUDED = "MSG_INTERVAL_INCLUDED";
	final static public String MSG_TRIES_WITHOUT_INCERTITUDE = "MSG_TRIES_WITHOUT_INCERTITUDE";
	final static public String MSG_TRIES_DEFAULT_RANDOM = "MSG_TRIES_DEFAULT_RANDOM";
	final static public String MSG_NO_ADD_SINGULAR_POINT_WITH_SCALE_COMPUTE = "MSG_NO_ADD_SINGULAR_POINT_WITH_SCALE_COMPUTE";
	// Albi DAG:
	final static public String DAG_SYNTAX_ERROR = "DAG_SYNTAX_ERROR";
	// Albi CCF:
	final static public String CCF_ALREADY_DEFINE = "CCF_ALREADY_DEFINE";
	/**
	 * Keys in this group are plain string literals, not prefixed by NAME, so they must match the
	 * bundle entries exactly.
	 */
	final static public String CCF_MODEL_UNKNOWN = "CCF_MODEL_UNKNOWN";
	final static public String CCF_ERROR_NOFACTOR = "CCF_ERROR_NOFACTOR";
	final static public String CCF_BETA_ERROR = "CCF_BETA_ERROR";
	final static public String CCF_BETA_ERROR_VALUE = "CCF_BETA_ERROR_VALUE";
	final static public String CCF_MGL_ERROR_SIZE = "CCF_MGL_ERROR_SIZE";
	final static public String CCF_MGL_ERROR_LVL1 = "CCF_MGL_ERROR_LVL1";
	final static public String CCF_MGL_ERROR_VALUE = "CCF_MGL_ERROR_VALUE";
	final static public String CCF_ALPHA_ERROR_SIZE = "CCF_ALPHA_ERROR_SIZE";
	final static public String CCF_ALPHA_ERROR_VALUE = "CCF_ALPHA_ERROR_VALUE";
	final static public String CCF_ALPHA_ERROR_SUM = "CCF_ALPHA_ERROR_SUM";
	final static public String CCF_PHI_ERROR_SIZE = "CCF_PHI_ERROR_SIZE";
	final static public String CCF_PHI_ERROR_VALUE = "CCF_PHI_ERROR_VALUE";
	final static public String CCF_PHI_ERROR_SUM = "CCF_PHI_ERROR_SUM";
	// Albi OpenPSA:
	final static public String OPSA_SYNTAX_ERROR = "OPSA_SYNTAX_ERROR";
	/**
	 * Same convention as the other message keys: the bundle entry name is the literal text.
	 */
	final static public String OPSA_PARAM_ALREADY_DEFINE = "OPSA_PARAM_ALREADY_DEFINE";
	final static public String OPSA_GATE_ALREADY_DEFINE = "OPSA_GATE_ALREADY_DEFINE";
	final static public String OPSA_HEVT_ALREADY_DEFINE = "OPSA_HEVT_ALREADY_DEFINE";
	final static public String OPSA_BEVT_ALREADY_DEFINE = "OPSA_BEVT_ALREADY_DEFINE";
	final static public String OPSA_EVENT_ALREADY_DEFINE = "OPSA_EVENT_ALREADY_DEFINE";
	final static public String OPSA_NAME_NO_ATTRIB = "OPSA_NAME_NO_ATTRIB";
	final static public String OPSA_NAME_NO_VALID = "OPSA_NAME_NO_VALID";
	final static public String OPSA_ELEMENT_UNKNOW = "OPSA_ELEMENT_UNKNOW";
	final static public String OPSA_EVENT_UNKNOW_TYPE = "OPSA_EVENT_UNKNOW_TYPE";
	final static public String OPSA_EVENT_UNKNOW_FORMULA = "OPSA_EVENT_UNKNOW_FORMULA";
	final static public String OPSA_FAULTTREE_ONLY_ONE = "OPSA_FAULTTREE_ONLY_ONE";
	final static public String OPSA_GATE_NO_DEFINE = "OPSA_GATE_NO_DEFINE";
	final static public String OPSA_GATE_CHILDREN = "OPSA_GATE_CHILDREN";
	final static public String OPSA_GATE_ATLEAST_MIN = "OPSA_GATE_ATLEAST_MIN";
	final static public String OPSA_GATE_CARD_MAX = "OPSA_GATE_CARD_MAX";
	final static public String OPSA_GATE_CARD_MIN_MAX = "OPSA_GATE_CARD_MIN_MAX";
	final static public String OPSA_EXPR_CHILDREN = "OPSA_EXPR_CHILDREN";
	final static public String OPSA_EXPR_BUILDIN_ARGS = "OPSA_EXPR_BUILDIN_ARGS";
	final static public String OPSA_EXPR_UNSUPPORTED = "OPSA_EXPR_UNSUPPORTED";
	final static public String OPSA_EXPR_SWITCH_NOCASE = "OPSA_EXPR_SWITCH_NOCASE";
	final static public String OPSA_EXPR_SWITCH_ELSE = "OPSA_EXPR_SWITCH_ELSE";
	final static public String OPSA_EXPR_BUILDIN_UNKNOW = "OPSA_EXPR_BUILDIN_UNKNOW";
	final static public String OPSA_EXPR_EMPIRIC_NBR = "OPSA_EXPR_EMPIRIC_NBR";
	final static public String OPSA_EXPR_EMPIRIC_TIME = "OPSA_EXPR_EMPIRIC_TIME";
	final static public String OPSA_EXPR_EMPIRIC_TIMES = "OPSA_EXPR_EMPIRIC_TIMES";
	// Albi OpenPSA Extension:
	// Markov
	final static public String OPSAEXT_MARKOV_ALREADY_DEFINE = "OPSAEXT_MARKOV_ALREADY_DEFINE";
	/**
	 * The Markov keys share the OPSAEXT_MARKOV_ prefix, both in the constant names and in the
	 * bundle entries.
	 */
	final static public String OPSAEXT_MARKOV_ID_SOURCE_UNKOWN = "OPSAEXT_MARKOV_ID_SOURCE_UNKOWN";
	final static public String OPSAEXT_MARKOV_ID_TARGET_UNKOWN = "OPSAEXT_MARKOV_ID_TARGET_UNKOWN";
	final static public String OPSAEXT_MARKOV_ID_GRAPH_UNKOWN = "OPSAEXT_MARKOV_ID_GRAPH_UNKOWN";
	final static public String OPSAEXT_MARKOV_ID_MATRIX_UNKOWN = "OPSAEXT_MARKOV_ID_MATRIX_UNKOWN";
	final static public String OPSAEXT_MARKOV_ID_PHASE_UNKOWN = "OPSAEXT_MARKOV_ID_PHASE_UNKOWN";
	final static public String OPSAEXT_MARKOV_PHASE_FIRST_ERROR = "OPSAEXT_MARKOV_PHASE_FIRST_ERROR";
	final static public String OPSAEXT_MARKOV_PHASE_NEXT_ERROR = "OPSAEXT_MARKOV_PHASE_NEXT_ERROR";
	final static public String OPSAEXT_MARKOV_ID_ALREADY_DEFINE = "OPSAEXT_MARKOV_ID_ALREADY_DEFINE";
	final static public String OPSAEXT_MARKOV_PROPERTY_ALREADY_DEFINE = "OPSAEXT_MARKOV_PROPERTY_ALREADY_DEFINE";
	final static public String OPSAEXT_MARKOV_PROPERTY_UNKNOWN_TYPE = "OPSAEXT_MARKOV_PROPERTY_UNKNOWN_TYPE";
	final static public String OPSAEXT_MARKOV_GRAPH_TRANS_ERROR = "OPSAEXT_MARKOV_GRAPH_TRANS_ERROR";
	final static public String OPSAEXT_MARKOV_MATRIX_TRANS_ERROR = "OPSAEXT_MARKOV_MATRIX_TRANS_ERROR";
	final static public String OPSAEXT_MARKOV_UNKNOW = "OPSAEXT_MARKOV_UNKNOW";
	final static public String OPSAEXT_MARKOV_PROPERTY_UNKNOWN = "OPSAEXT_MARKOV_PROPERTY_UNKNOWN";
	/**
	 * The MXPR_ keys follow the same convention: each value equals its constant's name and is
	 * looked up as is.
	 */
	final static public String MXPR_ID_ALREADY_DEFINE = "MXPR_ID_ALREADY_DEFINE";
	final static public String MXPR_ID_UNDEFINE = "MXPR_ID_UNDEFINE";
	final static public String MXPR_NAME_NO_VALID = "MXPR_NAME_NO_VALID";
	final static public String MXPR_VALUE_NO_VALID = "MXPR_VALUE_NO_VALID";
	final static public String MXPR_EXPR_CHILDREN = "MXPR_EXPR_CHILDREN";
}
