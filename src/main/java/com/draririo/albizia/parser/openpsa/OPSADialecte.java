/*
 * Copies attributes read from an OPSA model onto the parameter, node, store, Markov store or CCF
 * object that owns them, and detects whether the model was exported by Aralia-WorkShop. Detection
 * happens when the store receives an Application.Name attribute with that value. After that,
 * addAttribute also turns specific '@aw' attributes into '@Albizia' ones and parses law attributes
 * through the captured store, and setDistribution keeps any distribution already set. The type
 * starts as STD, so attributes that arrive before the store's Application.Name attribute are
 * stored but not translated. cleanStore is meant to run once loading is done and then drops the
 * unreferenced null node.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.parser.BasicLexer;
import com.draririo.albizia.parser.aralia.AraliaParser;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.io.StringReader;

public class OPSADialecte
{
	public static final String PROP_FILTER_AW = OPSADialecte.class.getName()+".FilterAW";

	//attribut for detection application Aralia-Workshop file 
	protected static final String APPLICATION_NAME = "Application.Name";
	protected static final String APPLICATION_AW = "Aralia-WorkShop";

	//specific attribut Aralia-WorkShop parameter translation 
	protected static final String PARAMETER_TYPE = "'parameter-type@aw'";
	protected static final String PARAMETER_TYPE_OTHER = "other";
	protected static final String PARAMETER_TYPE_PROBA = "probability";
	protected static final String PARAMETER_TYPE_RATE = "rate";
	protected static final String PARAMETER_TYPE_DURATION = "duration";
	protected static final String PARAMETER_TYPE_FACTOR = "factor";
	protected static final String PARAMETER_TYPE_BOOL = "boolean";
	protected static final String PARAMETER_MACRO = "'parameter-shortcut@aw'";

	//specific attribut Aralia-Workshop node translation
	protected static final String BASICEVT_SYMBOL = "'basic-event-symbol@aw'";
	protected static final String BASICEVT_SYMBOL_BEVT = "basic-event";
	protected static final String BASICEVT_SYMBOL_NBEVT = "non-basic-event";
	protected static final String BASICEVT_SYMBOL_EXPAND = "expand";
	protected static final String BASICEVT_SYMBOL_COND = "condition";
	protected static final String BASICEVT_SYMBOL_DORMANT = "dormant-failure";
	protected static final String BASICEVT_LAW = "'aralia-export@aw'";
	protected static final String BASICEVT_NULL = "'null@aw'";

	protected static final String NODE_GRAPHICS = "'graphics@aw'";

	/**
	 * _type stays STD until detection. _store is set together with AW, so every AW-only branch can
	 * use it without a null check.
	 */
	enum Type {STD, AW}; 
	Type _type;
	Store _store;

	public OPSADialecte()
	{
		_type = Type.STD;
		_store = null;
	}

	/**
	 * Returns false only when a law attribute fails to parse; every other case, including data of
	 * an unhandled class, returns true.
	 */
	boolean addAttribute(String name, String value, Object data)
	{
		if ( data instanceof Parameter ) {
			Parameter param = (Parameter)data;
			// Unless the filter property is true, every attribute is copied verbatim before any
			// translation.
			if ( ! Boolean.getBoolean(PROP_FILTER_AW) || ! name.endsWith("@aw'")) param.addAttribute(name,value);
			if ( _type == Type.AW) {
				if (PARAMETER_TYPE.equals(name)) {
					String type = null;
					if (PARAMETER_TYPE_OTHER.equals(value)) type="other";
					else if (PARAMETER_TYPE_PROBA.equals(value)) type="probability";
					else if (PARAMETER_TYPE_RATE.equals(value)) type="rate";
					else if (PARAMETER_TYPE_DURATION.equals(value)) type="duration";
					else if (PARAMETER_TYPE_FACTOR.equals(value)) type="factor";
					else if (PARAMETER_TYPE_BOOL.equals(value)) type="boolean";
					// A value outside the six known types adds no Type attribute.
					if (type != null) param.addAttribute("'Type@Albizia'",type);
				} else if (PARAMETER_MACRO.equals(name)) param.addAttribute("'Macro@Albizia'",value);
			}
		} else if ( data instanceof Node ) {
			Node node = (Node)data;
			if ( ! Boolean.getBoolean(PROP_FILTER_AW) || ! name.endsWith("@aw'")) node.addAttribute(name,value);
			if ( _type == Type.AW) {
				// Symbol and law translation apply only to leaves, while the graphics attribute
				// below is handled for every node.
				if (node.isLeaf()) {
					if (BASICEVT_SYMBOL.equals(name)) {
						String type = null;
						if (BASICEVT_SYMBOL_BEVT.equals(value)) type = "basic";
						else if (BASICEVT_SYMBOL_NBEVT.equals(value)) type = "default";
						else if (BASICEVT_SYMBOL_EXPAND.equals(value)) type = "expand";
						else if (BASICEVT_SYMBOL_DORMANT.equals(value)) type = "dormant";
						else if (BASICEVT_SYMBOL_COND.equals(value)) type = "condition";
						if ( type != null) node.addAttribute("'Type@Albizia'", type);
					} else if (BASICEVT_LAW.equals(name)) {
						AlbiErrorHandler hError = new AlbiErrorHandler();
						// The value is parsed with the Aralia law grammar, and the node name in
						// the label identifies the source in error reports.
						AlbiExpression distrib = (AlbiExpression)_store.loadStreamSpecific(AlbiStore.Format.ARALIA,new StringReader(value),"Internal-Law["+node.getName()+"]",hError,(short)AraliaParser.LAW);
						if (hError.withError()) return false;
						if (distrib != null) node.setDistribution((Expression)distrib);
					}
				}
				if (NODE_GRAPHICS.equals(name)) {
					BasicLexer lex = new BasicLexer(value);
					StringBuffer path = new StringBuffer(value.length());
					boolean result = false;
					
					// The labelled if lets break loop abandon the whole scan when the text ends
					// early. In that case result stays false and no Plane attribute is added.
					loop: if (lex.readNextChar() == '{') {
						// Joins the first two comma-ended fields after the opening brace, without
						// their commas; for example "{a,b,c}" gives "ab".
						for(int i=0; i<2;i++) {
							char car;
							do {
								car = lex.readNextChar();
								if (car == '\0') break loop;
								if (car != ',') path.append(car);
							} while (car != ',');
						}
						result = true;
					}
					if (result && path.length()>0) node.addAttribute("'Plane@Albizia'", path.toString());
				}
			}
		} else if ( data instanceof Store ) {
			Store store = (Store)data;
			store.addAttribute(name,value);
			// Detection only moves from STD to AW, so a later Application.Name attribute cannot
			// switch the mode back.
			if (_type == Type.STD) {
				if (APPLICATION_NAME.equals(name) && APPLICATION_AW.equals(value)) {
					_type = Type.AW;
					_store = store;
				}
			}
		} else if ( data instanceof MarkStore ) {
			MarkStore markov = (MarkStore) data;
			markov.addAttribute(name, value);
		} else if ( data instanceof CCF ) {
			CCF ccf = (CCF) data;
			ccf.addAttribute(name, value);
		}
		return true;
	}
	
	/**
	 * Set value expression for parameter with specific treatment by File type
	 * @param father parameter beneficiary of value
	 * @param child value
	 */
	public void setValue(Parameter father, Expression child)
	{
		father.setValue(child);
	}

	/**
	 * Set distribution expression for Node with specific treatment by File type
	 * @param father Node beneficiary of distribution
	 * @param child distribution
	 */
	public void setDistribution(Node father, Expression child)
	{
		// In AW mode, a distribution already on the node, such as one parsed from its law
		// attribute, is kept and the new one is dropped.
		if (_type != Type.AW || father.getDistribution() == null) father.setDistribution(child);
	}

	/**
	 * End management of reading and loading 
	 */
	public void cleanStore()
	{
		// For STD models nothing is cleaned.
		if (_type != Type.AW) return;

		//remove dummy node with no parents
		for (AlbiNode node: _store.getVariables().values()) {
			if (BASICEVT_NULL.equals(node.getName()) && node.getParentsNumber()==0) {
				_store.removeVariable((Node)node);
				break;
			}
		}
	}
}
