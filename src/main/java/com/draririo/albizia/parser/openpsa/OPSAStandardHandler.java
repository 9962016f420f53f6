/*
 * Reads an OpenPSA model-exchange XML document through SAX callbacks and fills a Store with
 * parameters, fault-tree gates, basic and house events, CCF groups and a Markov extension.
 * startElement picks the meaning of each element from the current State, creates or looks up the
 * model object it defines, and pushes the element's attribute map onto the element stack together
 * with the state it entered and that object. endElement pops the map, recovers that state to
 * finish the object, then returns to the state recorded by the enclosing element. Expressions and
 * gate formulas are built bottom-up: an operator's map holds a child list, each closing child
 * appends itself to it, and the outermost item is attached to the definition around it. Name maps
 * shared across the whole document detect duplicate definitions and let an element be referenced
 * before it is defined.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionEmpiric;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionMarkov;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.markov.MarkGraph;
import com.draririo.albizia.markov.MarkMatrix;
import com.draririo.albizia.markov.MarkPhase;
import com.draririo.albizia.markov.MarkProperty;
import com.draririo.albizia.markov.MarkState;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.markov.MarkTrans;
import com.draririo.albizia.parser.XMLUtilHandler;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML standard "opsa-mef".
 *
 */
public class OPSAStandardHandler extends XMLUtilHandler {

/** &lt;opsa-mef&gt; tag standard name. This is the name of default tag
 * and generaly the name of apply document.
 */
protected static final String	OPSA_MEF = "opsa-mef";

// ====================================
// List of tags not considere as parametres of a object.
// ====================================

/** Name Attribute is the mandatory name of an element */
protected static final String OPSA_NAME = "name";

/** Value Attribute is the value of an element */
protected static final String OPSA_VALUE = "value";

/** Type Attribute is the type definition os an element */
protected static final String OPSA_TYPE = "type";

/** Min Attribute is the minimum type definition os an element */
protected static final String OPSA_MIN = "min";

/** Max Attribute is the maximum type definition os an element */
protected static final String OPSA_MAX = "max";

/** Role Attribute is the optional attribute for object/parameter visibility. */
protected static final String OPSA_ROLE = "role";
/**
 * Only this exact role value marks a component as private; a missing role or any other value
 * counts as public in isPrivateRole.
 */
protected static final String OPSA_ROLE_PRIVATE = "private";

/** Default Attribute is the optional attribute for parameters. */
protected static final String OPSA_DEFAULT = "default";

/** Model Attribute is the optional attribute for Beta-Factor model. */
protected static final String OPSA_MODEL = "model";

/** Level Attribute is the optional attribute for Beta-Factor model.
 * Must be followed by the <i>factory</i> expression.
 */
protected static final String OPSA_LEVEL = "level";

// ====================================
// Main basic tags.
// ====================================

/** Attribute Definition
 * The Attribute element provides a collection of attributes that are not explicitly defined in the DTD.
 */
protected static final String OPSA_ATTRIBUTE = "attribute";

/** Attributes Definition
 * The Attributes element is a collection of attribute elements that are not explicitly defined in the DTD.
 * Allow information to be transported with definition of OpenPSA models.
 */
protected static final String OPSA_ATTRIBUTES = "attributes";

/** Label Definition
 * The Label element is to provide a human readable explanation of elements.
 * It is used for documentation and exchange of information about the model with the user.
 */
protected static final String OPSA_LABEL = "label";


// ====================================
// Element basic
// ====================================
/** Parameter Definition
 * Element to be used during the calculation of probability.
 */
protected static final String	OPSA_PARAMETER = "parameter";

/** define-parameter Definition
 * The Parameter Definition element is the place for declaration of model level
 * parameter definition and their values before using them as probabilities.
 */
protected static final String	OPSA_DEF_PARAMETER = "define-parameter";

/** Event Definition
 * Event element is that reference element to all events, basic, internal, either house.
 */
protected static final String	OPSA_EVENT = "event";

/** Gate Definition
 * Gate element is that reference element to gates.
 */
protected static final String	OPSA_GATE = "gate";

/** define-gate Definition
 * The Logic Definition element is the place for declaration of logical events
 * (internal event models in the terminology of PSA-1403) of a fault tree,
 * including logical event definition, constants (house events) and Common Cause Failure events.
 */
protected static final String	OPSA_DEF_GATE = "define-gate";

// fault tree gates

/** Gate OR Definition
 * The Gate OR operator indicates disjunction ("or" relation) of its arguments ("at least one and maybe all").
 * Identical or similar element for other type of gates,
 * simply change the name of eleement for the required operator.
 */
protected static final String	OPSA_GATE_OR = "or";

/** Gate AND Definition
 * The Gate AND operator indicates conjunction ("and" relation) of its arguments ("all together").
 */
protected static final String	OPSA_GATE_AND = "and";

/** Gate NOT Definition
 * The Gate NOT operator indicates negation ("not" relation) of its argument.
 */
protected static final String	OPSA_GATE_NOT = "not";

/** Gate XOR Definition
 * The Gate XOR operator indicates exclusive disjunction ("exor" relation) of its arguments ("one exactly").
 */
protected static final String	OPSA_GATE_XOR = "xor";


/** Gate IFF Definition
 * The Gate IFF operator indicates equivalent ("iff" relation) of its arguments ("all fail/supply at sametime").
 */
protected static final String	OPSA_GATE_IFF = "iff";


// Additional operations

/** Gate IMPLY Definition
 * The Gate IMPLY operator indicates implication ("imply" relation) of its arguments ("x to get y").
 */
protected static final String	OPSA_GATE_IMPLY = "imply";

/** Gate ATLEAST Definition
 * The Gate ATLEAST operator indicates once of K/N ("atleast" relation)
 * of its arguments ("at least" K of argumentsN).
 */
protected static final String	OPSA_GATE_ATLEAT = "atleast";

/** Gate CARDINALITY Definition
 * The Gate CARDINALITY operator indicates once of K/M/N ("cardinality" relation)
 * of its arguments ("at least" K of arguments and "at most" M of arguments).
 */
protected static final String	OPSA_GATE_CARD = "cardinality";

/** Gate NOR Definition.
 * The Gate NOR operator indicates negation ("nor" relation) of its argument.
 */
protected static final String	OPSA_GATE_NOR = "nor";

/** Gate NAND Definition.
 * The Gate NAND operator indicates negation ("nand" relation) of its argument.
 */
protected static final String	OPSA_GATE_NAND = "nand";

// Additional operations

/** Gate ITE Definition.
 */
protected static final String	OPSA_GATE_ITE = "ite";

/** Gate Exists Definition.
 */
protected static final String	OPSA_GATE_EXISTS = "exists";

/** Gate forall Definition.
 */
protected static final String	OPSA_GATE_FORALL = "forall";



/** House Event Definition
 * Event element is to be used for definition of house events.
 */
protected static final String	OPSA_HOUSE_EVT = "house-event";

/** define-house-event Definition
 * The Logic Definition element is the place for declaration of logical event
 * (internal event models in the terminology of PSA-1403) of a fault tree,
 * including logical event definition, constants (house events) and Common Cause Failure events.
 */
protected static final String	OPSA_DEF_HOUSE_EVT = "define-house-event";

/** Constant Definition
 * Constant element indicates boolean constants with default value.
 */
protected static final String	OPSA_CONSTANT_BOOLEAN = "constant";


/** basic event Definition
 * Event element is to be used for definition of basic events.
 */
protected static final String	OPSA_BASIC_EVT = "basic-event";

/** define-basic-event Definition
 * The Logic Definition element is the place for declaration of logical event
 * (internal event models in the terminology of PSA-1403) of a fault tree,
 * including logical event definition, constants (house events) and Common Cause Failure events.
 */
protected static final String	OPSA_DEF_BASIC_EVT = "define-basic-event";

/** distribution Definition
 * Distribution element is the place for definition of basic event distribution.
 */
protected static final String	OPSA_DISTRIBUTION = "distribution";

// ====================================
// ====================================

protected static final String OPSA_EXPR_CST_BOOL = "bool";
protected static final String OPSA_EXPR_CST_INT = "int";
protected static final String OPSA_EXPR_CST_FLOAT = "float";
/**
 * Holds the same text as OPSA_PARAMETER, so a parameter element is read as an expression reference
 * wherever the state accepts expressions.
 */
protected static final String OPSA_EXPR_PARAMETER = "parameter";
protected static final String OPSA_EXPR_MISSION_TIME = "system-mission-time";


// -------------
// Arithmetic Operator
protected static final String OPSA_EXPR_NUM_NEG = "neg";
protected static final String OPSA_EXPR_NUM_ADD = "add";
protected static final String OPSA_EXPR_NUM_SUB = "sub";
protected static final String OPSA_EXPR_NUM_MUL = "mul";
protected static final String OPSA_EXPR_NUM_DIV = "div";
protected static final String OPSA_EXPR_NUM_PI = "pi";
protected static final String OPSA_EXPR_NUM_ABS = "abs";
protected static final String OPSA_EXPR_NUM_ACOS = "acos";
protected static final String OPSA_EXPR_NUM_ASIN = "asin";
protected static final String OPSA_EXPR_NUM_ATAN = "atan";
protected static final String OPSA_EXPR_NUM_COS = "cos";
protected static final String OPSA_EXPR_NUM_COSH = "cosh";
protected static final String OPSA_EXPR_NUM_EXP = "exp";
protected static final String OPSA_EXPR_NUM_LOG = "log";
protected static final String OPSA_EXPR_NUM_LOG10 = "log10";
protected static final String OPSA_EXPR_NUM_MOD = "mod";
protected static final String OPSA_EXPR_NUM_POW = "pow";
protected static final String OPSA_EXPR_NUM_SIN = "sin";
protected static final String OPSA_EXPR_NUM_SINH = "sinh";
protected static final String OPSA_EXPR_NUM_TAN = "tan";
protected static final String OPSA_EXPR_NUM_TANH = "tanh";
protected static final String OPSA_EXPR_NUM_SQRT = "sqrt";
protected static final String OPSA_EXPR_NUM_CEIL = "ceil";
protected static final String OPSA_EXPR_NUM_FLOOR = "floor";
/**
 * min and max share their text with the OPSA_MIN and OPSA_MAX attribute names; as element names
 * they are parsed as functions, and as attribute names they give the bounds of atleast and
 * cardinality gates.
 */
protected static final String OPSA_EXPR_NUM_MIN = "min";
protected static final String OPSA_EXPR_NUM_MAX = "max";
protected static final String OPSA_EXPR_NUM_MEAN = "mean";


// -------------
// Boolean Operator
protected static final String OPSA_EXPR_BOOL_NOT = "not";
/**
 * not, and and or share their text with the gate operators. The current State decides between
 * them: FORMULA goes to createFormula, while the expression states go to createExpression.
 */
protected static final String OPSA_EXPR_BOOL_AND = "and";
protected static final String OPSA_EXPR_BOOL_OR = "or";
protected static final String OPSA_EXPR_BOOL_EQ = "eq";
protected static final String OPSA_EXPR_BOOL_DF = "df";
protected static final String OPSA_EXPR_BOOL_LT = "lt";
protected static final String OPSA_EXPR_BOOL_GT = "gt";
protected static final String OPSA_EXPR_BOOL_LEQ = "leq";
protected static final String OPSA_EXPR_BOOL_GEQ = "geq";


// -------------
// Condition Operator
protected static final String OPSA_EXPR_COND_ITE = "ite";
/**
 * A switch element moves the parser into DISTRIBUTION_SWITCH, the only state in which case
 * elements are accepted.
 */
protected static final String OPSA_EXPR_COND_SWITCH = "switch";
protected static final String OPSA_EXPR_COND_SWITCH_CASE = "case";

// -------------
// Built-in Operator
protected static final String OPSA_EXPR_BUILD_EXP = "exponential";
/**
 * These names are matched against the export names of ExpressionBuiltIn.Type in
 * createExpressionBuild, except for extern-function, whose actual function name comes from its
 * name attribute.
 */
protected static final String OPSA_EXPR_BUILD_GLM = "GLM";
protected static final String OPSA_EXPR_BUILD_WEB = "Weibull";
protected static final String OPSA_EXPR_BUILD_PT = "periodic-test";
protected static final String OPSA_EXPR_BUILD_XTERN = "extern-function";
/**
 * This is not an element name. It is the value of an extern-function name attribute that
 * createExpressionBuild handles separately, because of its variable argument layout.
 */
protected static final String OPSA_EXPR_BUILD_XTERN_EMPIRIC = "empiric";


// -------------
// RandomDeviate Operator
protected static final String OPSA_EXPR_DEVIATE_UNIFORM = "uniform-deviate";
protected static final String OPSA_EXPR_DEVIATE_NORMAL = "normal-deviate";
protected static final String OPSA_EXPR_DEVIATE_LOGNORMAL = "lognormal-deviate";
protected static final String OPSA_EXPR_DEVIATE_GAMMA = "gamma-deviate";
protected static final String OPSA_EXPR_DEVIATE_BETA = "beta-deviate";



// =======================================
// define-fault-tree
// =======================================
/** define-fault-tree Definition
 * This element represents a object that contains the definition of a fault tree.
 * The definition section is followed by 
 * the representation of fault tree in an optional graph section, and an attribute section (optional).
 */
protected static final String	OPSA_DEF_FAULT_TREE		= "define-fault-tree";

/** define-component Definition
 * The Component encapsulates a generic that can be used in any hierarchical model (fault-tree, ...).
 */
protected static final String	OPSA_DEF_COMPONENT = "define-component";


// =======================================
// ccf
/** define-ccf-group Definition
 * The CCF group declaration allows to define a group of components, source of CCF
 * and to declare the distribution part of these components in conformance of OpenPSA rules.
 */
protected static final String	OPSA_DEF_CCF_GROUP	= "define-CCF-group";

/** members Definition
 * Members element is reducted to a simple multiple occurences of basic events.
 * These events may cause CCF.
 */
protected static final String	OPSA_CCF_MEMBERS	= "members";

/**
 * The factors wrapper only leads to CCF_FACTOR; a factor element is also accepted directly inside
 * define-CCF-group.
 */
protected static final String	OPSA_CCF_FACTORS	= "factors";

/** factor Definition
 * Factor element is to declare de definition of the distribution part of these components in conformance of OpenPSA rules.
 */
protected static final String	OPSA_CCF_FACTOR	= "factor";

// =======================================
// markov extension
/** define-markov Definition
 * The Markov declaration allows to define a Markov graph element.
 */
protected static final String	OPSAEXT_MARKOV_DEFINE				= "define-markov";

/**
 * Besides being an element name, graph is also the attribute on a scheduler phase that gives the
 * number of the graph the phase runs.
 */
protected static final String	OPSAEXT_MARKOV_GRAPH					= "graph";
/**
 * Besides being an element name, matrix is also the attribute on a scheduler next element that
 * gives the number of the matrix used for the change of phase.
 */
protected static final String	OPSAEXT_MARKOV_MATRIX					= "matrix";
protected static final String	OPSAEXT_MARKOV_TRANSITION			= "transition";

protected static final String	OPSAEXT_MARKOV_STATE				= "state";

protected static final String	OPSAEXT_MARKOV_SHEDULER				= "sheduler";

/**
 * Besides being an element name, phase is also the attribute on first and next elements that gives
 * the number of the phase they refer to.
 */
protected static final String	OPSAEXT_MARKOV_SHEDULER_PHASE		= "phase";

protected static final String	OPSAEXT_MARKOV_SHEDULER_FIRST		= "first";

protected static final String	OPSAEXT_MARKOV_SHEDULER_NEXT		= "next";


/**
 * Integer identifier attribute of graphs, matrices, states and phases; the add methods of the
 * Markov objects reject a number that is already used.
 */
protected static final String	OPSAEXT_MARKOV_NUMBER		= "number";

/**
 * Integer state numbers read from a transition element; they are handed to MarkTrans without being
 * checked here.
 */
protected static final String	OPSAEXT_MARKOV_SOURCE		= "source";
protected static final String	OPSAEXT_MARKOV_TARGET		= "target";
protected static final String	OPSAEXT_MARKOV_INITIAL		= "initial";
protected static final String	OPSAEXT_MARKOV_IMMEDIATE		= "immediate";
protected static final String	OPSAEXT_MARKOV_AVAILABLE		= "available";


protected static final String	OPSAEXT_MARKOV_PROPERTY		= "property";

/**
 * Expression element that refers to a define-markov block by its name attribute and evaluates it
 * against the store's mission-time expression.
 */
protected static final String OPSAEXT_MARKOV_EXPR = "markov";

// Internal keys of the element attribute maps.
private static final String AT_STATE = "@State";
/**
 * These keys start with "@", which the XML grammar does not allow as the first character of a
 * name, so they cannot collide with real attributes copied into the same map.
 */
private static final String AT_RESULT = "@Result";
private static final String AT_SONS = "@Sons";
private static final String AT_CHILDREN_EXPR = "@ChildrenExpression";
private static final String INTERNAL_ERROR = "Internal error";


/**
 * Parser states, one for each context that accepts a different set of child elements. Each pushed
 * element map records the state that was current after its start tag was handled, under AT_STATE.
 */
protected enum State {
	START(OPSA_MEF),
	DEFINE_FTREE(OPSA_DEF_FAULT_TREE),
	DEFINE_COMPO(OPSA_DEF_COMPONENT),
	DEFINE_PARAM(OPSA_DEF_PARAMETER),
	DEFINE_GATE(OPSA_DEF_GATE),
	DEFINE_BEVT(OPSA_DEF_BASIC_EVT),
	DEFINE_HEVT(OPSA_DEF_HOUSE_EVT),
	DEFINE_CCF(OPSA_DEF_CCF_GROUP),
	CCF_MEMBERS(OPSA_CCF_MEMBERS),
	CCF_FACTORS(OPSA_CCF_FACTORS),
	CCF_FACTOR(OPSA_CCF_FACTOR),
	
	DEFINE_MARKOV(OPSAEXT_MARKOV_DEFINE),
	MARKOV_GRAPH(OPSAEXT_MARKOV_GRAPH),
	MARKOV_MATRIX(OPSAEXT_MARKOV_MATRIX),
	MARKOV_SHEDULER(OPSAEXT_MARKOV_SHEDULER),

	LABEL(OPSA_LABEL),
	ATTRIBUTES(OPSA_ATTRIBUTES),
	DISTRIBUTION(OPSA_DISTRIBUTION),
	DISTRIBUTION_SWITCH(OPSA_EXPR_COND_SWITCH),

	/**
	 * This is a marker, not an element name: any gate-formula element inside define-gate enters
	 * this state.
	 */
	FORMULA("<formula>");
	
	String _keywd;
	
	State(String keywd) {
		_keywd = keywd;
	}
	
	String getKey() { return _keywd; }
};

/**
 * The current state is not kept on a stack of its own: endElement rebuilds it from the AT_STATE
 * entries of the stacked maps.
 */
State _state = State.START;

/** Store model */
Store _store;

/** FaultTree name */
String _strFaultTree = null;

/** List of global parameters. */
Map<String,Parameter> _params = new LinkedHashMap<>();

/** List of markov objects. */
Map<String,MarkStore> _markovs = new LinkedHashMap<>();

/** List of definitions of CCF object. */
Map<String,CCF> _ccfs = new LinkedHashMap<>();

/** List of definitions of logical gates. */
Map<String,Node> _gates = new LinkedHashMap<>();

/** List of definitions of basic events. */
Map<String,Node> _bevts = new LinkedHashMap<>();

/** List of definitions of house events. */
Map<String,Node> _hevts = new LinkedHashMap<>();

/** name for each private element. */
LinkedList<String> _pathName = new LinkedList<>();

/** Use of specialized dialecte on some entry. */
OPSADialecte _dialecte = new OPSADialecte();

/** Constructor of the Standard OPEN-PSA parsor.
 * @param store Object to update.
 */
public OPSAStandardHandler (Store store) {
	// The handler writes into this store directly, and it also checks the store's existing
	// parameters, variables, CCFs and Markov objects when it looks for duplicates.
	_store = store;
}

@Override
public void endDocument() throws SAXException {
	// The dialect gets a chance to tidy the store before the base class finishes the document.
	_dialecte.cleanStore();
	super.endDocument();
}

@Override
public void startElement(	String nameSpaceURI, String localName,
							String rawName, Attributes attributs)
													throws SAXException {
	// Attributes are copied into a mutable map, because the handler later adds its own "@" keys to
	// the map before pushing it.
	Map<String,Object> attribMap = createAttributsMap(attributs);
	String realName = createRealName(localName, rawName);
	Object result = null;
	
	// Dispatch on the state of the enclosing context; result collects the model object defined by
	// this element, if there is one, so that child elements can find it on the stack.
	switch (_state) {
		case START:
			// The root keeps the START state but exposes the store as its result, so that a label
			// or attributes element placed directly under the root is applied to the Store.
			if (OPSA_MEF.equals(realName)) {
				result = _store;
			} else if (OPSA_DEF_FAULT_TREE.equals(realName)) {
				_state = State.DEFINE_FTREE;
				// Only one define-fault-tree is allowed per document; a second one is reported and
				// the first name is kept, although its content is still parsed in DEFINE_FTREE.
				if(_strFaultTree != null)
					error(Resources.formatMsg("OPSA_FAULTTREE_ONLY_ONE", _strFaultTree));
				else
					_strFaultTree = getIDName(attribMap);
			} else if (OPSA_DEF_COMPONENT.equals(realName)) {
				_state = State.DEFINE_COMPO;
				String name = getIDName(attribMap);
				// Private components push their name onto _pathName here, and endElement pops it
				// when the matching component closes, so the list follows the nesting of private
				// components.
				if(isPrivateRole(attribMap))
					_pathName.push(name);
			} else if (OPSA_ATTRIBUTES.equals(realName)) {
				_state = State.ATTRIBUTES;
			} else if (OPSA_LABEL.equals(realName)) {
				_state = State.LABEL;
			} else {
				treatUnknowElement(realName);
			}
			break;

		case DEFINE_FTREE:
		case DEFINE_COMPO:
			if (OPSA_DEF_COMPONENT.equals(realName)) {
				_state = State.DEFINE_COMPO;
				if(isPrivateRole(attribMap))
					_pathName.push(getIDName(attribMap));

			} else if (OPSA_DEF_CCF_GROUP.equals(realName)) {
				_state = State.DEFINE_CCF;
				String dataName = getIDName(attribMap);
				
				// A name already in _ccfs was defined earlier in this document and is reported;
				// otherwise a CCF already held by the store is reused, and only when neither
				// exists is a new one created and registered.
				CCF ccf = _ccfs.get(dataName);
				if(ccf != null)
					error(Resources.formatMsg("CCF_ALREADY_DEFINE", dataName));
				
				if(ccf == null)
					ccf = (CCF)_store.getCCF(dataName);
					
				if(ccf == null) {
					ccf = new CCF(dataName);
					_store.setCCF(dataName, ccf);
				}
				_ccfs.put(dataName, ccf);
				
				if(ccf != null) {
					String model = getAttribut(attribMap, OPSA_MODEL);
					// The model attribute is turned into an AlbiCCF.Type through fromID; a name
					// that fromID does not know is reported as an unknown CCF model.
					AlbiCCF.Type type = AlbiCCF.Type.fromID(model);
					if(type == null)
						error(Resources.formatMsg("CCF_MODEL_UNKNOWN", model));
					
					ccf.setModel(type);
				}
				result = ccf;
				
			} else if (OPSA_DEF_PARAMETER.equals(realName)) {
				_state = State.DEFINE_PARAM;
				String dataName = getIDName(attribMap);
				
				// A name already in _params means a second define-parameter in this document. A
				// parameter that is only in the store may have been created by an earlier
				// reference in createExpression, and it is reused so that those references see the
				// value defined here.
				Parameter param = _params.get(dataName);
				if(param != null)
					error(Resources.formatMsg("OPSA_PARAM_ALREADY_DEFINE", dataName, param.getExpression()));
				else {
					param = _store.getParameter(dataName);
				}
				
				if(param == null)
					param = new Parameter(dataName);
				
				result = param;
				_store.setParameter(dataName, param);
				_params.put(dataName, param);
				
			} else if (OPSA_DEF_GATE.equals(realName)) {
				_state = State.DEFINE_GATE;
				String dataName = getIDName(attribMap);

				// A defined node carries flag 1, while a node created by a reference in
				// createVariable keeps flag 0. A gate that was referenced before its definition is
				// therefore not treated as a duplicate.
				Node node = _gates.get(dataName);
				if(node != null) {
					if(node.getFlag() != 0) {
						error(Resources.formatMsg("OPSA_GATE_ALREADY_DEFINE", dataName));
					}
				}
				// The store check catches any already defined variable of the same name, such as a
				// basic event named like this gate, because every event kind shares the store's
				// variable namespace.
				node = (Node)_store.getVariables().get(dataName);
				if(node != null) {
					if(node.getFlag() != 0) {
						error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));
					}
				}
				
				// createUniqueVariable is called whether or not a node with this name was found
				// above, and the node it returns becomes the gate that later formula children are
				// assigned to.
				node = _store.createUniqueVariable(dataName);
				result = node;
				_gates.put(dataName, node);
				// Setting the flag marks this gate as defined, so a second define-gate with the
				// same name is reported.
				node.setFlag(1);

			} else if (OPSA_DEF_HOUSE_EVT.equals(realName)) {
				_state = State.DEFINE_HEVT;
				String dataName = getIDName(attribMap);

				Node node = _hevts.get(dataName);
				if(node != null) {
					if(node.getFlag() != 0) {
						error(Resources.formatMsg("OPSA_HEVT_ALREADY_DEFINE", dataName));
					}
				}
				node = (Node)_store.getVariables().get(dataName);
				if(node != null) {
					if(node.getFlag() != 0) {
						error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));
					}
				}
				
				node = _store.createUniqueVariable(dataName);
				result = node;
				// A house event starts out defined as false; a constant child element in
				// DEFINE_HEVT replaces that definition.
				_store.assignDefinition(node, _store.createFalse() );
				_hevts.put(dataName, node);
				node.setFlag(1);

			} else if (OPSA_DEF_BASIC_EVT.equals(realName)) {
				_state = State.DEFINE_BEVT;
				String dataName = getIDName(attribMap);

				Node node = _bevts.get(dataName);
				if(node != null) {
					if(node.getFlag() != 0) {
						error(Resources.formatMsg("OPSA_BEVT_ALREADY_DEFINE", dataName));
					}
				}
				node = (Node)_store.getVariables().get(dataName);
				if(node != null) {
					if(node.getFlag() != 0) {
						error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));
					}
				}
				
				node = _store.createUniqueVariable(dataName);
				result = node;
				_bevts.put(dataName, node);
				node.setFlag(1);

			} else if (OPSAEXT_MARKOV_DEFINE.equals(realName)) {
				_state = State.DEFINE_MARKOV;
				String dataName = getIDName(attribMap);

				// A Markov name is rejected if it is already in this document or in the store.
				// Even then, a fresh MarkStore is created and replaces the earlier entry in both.
				MarkStore store = _markovs.get(dataName);
				if(store != null)
					error(Resources.formatMsg("OPSAEXT_MARKOV_ALREADY_DEFINE", dataName));
				store = (MarkStore)_store.getMarkov(dataName);
				if(store != null)
					error(Resources.formatMsg("OPSAEXT_MARKOV_ALREADY_DEFINE", dataName));

				result = store = new MarkStore(dataName);
				_markovs.put(dataName, store);
				_store.setMarkov(dataName, store);

			} else {
				treatUnknowElement(realName);
			}
			break;

		case DEFINE_PARAM: {
			if( OPSA_ATTRIBUTES.equals(realName) ) {
				_state = State.ATTRIBUTES;
				
			} else if (OPSA_LABEL.equals(realName)) {
				_state = State.LABEL;
				
			} else if( isKeywordExpression(realName) ) {
				// The expression keeps its child list in its own attribute map; switch needs its
				// own state so that case children are accepted.
				startExpression(realName, attribMap);
				if(OPSA_EXPR_COND_SWITCH.equals(realName))
					_state = State.DISTRIBUTION_SWITCH;
				else
					_state = State.DISTRIBUTION;
				
			} else {
				treatUnknowElement(realName);
			}
			break;
		}
			
		case DEFINE_HEVT: {
			if( OPSA_ATTRIBUTES.equals(realName) ) {
				_state = State.ATTRIBUTES;
				
			} else if (OPSA_LABEL.equals(realName)) {
				_state = State.LABEL;
				
			} else if( OPSA_CONSTANT_BOOLEAN.equals(realName)) {
				// The value attribute picks between the store's true node and false node, and that
				// node replaces the default false definition of the enclosing house event.
				boolean value = getBoolAttribut(attribMap, OPSA_VALUE);

				Node child = value?_store.createTrue():_store.createFalse();
				// getFatherAttribut is called before this element is pushed, so it finds the
				// define-house-event map and the node it created.
				Node hevtNode = (Node)getFatherAttribut(AT_RESULT);
				if(hevtNode == null)
					error(INTERNAL_ERROR);
				
				_store.assignDefinition(hevtNode, child);

			} else {
				treatUnknowElement(realName);
			}
			break;
		}

		case DEFINE_BEVT:
			if( OPSA_ATTRIBUTES.equals(realName) ) {
				_state = State.ATTRIBUTES;
				
			} else if (OPSA_LABEL.equals(realName)) {
				_state = State.LABEL;
				
			} else if (OPSA_DISTRIBUTION.equals(realName)) {
				// The distribution wrapper gets no child list; endExpression looks through it to
				// the define-basic-event below it on the stack.
				_state = State.DISTRIBUTION;
				
			} else if( isKeywordExpression(realName) ) {
				startExpression(realName, attribMap);
				if(OPSA_EXPR_COND_SWITCH.equals(realName))
					_state = State.DISTRIBUTION_SWITCH;
				else
					_state = State.DISTRIBUTION;
				
			} else {
				treatUnknowElement(realName);
			}
			break;
			
		case DEFINE_GATE:
			if( OPSA_ATTRIBUTES.equals(realName) ) {
				_state = State.ATTRIBUTES;
				
			} else if (OPSA_LABEL.equals(realName)) {
				_state = State.LABEL;

			} else if( isKeywordFormula(realName) ) {
				_state = State.FORMULA;
				startFormula(realName, attribMap);

			} else {
				treatUnknowElement(realName);
			}
			break;
			
		// Labels accept text only. The text is read in endElement, and any nested element is
		// reported.
		case LABEL:
			treatUnknowElement(realName);
			break;

		case ATTRIBUTES:
			if( OPSA_ATTRIBUTE.equals(realName) ) {
				// Each attribute name/value pair is handed to the dialect together with the object
				// defined by the enclosing element; when addAttribute returns false, an internal
				// error is reported.
				String name = getAttribut(attribMap, OPSA_NAME);
				String value = getAttribut(attribMap, OPSA_VALUE);
				Object data = getFatherAttribut(AT_RESULT);
				if( !_dialecte.addAttribute(name, value, data) )
					error(INTERNAL_ERROR);
				
				
			} else {
				treatUnknowElement(realName);
			}
			break;

		case DISTRIBUTION:
			if( isKeywordExpression(realName) ) {
				startExpression(realName, attribMap);
				if(OPSA_EXPR_COND_SWITCH.equals(realName))
					_state = State.DISTRIBUTION_SWITCH;
				else
					_state = State.DISTRIBUTION;
				
			} else {
				treatUnknowElement(realName);
			}
			break;

		// Inside a switch, case elements and ordinary expressions are both accepted, and the state
		// stays DISTRIBUTION_SWITCH, so nested children of a case are also allowed to be case
		// elements.
		case DISTRIBUTION_SWITCH:
			if( OPSA_EXPR_COND_SWITCH_CASE.equals(realName)
				|| isKeywordExpression(realName) ) {
				startExpression(realName, attribMap);
				_state = State.DISTRIBUTION_SWITCH;
				
			} else {
				treatUnknowElement(realName);
			}
			break;

		case FORMULA:
			// Formula operators nest: each one creates its own child list in startFormula and
			// stays in FORMULA.
			if( isKeywordFormula(realName) ) {
				_state = State.FORMULA;
				startFormula(realName, attribMap);

			} else {
				treatUnknowElement(realName);
			}
			break;

		case DEFINE_CCF: {
			if( OPSA_ATTRIBUTES.equals(realName) ) {
				_state = State.ATTRIBUTES;
				
			} else if (OPSA_LABEL.equals(realName)) {
				_state = State.LABEL;
				
			} else if (OPSA_DISTRIBUTION.equals(realName)) {
				_state = State.DISTRIBUTION;
				
			} else if (OPSA_CCF_MEMBERS.equals(realName)) {
				_state = State.CCF_MEMBERS;
				
			} else if (OPSA_CCF_FACTORS.equals(realName)) {
				_state = State.CCF_FACTORS;
				
			} else if (OPSA_CCF_FACTOR.equals(realName)) {
				_state = State.CCF_FACTOR;
				
			} else {
				treatUnknowElement(realName);
			}
			break;
		}

		case CCF_MEMBERS: {
			// Members go through createVariable, so a member shares its Node with every gate
			// reference to the same basic event. A name already used by another kind of event is
			// reported there.
			if( OPSA_BASIC_EVT.equals(realName) ) {
				Node var = createVariable(OPSA_BASIC_EVT, attribMap);
				if(var != null) {
					// The define-CCF-group map must carry the CCF as its result; any other
					// enclosing result is reported as a syntax error on basic-event.
					Object fatherResult = getFatherAttribut(AT_RESULT);
					if(fatherResult == null || !(fatherResult instanceof CCF))
						error(Resources.formatMsg("OPSA_SYNTAX_ERROR", OPSA_BASIC_EVT));
					
					CCF ccf = (CCF)fatherResult;
					ccf.addMembers(var);
				}
				
			} else {
				treatUnknowElement(realName);
			}
			break;

		}
		case CCF_FACTORS: {
			if( OPSA_CCF_FACTOR.equals(realName) ) {
				_state = State.CCF_FACTOR;
				
			} else {
				treatUnknowElement(realName);
			}
			break;
		}

		case CCF_FACTOR:
			// The expression inside a factor ends in endExpression, which reads the factor's level
			// attribute and passes the value to the CCF found further up the stack.
			if( isKeywordExpression(realName) ) {
				startExpression(realName, attribMap);
				if(OPSA_EXPR_COND_SWITCH.equals(realName))
					_state = State.DISTRIBUTION_SWITCH;
				else
					_state = State.DISTRIBUTION;
				
			} else {
				treatUnknowElement(realName);
			}
			break;

		case DEFINE_MARKOV:
			if( OPSA_ATTRIBUTES.equals(realName) ) {
				_state = State.ATTRIBUTES;
				
			} else if (OPSA_LABEL.equals(realName)) {
				_state = State.LABEL;
				
			} else if (OPSAEXT_MARKOV_PROPERTY.equals(realName)) {
				// A property is declared once per Markov block, with an optional default value
				// (0.0 if absent) and an optional type.
				String propName = getIDName(attribMap);
				
				Object fatherResult = getFatherAttribut(AT_RESULT);
				if(fatherResult == null || !(fatherResult instanceof MarkStore))
					error(Resources.formatMsg("OPSA_SYNTAX_ERROR", OPSAEXT_MARKOV_PROPERTY));
				
				MarkStore markov = (MarkStore)fatherResult;
				if(markov.findProperty(propName) != null)
					error(Resources.formatMsg("OPSAEXT_MARKOV_PROPERTY_ALREADY_DEFINE", propName));
				
				double propDefault = 0.0;
				if( attribMap.get(OPSA_DEFAULT) != null)
					propDefault = getFloatAttribut(attribMap, OPSA_DEFAULT);

				// The type defaults to RESULT. The attribute is upper-cased before Enum.valueOf,
				// so "result" selects RESULT. An unknown name makes valueOf throw
				// IllegalArgumentException, which is caught and turned into null so that it can be
				// reported.
				MarkProperty.Type propType = MarkProperty.Type.RESULT;
				if( attribMap.get(OPSA_TYPE) != null) {
					String type = attribMap.get(OPSA_TYPE).toString().toUpperCase();
					try { propType = MarkProperty.Type.valueOf(type); } catch(IllegalArgumentException e) { propType = null; }
					if(propType == null)
						error(Resources.formatMsg("OPSAEXT_MARKOV_PROPERTY_UNKNOWN_TYPE", type));
				}

				markov.addProperty(propName, propType, propDefault);

			} else if (OPSAEXT_MARKOV_GRAPH.equals(realName)) {
				// A graph is identified by its number attribute and may have an optional name;
				// addGraph returns false for a number that is already used, and that is reported
				// as a duplicate ID.
				int IDNumber = getIntAttribut(attribMap, OPSAEXT_MARKOV_NUMBER);
				String name = null;
				if(attribMap.get(OPSA_NAME) != null)
					name = getIDName(attribMap);
				
				MarkGraph graph = new MarkGraph(IDNumber, name);
				Object fatherResult = getFatherAttribut(AT_RESULT);
				if(fatherResult == null || !(fatherResult instanceof MarkStore))
					error(Resources.formatMsg("OPSA_SYNTAX_ERROR", OPSAEXT_MARKOV_GRAPH));
				
				MarkStore markov = (MarkStore)fatherResult;
				if( !markov.addGraph(graph))
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_ALREADY_DEFINE", OPSAEXT_MARKOV_NUMBER, IDNumber));

				result = graph;
				// The graph becomes the current context: states, transitions and property values
				// are read in MARKOV_GRAPH and look up this graph as their parent result.
				_state = State.MARKOV_GRAPH;

			} else if (OPSAEXT_MARKOV_MATRIX.equals(realName)) {
				int IDNumber = getIntAttribut(attribMap, OPSAEXT_MARKOV_NUMBER);
				String name = null;
				if(attribMap.get(OPSA_NAME) != null)
					name = getIDName(attribMap);
				
				// Matrices follow the same rules as graphs, but they only hold transitions, which
				// the scheduler's next elements use.
				MarkMatrix matrix = new MarkMatrix(IDNumber, name);
				Object fatherResult = getFatherAttribut(AT_RESULT);
				if(fatherResult == null || !(fatherResult instanceof MarkStore))
					error(Resources.formatMsg("OPSA_SYNTAX_ERROR", OPSAEXT_MARKOV_MATRIX));
				
				MarkStore markov = (MarkStore)fatherResult;
				if( !markov.addMatrix(matrix))
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_ALREADY_DEFINE", OPSAEXT_MARKOV_NUMBER, IDNumber));

				result = matrix;
				_state = State.MARKOV_MATRIX;

			} else if (OPSAEXT_MARKOV_SHEDULER.equals(realName)) {
				_state = State.MARKOV_SHEDULER;
				
			} else {
				treatUnknowElement(realName);
			}
			break;

		case MARKOV_GRAPH:
			if( OPSAEXT_MARKOV_STATE.equals(realName) ) {
				// Optional state attributes default to an initial probability of 0, not immediate
				// and not available, whenever the attribute is missing from the map.
				int IDNumber = getIntAttribut(attribMap, OPSAEXT_MARKOV_NUMBER);
				String name = null;
				if(attribMap.get(OPSA_NAME) != null)
					name = getIDName(attribMap);
				double initial = 0;
				if(attribMap.get(OPSAEXT_MARKOV_INITIAL) != null)
					initial = getFloatAttribut(attribMap, OPSAEXT_MARKOV_INITIAL);
				boolean immediate = false;
				if(attribMap.get(OPSAEXT_MARKOV_IMMEDIATE) != null)
					immediate = getBoolAttribut(attribMap, OPSAEXT_MARKOV_IMMEDIATE);
				boolean available = false;
				if(attribMap.get(OPSAEXT_MARKOV_AVAILABLE) != null)
					available = getBoolAttribut(attribMap, OPSAEXT_MARKOV_AVAILABLE);
				
				
				MarkState state = new MarkState(IDNumber, name);
				state.setInitialProbability(initial);
				state.setImmediate(immediate);
				state.setAvailable(available);
				Object fatherResult = getFatherAttribut(AT_RESULT);
				if(fatherResult == null || !(fatherResult instanceof MarkGraph))
					error(Resources.formatMsg("OPSA_SYNTAX_ERROR", OPSAEXT_MARKOV_STATE));
				
				MarkGraph graph = (MarkGraph)fatherResult;
				if( !graph.addState(state))
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_ALREADY_DEFINE", OPSAEXT_MARKOV_NUMBER, IDNumber));

				result = state;

			} else if( OPSAEXT_MARKOV_PROPERTY.equals(realName) ) {
				// A property inside a state does not declare anything. It looks up the property
				// declared under define-markov, found by going up the stack to the MarkStore, so
				// that its expression child can set the value for this graph and state.
				Object fatherResult = getFatherAttribut(AT_RESULT);
				if(fatherResult == null || !(fatherResult instanceof MarkState))
					error(Resources.formatMsg("OPSA_SYNTAX_ERROR", OPSAEXT_MARKOV_STATE));
				
				String propName = getIDName(attribMap);
				MarkStore markov = (MarkStore)getFatherAttributUntilInstanceOf(AT_RESULT, MarkStore.class);
				MarkProperty prop = markov.findProperty(propName);
				if(prop == null)
					error(Resources.formatMsg("OPSAEXT_MARKOV_PROPERTY_UNKNOWN", propName));
				
				result = prop;

			} else if( OPSAEXT_MARKOV_TRANSITION.equals(realName) ) {
				// source and target are the number IDs of states; they are passed to MarkTrans as
				// they are, and addTrans decides whether the transition is accepted.
				int IDSource = getIntAttribut(attribMap, OPSAEXT_MARKOV_SOURCE);
				int IDTarget = getIntAttribut(attribMap, OPSAEXT_MARKOV_TARGET);
				MarkTrans trans = new MarkTrans(-1, IDSource, IDTarget);

				Object fatherResult = getFatherAttribut(AT_RESULT);
				if(fatherResult == null || !(fatherResult instanceof MarkGraph))
					error(Resources.formatMsg("OPSA_SYNTAX_ERROR", OPSAEXT_MARKOV_TRANSITION));

				MarkGraph graph = (MarkGraph)fatherResult;
				if( !graph.addTrans(trans))
					error(Resources.formatMsg("OPSAEXT_MARKOV_GRAPH_TRANS_ERROR"));

				result = trans;

			} else if( isKeywordExpression(realName) ) {
				// In a graph, expressions are accepted only as the value of a transition (its
				// rate) or of a state property; anywhere else they are reported as a syntax error.
				Object fatherResult = getFatherAttribut(AT_RESULT);
				if(fatherResult != null
					&& (		(fatherResult instanceof MarkTrans)
							|| (fatherResult instanceof MarkProperty)
				)	) {
					startExpression(realName, attribMap);
					if(OPSA_EXPR_COND_SWITCH.equals(realName))
						_state = State.DISTRIBUTION_SWITCH;
					else
						_state = State.DISTRIBUTION;
					
				} else {
					error(Resources.formatMsg("OPSA_SYNTAX_ERROR", realName));
				}
				
			} else {
				treatUnknowElement(realName);
			}
			break;

		case MARKOV_MATRIX:
			if( OPSAEXT_MARKOV_TRANSITION.equals(realName) ) {
				int IDSource = getIntAttribut(attribMap, OPSAEXT_MARKOV_SOURCE);
				int IDTarget = getIntAttribut(attribMap, OPSAEXT_MARKOV_TARGET);
				MarkTrans trans = new MarkTrans(-1, IDSource, IDTarget);

				// Here the parent result is cast to MarkMatrix directly, without the instanceof
				// check used in the graph branch.
				MarkMatrix matrix = (MarkMatrix)getFatherAttribut(AT_RESULT);
				if( !matrix.addTrans(trans))
					error(Resources.formatMsg("OPSAEXT_MARKOV_MATRIX_TRANS_ERROR"));

				result = trans;

			} else if( isKeywordExpression(realName) ) {
				Object fatherResult = getFatherAttribut(AT_RESULT);
				// Only a transition may carry an expression inside a matrix.
				if(fatherResult != null && fatherResult instanceof MarkTrans) {
					startExpression(realName, attribMap);
					if(OPSA_EXPR_COND_SWITCH.equals(realName))
						_state = State.DISTRIBUTION_SWITCH;
					else
						_state = State.DISTRIBUTION;
					
				} else {
					error(Resources.formatMsg("OPSA_SYNTAX_ERROR", realName));
				}
				
			} else {
				treatUnknowElement(realName);
			}
			break;

		case MARKOV_SHEDULER:
			if( OPSAEXT_MARKOV_SHEDULER_PHASE.equals(realName) ) {
				// A phase links its own number to the graph selected by the graph attribute. That
				// graph must already be defined earlier in the same Markov block, because it is
				// looked up while the phase is being read.
				int IDNumber = getIntAttribut(attribMap, OPSAEXT_MARKOV_NUMBER);
				int IDGraph = getIntAttribut(attribMap, OPSAEXT_MARKOV_GRAPH);

				// The search for the first MarkStore result up the stack skips the scheduler
				// element, which has no result of its own.
				MarkStore markov = (MarkStore)getFatherAttributUntilInstanceOf(AT_RESULT, MarkStore.class); 
				MarkGraph graph = markov.getGraphFromID(IDGraph);
				if(graph == null)
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_GRAPH_UNKOWN", IDGraph));

				MarkPhase phase = new MarkPhase(IDNumber, graph);
				if( !markov.addPhase(phase))
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_ALREADY_DEFINE", OPSAEXT_MARKOV_NUMBER, IDNumber));

				result = phase;

			} else if( OPSAEXT_MARKOV_SHEDULER_FIRST.equals(realName) ) {
				// first names, through its phase attribute, a phase that must already be declared;
				// setFirstPhase returning false is reported.
				int IDNumber = getIntAttribut(attribMap, OPSAEXT_MARKOV_SHEDULER_PHASE);

				MarkStore markov = (MarkStore)getFatherAttributUntilInstanceOf(AT_RESULT, MarkStore.class); 
				MarkPhase phase = markov.getPhaseFromID(IDNumber);
				if(phase == null)
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_PHASE_UNKOWN", IDNumber));

				if( !markov.setFirstPhase(phase))
					error(Resources.formatMsg("OPSAEXT_MARKOV_PHASE_FIRST_ERROR"));

			} else if( OPSAEXT_MARKOV_SHEDULER_NEXT.equals(realName) ) {
				// next joins a declared phase to a declared matrix; either ID being unknown, or
				// addNextPhase returning false, is reported.
				int IDNumber = getIntAttribut(attribMap, OPSAEXT_MARKOV_SHEDULER_PHASE);
				int IDMatrix = getIntAttribut(attribMap, OPSAEXT_MARKOV_MATRIX);

				MarkStore markov = (MarkStore)getFatherAttributUntilInstanceOf(AT_RESULT, MarkStore.class); 
				MarkPhase phase = markov.getPhaseFromID(IDNumber);
				if(phase == null)
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_PHASE_UNKOWN", IDNumber));

				MarkMatrix matrix = markov.getMatrixFromID(IDMatrix);
				if(matrix == null)
					error(Resources.formatMsg("OPSAEXT_MARKOV_ID_MATRIX_UNKOWN", IDMatrix));

				if( !markov.addNextPhase(phase, matrix))
					error(Resources.formatMsg("OPSAEXT_MARKOV_PHASE_NEXT_ERROR"));

			} else if( isKeywordExpression(realName) ) {
				// The phase element stays in MARKOV_SHEDULER, so an expression inside it is
				// started here, and endExpression sets it as the phase duration.
				startExpression(realName, attribMap);
				if(OPSA_EXPR_COND_SWITCH.equals(realName))
					_state = State.DISTRIBUTION_SWITCH;
				else
					_state = State.DISTRIBUTION;
				
			} else {
				treatUnknowElement(realName);
			}
			break;

		default:
			break;
	}
	
	
	// The state recorded here is what endElement switches on for this element, and it is the state
	// its children return to; the result is what they look up as their parent's object.
	attribMap.put(AT_STATE, _state.toString() );
	if(result != null)
		attribMap.put(AT_RESULT, result);

	pushElement(realName, attribMap);
}

@Override
public void endElement(	String nameSpaceURI, String localName, String rawName)
												throws SAXException {
	
	String realName = createRealName(localName, rawName);
	// popElement returns the map pushed by the matching start tag, including the AT_STATE and
	// AT_RESULT keys added there.
	Map<String,Object> attribMap = popElement(realName);
	// The state switched on below is the one this element entered, not the parent's, so each case
	// handles the closing of that kind of element.
	_state = State.valueOf( getAttribut(attribMap, AT_STATE) );

	switch (_state) {
		case DEFINE_COMPO:
			// The same role test as at the start decides whether to pop, so the pushes and pops on
			// _pathName stay balanced.
			if(isPrivateRole(attribMap))
				_pathName.pop();
			break;

		case DEFINE_GATE: {
			Object data = attribMap.get(AT_RESULT);
			if(data != null && data instanceof Node) {
				// Once it is closed, a gate must have received a formula; a define-gate without
				// any formula child has no children and is reported.
				if(((Node)data).getChildrenNumber() == 0) {
					error(Resources.formatMsg("OPSA_GATE_NO_DEFINE", getAttribut(attribMap, OPSA_NAME)));
				}
			} else
				error(INTERNAL_ERROR);
			break;
			
		}

		case LABEL: {
			// The text content gathered under "@Char" is applied to the enclosing element's
			// result, whatever its type, through setLabel; any other result type is silently
			// ignored.
			String value = getAttribut(attribMap, "@Char");
			Object data = getFatherAttribut(AT_RESULT);
			if(data instanceof Parameter) {
				((Parameter)data).setLabel(value);
			} else if(data instanceof Node) {
				((Node)data).setLabel(value);
			} else if(data instanceof Store) {
				((Store)data).setLabel(value);
			} else if(data instanceof MarkStore) {
				((MarkStore)data).setLabel(value);
			} else if(data instanceof CCF) {
				((CCF)data).setLabel(value);
			}
			break;
		}
			
		case DISTRIBUTION:
		case DISTRIBUTION_SWITCH:
			// Every element that ended in an expression state is closed the same way, whether it
			// is an operator, a leaf, a case or the distribution wrapper.
			endExpression(realName, attribMap);
			break;

		case FORMULA:
			endFormula(realName, attribMap);
			break;

		default:
			break;
	}
		
	// After the pop, the first entry of the stack is the parent's map, so the parser returns to
	// the state that the parent recorded.
	if(_elementsStack.size() > 0)
		_state = State.valueOf( getAttribut( _elementsStack.getFirst(), AT_STATE) );
}

/** Regex pattern for ID in element "name".
 */
static Pattern __IDPattern =
	Pattern.compile("([A-Za-z][A-Za-z0-9_\\-\\.]*)|([`\'][^\']+\')");


/**
 * The name must match __IDPattern: a letter followed by letters, digits, "_", "-" or ".", such as
 * "pump_1.a", or a quoted form that starts with a backquote or single quote and ends with a single
 * quote. A name like "1pump" is reported as invalid.
 */
private String getIDName(Map<String,Object> attribMap) throws SAXException {
	String name = (String)attribMap.get(OPSA_NAME);
	
	if(name == null) {
		error( Resources.formatMsg("OPSA_NAME_NO_ATTRIB") );
	}
	if( !__IDPattern.matcher(name).matches() ) {
		error( Resources.formatMsg("OPSA_NAME_NO_VALID", name) );
	}

	return name;
}

private boolean isPrivateRole(Map<String,Object> attribMap) throws SAXException {
	// The role attribute is compared exactly, so the value "Private" does not count as private.
	String value = (String)attribMap.get(OPSA_ROLE);
	if(value == null)
		return false;
	return OPSA_ROLE_PRIVATE.equals(value);
}

private void error(String message) throws SAXException {
	// Every parse error goes through the base handler's error method, with the current document
	// locator attached for its position.
	error( new SAXParseException(message, getLocator()) );
}

/**
 * Used for every element that the current State does not accept; subclasses may override it to
 * handle extra elements.
 */
protected void treatUnknowElement(String realName) throws SAXException {
	error(new SAXParseException(
		Resources.formatMsg("OPSA_ELEMENT_UNKNOW", realName), getLocator())
	);
}

// ==============================================
// Expression Arguments method Management
// ==============================================
private boolean isKeywordExpression(String name) {
	// This flat list defines every element that can start an expression. Names shared with gate
	// operators are only read as expressions in the expression states, because formula states call
	// isKeywordFormula instead.
	if(OPSA_EXPR_CST_BOOL.equals(name))
		return true;
	if(OPSA_EXPR_CST_INT.equals(name))
		return true;
	if(OPSA_EXPR_CST_FLOAT.equals(name))
		return true;
	if(OPSA_EXPR_PARAMETER.equals(name))
		return true;
	if(OPSA_EXPR_MISSION_TIME.equals(name))
		return true;
	if(OPSA_EXPR_NUM_NEG.equals(name))
		return true;
	if(OPSA_EXPR_NUM_ADD.equals(name))
		return true;
	if(OPSA_EXPR_NUM_SUB.equals(name))
		return true;
	if(OPSA_EXPR_NUM_MUL.equals(name))
		return true;
	if(OPSA_EXPR_NUM_DIV.equals(name))
		return true;
	if(OPSA_EXPR_NUM_PI.equals(name))
		return true;
	if(OPSA_EXPR_NUM_ABS.equals(name))
		return true;
	if(OPSA_EXPR_NUM_ACOS.equals(name))
		return true;
	if(OPSA_EXPR_NUM_ASIN.equals(name))
		return true;
	if(OPSA_EXPR_NUM_ATAN.equals(name))
		return true;
	if(OPSA_EXPR_NUM_COS.equals(name))
		return true;
	if(OPSA_EXPR_NUM_COSH.equals(name))
		return true;
	if(OPSA_EXPR_NUM_EXP.equals(name))
		return true;
	if(OPSA_EXPR_NUM_LOG.equals(name))
		return true;
	if(OPSA_EXPR_NUM_LOG10.equals(name))
		return true;
	if(OPSA_EXPR_NUM_MOD.equals(name))
		return true;
	if(OPSA_EXPR_NUM_POW.equals(name))
		return true;
	if(OPSA_EXPR_NUM_SIN.equals(name))
		return true;
	if(OPSA_EXPR_NUM_SINH.equals(name))
		return true;
	if(OPSA_EXPR_NUM_TAN.equals(name))
		return true;
	if(OPSA_EXPR_NUM_TANH.equals(name))
		return true;
	if(OPSA_EXPR_NUM_SQRT.equals(name))
		return true;
	if(OPSA_EXPR_NUM_CEIL.equals(name))
		return true;
	if(OPSA_EXPR_NUM_FLOOR.equals(name))
		return true;
	if(OPSA_EXPR_NUM_MIN.equals(name))
		return true;
	if(OPSA_EXPR_NUM_MAX.equals(name))
		return true;
	if(OPSA_EXPR_NUM_MEAN.equals(name))
		return true;
	if(OPSA_EXPR_BOOL_NOT.equals(name))
		return true;
	if(OPSA_EXPR_BOOL_AND.equals(name))
		return true;
	if(OPSA_EXPR_BOOL_OR.equals(name))
		return true;
	if(OPSA_EXPR_BOOL_EQ.equals(name))
		return true;
	if(OPSA_EXPR_BOOL_DF.equals(name))
		return true;
	if(OPSA_EXPR_BOOL_LT.equals(name))
		return true;
	if(OPSA_EXPR_BOOL_GT.equals(name))
		return true;
	if(OPSA_EXPR_BOOL_LEQ.equals(name))
		return true;
	if(OPSA_EXPR_BOOL_GEQ.equals(name))
		return true;
	if(OPSA_EXPR_COND_ITE.equals(name))
		return true;
	if(OPSA_EXPR_COND_SWITCH.equals(name))
		return true;
	if(OPSA_EXPR_BUILD_EXP.equals(name))
		return true;
	if(OPSA_EXPR_BUILD_GLM.equals(name))
		return true;
	if(OPSA_EXPR_BUILD_WEB.equals(name))
		return true;
	if(OPSA_EXPR_BUILD_PT.equals(name))
		return true;
	if(OPSA_EXPR_BUILD_XTERN.equals(name))
		return true;
	if(OPSA_EXPR_DEVIATE_UNIFORM.equals(name))
		return true;
	if(OPSA_EXPR_DEVIATE_NORMAL.equals(name))
		return true;
	if(OPSA_EXPR_DEVIATE_LOGNORMAL.equals(name))
		return true;
	if(OPSA_EXPR_DEVIATE_GAMMA.equals(name))
		return true;
	if(OPSA_EXPR_DEVIATE_BETA.equals(name))
		return true;
	if(OPSAEXT_MARKOV_EXPR.equals(name))
		return true;
	return false;
}
	
private void startExpression(String name, Map<String,Object> attribs) throws SAXException {
	// A float constant never has children, so it gets no child list; at its close, endExpression
	// adds it straight to its parent.
	if(OPSA_EXPR_CST_FLOAT.equals(name))
		return;
	
	if(OPSA_EVENT.equals(name))
		return;
	if(OPSA_BASIC_EVT.equals(name))
		return;
	if(OPSA_HOUSE_EVT.equals(name))
		return;
	if(OPSA_GATE.equals(name))
		return;
	
	// Every other expression element, including int, bool and parameter, gets an empty child list
	// that its children fill as they close.
	List<Expression> childrenExpr = new ArrayList<>();

	attribs.put(AT_CHILDREN_EXPR, childrenExpr);
}

/**
 * Returns null when the map has no child list, which is how endExpression tells a leaf or a
 * definition element apart from an operator. A value that is not a List is reported as an internal
 * error.
 */
private List<Expression> getExpressionChildren(Map<String,Object> attribs) throws SAXException {
	Object childrenExpr = attribs.get(AT_CHILDREN_EXPR);
	if(childrenExpr != null) {
		if(childrenExpr instanceof List)
			return (List<Expression>)childrenExpr;
		error(INTERNAL_ERROR);
	}
	return null;
}


private void endExpression(String name, Map<String,Object> attribs) throws SAXException {
	// The distribution wrapper only groups an expression and produces nothing itself; its child
	// has already been attached through the look-past logic below.
	if(OPSA_DISTRIBUTION.equals(name))
		return;
	
	Expression child = createExpression(name, attribs);
	
	// The closing element has already been popped, so the first entry of the stack is its parent.
	// An operator parent collects the new child; otherwise the child is the complete value of the
	// definition around it.
	Map<String,Object> fatherAttribs = _elementsStack.getFirst();
	List<Expression> childrenExpr = getExpressionChildren(fatherAttribs);
	if(childrenExpr != null)
		childrenExpr.add(child);
	else {
		String fatherName = getAttribut(fatherAttribs, "@Name");
		// When the parent is a distribution wrapper, the entry at index 1 of the stack, the
		// grandparent, is the definition that receives the value.
		if(OPSA_DISTRIBUTION.equals(fatherName) && _elementsStack.size() > 1) {
			fatherAttribs = _elementsStack.get(1);
			fatherName = getAttribut(fatherAttribs, "@Name");
		}
		if(OPSA_DEF_BASIC_EVT.equals(fatherName)) {
			Node father = (Node)fatherAttribs.get(AT_RESULT);
			if(father != null) {
				// The distribution of a basic event is set through the dialect rather than on the
				// Node directly.
				_dialecte.setDistribution(father, child);
			} else
				error(INTERNAL_ERROR);
			
		} else if(OPSA_DEF_PARAMETER.equals(fatherName)) {
			Parameter father = (Parameter)fatherAttribs.get(AT_RESULT);
			if(father != null)
				_dialecte.setValue(father, child);
			else
				error(INTERNAL_ERROR);
			
		} else if(OPSA_DEF_CCF_GROUP.equals(fatherName)) {
			CCF father = (CCF)fatherAttribs.get(AT_RESULT);
			if(father != null)
				father.setDistribution(child);
			else
				error(INTERNAL_ERROR);
			
		} else if(OPSA_CCF_FACTOR.equals(fatherName)) {
			// A factor element has no result of its own, so the CCF is found further up the stack,
			// whether the factor sits inside factors or directly under the group.
			CCF ccf = (CCF)getFatherAttributUntilInstanceOf(AT_RESULT, CCF.class);
			if(ccf == null) {
				error(INTERNAL_ERROR);
			} else {
				// The level attribute is read from the factor map as a string; when it is absent
				// or not a valid integer the level passed on is -1, while level="2" gives 2.
				int level = -1;
				String strLevel = (String)fatherAttribs.get(OPSA_LEVEL);
				if(strLevel != null) {
					try {
						level = Integer.parseInt(strLevel);
					} catch(NumberFormatException e) {
						// an invalid level keeps the default value
					}
				}
				
				ccf.setModelFactor(level, child);
			}
		} else if(OPSAEXT_MARKOV_TRANSITION.equals(fatherName)) {
			MarkTrans father = (MarkTrans)fatherAttribs.get(AT_RESULT);
			if(father != null)
				father.setExpression(child);
			else
				error(INTERNAL_ERROR);

		} else if(OPSAEXT_MARKOV_PROPERTY.equals(fatherName)) {
			// A state property's value needs its graph, its state and the shared property, all
			// found by type on the stack above the property element; the state's ID selects the
			// entry.
			MarkGraph graph = (MarkGraph)getFatherAttributUntilInstanceOf(AT_RESULT, MarkGraph.class);
			MarkState state = (MarkState)getFatherAttributUntilInstanceOf(AT_RESULT, MarkState.class);
			MarkProperty prop = (MarkProperty)getFatherAttributUntilInstanceOf(AT_RESULT, MarkProperty.class);
			
			if(graph != null && state != null && prop != null)
				prop.setProperty(graph, state.getID(), child);
			else
				error(INTERNAL_ERROR);

		} else if(OPSAEXT_MARKOV_SHEDULER_PHASE.equals(fatherName)) {
			MarkPhase father = (MarkPhase)fatherAttribs.get(AT_RESULT);
			// An expression that closes directly under a scheduler phase becomes that phase's
			// duration.
			if(father != null)
				father.setDuration(child);
			else
				error(INTERNAL_ERROR);

		} else {
			error(INTERNAL_ERROR);
		}
	}
}

private Expression createExpression(String name, Map<String,Object> attribs) throws SAXException {
	// At its close, each expression element is turned into an Expression from its attributes and
	// the child list its children filled in.
	if(OPSA_EXPR_CST_FLOAT.equals(name)) {
		double value = getFloatAttribut(attribs, OPSA_VALUE);
		return new ExpressionConstant(value);
	} else if(OPSA_EXPR_CST_INT.equals(name)) {
		long value = getLongAttribut(attribs, OPSA_VALUE);
		return new ExpressionConstant(value);
	} else if(OPSA_EXPR_CST_BOOL.equals(name)) {
		boolean value = getBoolAttribut(attribs, OPSA_VALUE);
		return new ExpressionConstant(value);
		
	} else if(OPSA_EXPR_PARAMETER.equals(name)) {
		String dataName = getAttribut(attribs, OPSA_NAME);
		
		// A parameter referenced before its definition is created here and put in the store but
		// not in _params. Later references and define-parameter then pick it up from the store
		// instead of reporting a duplicate.
		Parameter param = _params.get(dataName);
		if(param == null)
			param = _store.getParameter(dataName);
		if(param == null) {
			param = new Parameter(dataName);
			_store.setParameter(dataName, param);
		}
		
		return new ExpressionParameter(param);

	} else if(OPSA_EXPR_MISSION_TIME.equals(name)) {
		// The store supplies the mission-time expression; the same call also serves the markov
		// expression below.
		return _store.getExpressionMissionTime();
	} else if(OPSA_EXPR_NUM_NEG.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.NEG, attribs);
	} else if(OPSA_EXPR_NUM_ADD.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.ADD, attribs);
	} else if(OPSA_EXPR_NUM_SUB.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.SUB, attribs);
	} else if(OPSA_EXPR_NUM_MUL.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.MUL, attribs);
	} else if(OPSA_EXPR_NUM_DIV.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.DIV, attribs);
	} else if(OPSA_EXPR_NUM_PI.equals(name)) {
		return new ExpressionFunction(ExpressionFunction.Type.PI);
	} else if(OPSA_EXPR_NUM_ABS.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.ABS, attribs);
	} else if(OPSA_EXPR_NUM_ACOS.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.ACOS, attribs);
	} else if(OPSA_EXPR_NUM_ASIN.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.ASIN, attribs);
	} else if(OPSA_EXPR_NUM_ATAN.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.ATAN, attribs);
	} else if(OPSA_EXPR_NUM_COS.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.COS, attribs);
	} else if(OPSA_EXPR_NUM_COSH.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.COSH, attribs);
	} else if(OPSA_EXPR_NUM_EXP.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.EXP, attribs);
	} else if(OPSA_EXPR_NUM_LOG.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.LOG, attribs);
	} else if(OPSA_EXPR_NUM_LOG10.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.LOG10, attribs);
	} else if(OPSA_EXPR_NUM_MOD.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.MOD, attribs);
	} else if(OPSA_EXPR_NUM_POW.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.POW, attribs);
	} else if(OPSA_EXPR_NUM_SIN.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.SIN, attribs);
	} else if(OPSA_EXPR_NUM_SINH.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.SINH, attribs);
	} else if(OPSA_EXPR_NUM_TAN.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.TAN, attribs);
	} else if(OPSA_EXPR_NUM_TANH.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.TANH, attribs);
	} else if(OPSA_EXPR_NUM_SQRT.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.SQRT, attribs);
	} else if(OPSA_EXPR_NUM_CEIL.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.CEIL, attribs);
	} else if(OPSA_EXPR_NUM_FLOOR.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.FLOOR, attribs);
	} else if(OPSA_EXPR_NUM_MIN.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.MIN, attribs);
	} else if(OPSA_EXPR_NUM_MAX.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.MAX, attribs);
	} else if(OPSA_EXPR_NUM_MEAN.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.MEAN, attribs);

	} else if(OPSA_EXPR_BOOL_NOT.equals(name)) {
		return createExpressionBool(ExpressionFunction.Type.NOT, attribs);
	} else if(OPSA_EXPR_BOOL_AND.equals(name)) {
		return createExpressionBool(ExpressionFunction.Type.AND, attribs);
	} else if(OPSA_EXPR_BOOL_OR.equals(name)) {
		return createExpressionBool(ExpressionFunction.Type.OR, attribs);
	} else if(OPSA_EXPR_BOOL_EQ.equals(name)) {
		return createExpressionBool(ExpressionFunction.Type.EQ, attribs);
	} else if(OPSA_EXPR_BOOL_DF.equals(name)) {
		return createExpressionBool(ExpressionFunction.Type.DF, attribs);
	} else if(OPSA_EXPR_BOOL_LT.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.LT, attribs);
	} else if(OPSA_EXPR_BOOL_GT.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.GT, attribs);
	} else if(OPSA_EXPR_BOOL_LEQ.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.LEQ, attribs);
	} else if(OPSA_EXPR_BOOL_GEQ.equals(name)) {
		return createExpressionNum(ExpressionFunction.Type.GEQ, attribs);

	} else if(OPSA_EXPR_COND_ITE.equals(name)) {
		// ite needs exactly three children, in document order; any other count is reported.
		List<Expression> sons = getExpressionChildren(attribs);
		if(sons == null) {
			error(INTERNAL_ERROR);
		} else if(sons.size() == 3) {
			return new ExpressionFunction(ExpressionFunction.Type.ITE, sons);
		} else {
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<"+name+">", "=3"));
		}
		
	} else if(OPSA_EXPR_COND_SWITCH_CASE.equals(name)) {
		// A case needs exactly two children, in document order.
		List<Expression> sons = getExpressionChildren(attribs);
		if(sons == null) {
			error(INTERNAL_ERROR);
		} else if(sons.size() == 2) {
			return new ExpressionFunction(ExpressionFunction.Type.CASE, sons);
		} else {
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<"+name+">", "=2"));
		}
		
	} else if(OPSA_EXPR_COND_SWITCH.equals(name)) {
		// A switch needs at least one child. Every child but the last must be a CASE function, and
		// the last one must not be, so the last acts as the default: [case, case, float] is
		// accepted, but a lone [case] is reported.
		List<Expression> sons = getExpressionChildren(attribs);
		if(sons == null) {
			error(INTERNAL_ERROR);
		} else if(sons.size() == 0 ) {
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<"+name+">", ">0"));
		} else {			
			for(int i = 0; i < sons.size() - 1; i++) {
				Expression son = sons.get(i);
				if( !(son instanceof ExpressionFunction)
					|| ((ExpressionFunction)son).getType() != ExpressionFunction.Type.CASE) {
					error(Resources.formatMsg("OPSA_EXPR_SWITCH_NOCASE", son.toString()));
					// Building stops at the first child that is not a case, which returns null to
					// the caller after the error.
					return null;
				}
			}
			
			Expression son = sons.get(sons.size()-1);
			if( son instanceof ExpressionFunction
				&& ((ExpressionFunction)son).getType() == ExpressionFunction.Type.CASE) {
				error(Resources.formatMsg("OPSA_EXPR_SWITCH_ELSE", son.toString()));
			}
			
			return new ExpressionFunction(ExpressionFunction.Type.SWITCH, sons);
		}

	} else if(OPSA_EXPR_BUILD_EXP.equals(name) ) {
		return createExpressionBuild(name, attribs);
	} else if(OPSA_EXPR_BUILD_GLM.equals(name) ) {
		return createExpressionBuild(name, attribs);
	} else if(OPSA_EXPR_BUILD_WEB.equals(name) ) {
		return createExpressionBuild(name, attribs);
	} else if(OPSA_EXPR_BUILD_PT.equals(name) ) {
		return createExpressionBuild(name, attribs);
	} else if(OPSA_EXPR_BUILD_XTERN.equals(name) ) {
		return createExpressionBuild(name, attribs);


	} else if(OPSA_EXPR_DEVIATE_UNIFORM.equals(name) ) {
		return createExpressionRandomDeviate(ExpressionRandomDeviate.Type.UNIF, attribs);
	} else if(OPSA_EXPR_DEVIATE_NORMAL.equals(name) ) {
		return createExpressionRandomDeviate(ExpressionRandomDeviate.Type.NORM, attribs);
	} else if(OPSA_EXPR_DEVIATE_LOGNORMAL.equals(name) ) {
		return createExpressionRandomDeviate(ExpressionRandomDeviate.Type.NLOG, attribs);
	} else if(OPSA_EXPR_DEVIATE_GAMMA.equals(name) ) {
		// Gamma and beta deviates are accepted syntactically but replaced by the constant 0 with a
		// warning rather than an error.
		warning(new SAXParseException(
			Resources.formatMsg("OPSA_EXPR_UNSUPPORTED", "<"+name+">"), _locator)
		);
		return new ExpressionConstant(0.);
	} else if(OPSA_EXPR_DEVIATE_BETA.equals(name) ) {
		warning(new SAXParseException(
			Resources.formatMsg("OPSA_EXPR_UNSUPPORTED", "<"+name+">"), _locator)
		);
		return new ExpressionConstant(0.);

	} else if(OPSAEXT_MARKOV_EXPR.equals(name) ) {
		// The Markov block is looked up in this document first, then in the store, so it must be
		// defined before the expression that uses it closes.
		String dataName = getAttribut(attribs, OPSA_NAME);
		MarkStore markov = _markovs.get(dataName);
		if(markov == null)
			markov = (MarkStore)_store.getMarkov(dataName);
		if(markov != null)
			return new ExpressionMarkov(markov, _store.getExpressionMissionTime());
			
		error(Resources.formatMsg("OPSAEXT_MARKOV_UNKNOW", dataName));
	}
	return null;
}

private Expression createExpressionNum(ExpressionFunction.Type type, Map<String,Object> attribs)
														throws SAXException {
	// getNbrArg returning -1 marks a function with any number of arguments that needs at least
	// one; any other value is an exact count. For example, if the type requires 2 and three
	// children are present, the error reads "=2".
	int nbrArg = type.getNbrArg();
	List<Expression> sons = getExpressionChildren(attribs);

	if(sons == null) {
		error(INTERNAL_ERROR);
	} else {
		if(nbrArg == -1 && sons.size() > 0)
			return new ExpressionFunction(type, sons);
		if(nbrArg >= 0 && sons.size() == nbrArg)
			return new ExpressionFunction(type, sons);
	}
	if(nbrArg == -1) {
		error(Resources.formatMsg("OPSA_EXPR_CHILDREN",
			"<"+type.getExportName()+">", ">0")
		);
	} else {
		error(Resources.formatMsg("OPSA_EXPR_CHILDREN",
			"<"+type.getExportName()+">", "="+nbrArg)
		);
	}
	return null;
}

private Expression createExpressionBool(ExpressionFunction.Type type, Map<String,Object> attribs) 
														throws SAXException {
	// Same arity check as createExpressionNum, applied to the logical function types.
	int nbrArg = type.getNbrArg();
	List<Expression> sons = getExpressionChildren(attribs);

	if(sons == null) {
		error(INTERNAL_ERROR);
	} else {
		if(nbrArg == -1 && sons.size() > 0)
			return new ExpressionFunction(type, sons);
		if(nbrArg >= 0 && sons.size() == nbrArg)
			return new ExpressionFunction(type, sons);
	}
	if(nbrArg == -1) {
		error(Resources.formatMsg("OPSA_EXPR_CHILDREN",
			"<"+type.getExportName()+">", ">0")
		);
	} else {
		error(Resources.formatMsg("OPSA_EXPR_CHILDREN",
			"<"+type.getExportName()+">", "="+nbrArg)
		);
	}
	return null;
}

/** Create design expression.
 * @param name Name of function to declare (build-in or extern).
 * With external name, function must be declare.
 * @param attribs Attributes.
 * @return Expression
 */
protected Expression createExpressionBuild(String name,
											Map<String,Object> attribs)
												throws SAXException {
	
	// For extern-function the function name is taken from the name attribute before the empiric
	// case and the built-in table are searched.
	List<Expression> sons = getExpressionChildren(attribs);
	if(sons == null) {
		error(INTERNAL_ERROR);
		return null;
	}
	
	// extern function
	if(OPSA_EXPR_BUILD_XTERN.equals(name))
		name = getAttribut(attribs, OPSA_NAME);
	
	// SPECIFIC CASE for Empiric
	if(OPSA_EXPR_BUILD_XTERN_EMPIRIC.equals(name)) {
		// An empiric call needs one time argument followed by groups of three, the first of each
		// group being a time. With 7 arguments: 7 ≥ 4 and (7-1) % 3 == 0, giving two groups, while
		// 6 arguments are reported.
		int nbrArgs = sons.size();
		if(nbrArgs >= 4 && (nbrArgs-1) % 3 == 0) {
			Iterator<Expression> iargs = sons.iterator();
			Expression timeExpr = iargs.next();
			// The time argument is removed from sons, so the list ExpressionEmpiric receives holds
			// only the groups of three.
			iargs.remove();

			// The start is the largest double below zero, so a first time of 0 passes the strict
			// test while a negative time is reported. Each later time must be strictly greater
			// than the one before: 0, 5 passes; 5, 5 is reported.
			double currentTime = Math.nextAfter(0., -1);
			while(iargs.hasNext()) {
				Expression arg_t = iargs.next();
				iargs.next();
				iargs.next();
				// Group times must be constant, because getValue is compared at parse time to
				// check their order.
				if(arg_t.isConstant() == false) {
					error(Resources.formatMsg("OPSA_EXPR_EMPIRIC_TIME", arg_t.toString()));
				}

				double valueTime = arg_t.getValue();
				if(valueTime <= currentTime) {
					error(Resources.formatMsg("OPSA_EXPR_EMPIRIC_TIMES", arg_t.toString(),
						valueTime, currentTime) );
				}

				currentTime = valueTime;
			}

			return new ExpressionEmpiric(timeExpr, sons);
		}
		error(Resources.formatMsg("OPSA_EXPR_EMPIRIC_NBR", nbrArgs));
	}
	
	// The scan goes on after a name match, so several built-in types can share an export name and
	// differ only in argument count. findName records that the name exists, to tell a wrong count
	// from an unknown name.
	String findName = null;
	ExpressionBuiltIn.Type[] types = ExpressionBuiltIn.Type.values(); 
	for(int i = 0; i < types.length; i++) {
		if(types[i].getExportName().equals(name)) {
			findName = name;
			if(types[i].getNbrArg() == sons.size())
				return new ExpressionBuiltIn( types[i], sons );
		}
	}
	
	if(findName != null)
		error(Resources.formatMsg("OPSA_EXPR_BUILDIN_ARGS", "<"+findName+">",
			"!="+sons.size()) );
	else
		error(Resources.formatMsg("OPSA_EXPR_BUILDIN_UNKNOW", name) );
		
	return null;
}

/**
 * @param type Type of deviate.
 * @param attribs Attributes of expression tag.
 * @return Expression.
 */
protected Expression createExpressionRandomDeviate(
											ExpressionRandomDeviate.Type type,
											Map<String,Object> attribs)
												throws SAXException {
	// A random deviate needs exactly the number of children its type declares; any other count is
	// reported.
	int nbrArg = type.getNbrArg();
	List<Expression> sons = getExpressionChildren(attribs);

	if(sons == null) {
		error(INTERNAL_ERROR);
	} else if(sons.size() == nbrArg)
		return new ExpressionRandomDeviate(type, sons);
	error(Resources.formatMsg("OPSA_EXPR_CHILDREN",
		"<"+type.getExportName()+">", "="+nbrArg)
	);
	return null;
}

// ==============================================
// Formula Arguments method Management
// ==============================================
private boolean isKeywordFormula(String name) {
	// Elements accepted inside define-gate: a boolean constant, references to events and gates,
	// and the gate operators.
	if(OPSA_CONSTANT_BOOLEAN.equals(name))
		return true;
	
	if(OPSA_EVENT.equals(name))
		return true;
	if(OPSA_BASIC_EVT.equals(name))
		return true;
	if(OPSA_HOUSE_EVT.equals(name))
		return true;
	if(OPSA_GATE.equals(name))
		return true;
	
	if(OPSA_GATE_AND.equals(name))
		return true;
	if(OPSA_GATE_OR.equals(name))
		return true;
	if(OPSA_GATE_NOT.equals(name))
		return true;
	if(OPSA_GATE_XOR.equals(name))
		return true;
	if(OPSA_GATE_IFF.equals(name))
		return true;
	if(OPSA_GATE_NAND.equals(name))
		return true;
	if(OPSA_GATE_NOR.equals(name))
		return true;
	if(OPSA_GATE_ATLEAT.equals(name))
		return true;
	if(OPSA_GATE_CARD.equals(name))
		return true;
	if(OPSA_GATE_IMPLY.equals(name))
		return true;
	if(OPSA_GATE_ITE.equals(name))
		return true;
	if(OPSA_GATE_EXISTS.equals(name))
		return true;
	if(OPSA_GATE_FORALL.equals(name))
		return true;
	
	return false;
}

private void startFormula(String name, Map<String,Object> attribs) throws SAXException {
	// Constants and event references are leaves and get no child list; endFormula adds them
	// straight to their parent.
	if(OPSA_CONSTANT_BOOLEAN.equals(name))
		return;
	
	if(OPSA_EVENT.equals(name))
		return;
	if(OPSA_BASIC_EVT.equals(name))
		return;
	if(OPSA_HOUSE_EVT.equals(name))
		return;
	if(OPSA_GATE.equals(name))
		return;
	
	// Each gate operator gets an empty list of child Nodes, which endFormula fills as the children
	// close.
	List<Node> childrenFormula = new ArrayList<>();
	
	attribs.put(AT_SONS, childrenFormula);
}

private List<Node> getFormulaChildren(Map<String,Object> attribs) throws SAXException {
	Object childrenFormula = attribs.get(AT_SONS);
	if(childrenFormula != null) {
		if(childrenFormula instanceof List)
			return (List<Node>)childrenFormula;
		error(INTERNAL_ERROR);
	}
	return null;
}


private void endFormula(String name, Map<String,Object> attribs) throws SAXException {
	// The closing formula item is built first, then either appended to the enclosing operator's
	// list or assigned as the definition of the enclosing gate.
	Node child = createFormula(name, attribs);
	
	Map<String,Object> fatherAttribs = _elementsStack.getFirst();
	List<Node> childrenFormula = getFormulaChildren(fatherAttribs);
	if(childrenFormula != null)
		childrenFormula.add(child);
	else {
		// A formula item that is not inside an operator must sit directly in define-gate; anything
		// else is reported.
		if(OPSA_DEF_GATE.equals(getAttribut(fatherAttribs, "@Name") ) ) {
			Node father = (Node)fatherAttribs.get(AT_RESULT);
			if(father != null)
				_store.assignDefinition(father, child);
			else
				error(INTERNAL_ERROR);
		
		} else {
			error(INTERNAL_ERROR);
		}
	}
}


private Node createVariable(String name, Map<String,Object> attribs) throws SAXException {
	// A reference returns the node already known for this name and kind. Otherwise, a store
	// variable with that name belongs to another kind and is reported; if there is none, a new
	// unflagged node is created so that a later definition can claim it.
	if(OPSA_BASIC_EVT.equals(name) ) {
		String dataName = getIDName(attribs);
		
		Node node = _bevts.get(dataName);
		if(node != null)
			return node;
		
		node = (Node)_store.getVariables().get(dataName);
		if(node != null)
			error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));

		node = _store.createUniqueVariable(dataName);
		_bevts.put(dataName, node);
		return node;
		
	} else if(OPSA_HOUSE_EVT.equals(name) ) {
		String dataName = getIDName(attribs);
		
		Node node = _hevts.get(dataName);
		if(node != null)
			return node;
		
		node = (Node)_store.getVariables().get(dataName);
		if(node != null)
			error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));

		node = _store.createUniqueVariable(dataName);
		// A house event first seen as a reference is given the default definition false, the same
		// as in define-house-event.
		_store.assignDefinition(node, _store.createFalse() );
		_hevts.put(dataName, node);
		return node;
		
	} else if(OPSA_GATE.equals(name)) {
		String dataName = getIDName(attribs);
		
		Node node = _gates.get(dataName);
		if(node != null)
			return node;
		
		node = (Node)_store.getVariables().get(dataName);
		if(node != null)
			error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));

		node = _store.createUniqueVariable(dataName);
		_gates.put(dataName, node);
		return node;
	}
	
	error(Resources.formatMsg("OPSA_EVENT_UNKNOW_TYPE", name));
	return null;
}



private Node createFormula(String name, Map<String,Object> attribs) throws SAXException {
	if(OPSA_CONSTANT_BOOLEAN.equals(name)) {
		boolean value = getBoolAttribut(attribs, OPSA_VALUE);
		return value ? _store.createTrue() : _store.createFalse();
	
	} else if(OPSA_EVENT.equals(name)) {
		// A generic event element takes its kind from the type attribute, for example type="gate",
		// and an unknown type is reported in createVariable.
		String type = getAttribut(attribs, OPSA_TYPE);
		return createVariable(type, attribs);

	} else if(OPSA_BASIC_EVT.equals(name) || OPSA_HOUSE_EVT.equals(name) || OPSA_GATE.equals(name)) {
		return createVariable(name, attribs);

	} else if(OPSA_GATE_AND.equals(name)) {
		// and, or, xor, iff, nand and nor each need at least one child and are built by the
		// matching Store factory method.
		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() == 0)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN", "<and>", ">0") );
			return _store.createAnd(sons);
		} else
			error(INTERNAL_ERROR);
		
	} else if(OPSA_GATE_OR.equals(name)) {
		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() == 0)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN", "<or>", ">0") );
			return _store.createOr(sons);
		} else
			error(INTERNAL_ERROR);
		
	} else if(OPSA_GATE_XOR.equals(name)) {
		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() == 0)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN", "<xor>", ">0") );
			return _store.createXor(sons);
		} else
			error(INTERNAL_ERROR);
		
	} else if(OPSA_GATE_IFF.equals(name)) {
		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() == 0)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN", "<iff>", ">0") );
			return _store.createIff(sons);
		} else
			error(INTERNAL_ERROR);
		
	} else if(OPSA_GATE_NAND.equals(name)) {
		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() == 0)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN", "<nand>", ">0") );
			return _store.createNAnd(sons);
		} else
			error(INTERNAL_ERROR);
		
	} else if(OPSA_GATE_NOR.equals(name)) {
		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() == 0)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN", "<nor>", ">0") );
			return _store.createNOr(sons);
		} else
			error(INTERNAL_ERROR);
		
	} else if(OPSA_GATE_ATLEAT.equals(name)) {
		// min must lie between 1 and Integer.MAX_VALUE - 1 so that the int cast is exact, and
		// there must be at least min children: min=2 with three children is accepted.
		long min = getLongAttribut(attribs, OPSA_MIN);
		if(min <= 0 || min >= Integer.MAX_VALUE)
			error( Resources.formatMsg("OPSA_GATE_ATLEAST_MIN") );

		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() < min)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN",
					"<atleast min="+min+">", ">="+min) );
			return _store.createAtLeast(sons, (int) min);
		} else
			error(INTERNAL_ERROR);
		
	} else if(OPSA_GATE_CARD.equals(name)) {
		// Cardinality needs 1 ≤ min ≤ max and at least max children: min=1, max=2 needs two or
		// more children.
		long min = getLongAttribut(attribs, OPSA_MIN);
		if(min <= 0 || min >= Integer.MAX_VALUE)
			error( Resources.formatMsg("OPSA_GATE_ATLEAST_MIN") );

		long max = getLongAttribut(attribs, OPSA_MAX);
		if(max <= 0 || max >= Integer.MAX_VALUE)
			error( Resources.formatMsg("OPSA_GATE_CARD_MAX") );

		if(max < min)
			error( Resources.formatMsg("OPSA_GATE_CARD_MIN_MAX", min, max) );

		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() < max)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN",
					"<cardinality ... max="+max+">", ">="+max) );
			return _store.createCardinality(sons, (int) min, (int) max);
		} else
			error(INTERNAL_ERROR);
		
	} else if(OPSA_GATE_NOT.equals(name)) {
		// not takes exactly one child and is built through the store's createMinus.
		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() != 1)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN", "<not>", "=1") );
			return _store.createMinus(sons);
		} else
			error(INTERNAL_ERROR);
		
	} else if(OPSA_GATE_IMPLY.equals(name)) {
		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() != 2)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN", "<imply>", "=2") );
			return _store.createImply(sons);
		} else
			error(INTERNAL_ERROR);
		
	} else if(OPSA_GATE_ITE.equals(name)) {
		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() != 3)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN", "<ite>", "=3") );
			return _store.createIte(sons);
		} else
			error(INTERNAL_ERROR);
		
	} else if(OPSA_GATE_EXISTS.equals(name)) {
		// exists and forall both need at least two children.
		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() < 2)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN", "<exists>", ">=2") );
			return _store.createExists(sons);
		} else
			error(INTERNAL_ERROR);
				
	} else if(OPSA_GATE_FORALL.equals(name)) {
		List<Node> sons = getFormulaChildren(attribs);
		if(sons != null) {
			if(sons.size() < 2)
				error( Resources.formatMsg("OPSA_GATE_CHILDREN", "<forall>", ">=2") );
			return _store.createForAll(sons);
		} else
			error(INTERNAL_ERROR);
	}
	
	// Reached by a formula name this method does not handle, or after an operator branch that
	// reported a missing child list.
	error(Resources.formatMsg("OPSA_EVENT_UNKNOW_FORMULA", name));
	return null;
}

}
