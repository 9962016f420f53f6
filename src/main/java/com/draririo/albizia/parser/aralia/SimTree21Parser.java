/*
 * Reads a SimTree 2.1 compatibility file whose content sits in comments handed to the overridden
 * parseComment hook. A state machine in _iReadState first checks the header comment, then turns
 * data comments into store objects (parameters, attribute types, basic events, CCF groups, config
 * events), and after the "@Boolean-Equations" marker handles plane and remark comments until
 * "@End" stops reading. Each comment is scanned by the nested SimTree21Lexer, and each entry is
 * read as an identifier followed by keyword lines inside braces. Attribute types must be read
 * before basic events use them, and basic events before the CCF groups that name them; value and
 * law text goes back through the store's Aralia loader.
 */
package com.draririo.albizia.parser.aralia;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.parser.BasicLexer;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.SemanticError;
import com.draririo.albizia.store.Store;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimTree21Parser extends AraliaParser {

	public SimTree21Parser(Reader reader, Store store) {
		super(reader, store);
	}

	public SimTree21Parser(Reader reader, Store store, int firstTok) {
		super(reader, store, firstTok);
	}

	// State:
	//   0 activation not started
	//   1 cmt "Simtree..."
	//   2 cmt "Boolean-Equations..."
	//  -1 Fail
	int _iReadState = 0;
	/**
	 * Maps each attribute name read by parseAttribute to its Type code; parseBasicEvent looks
	 * names up here to choose how a value is read (0 alias, 1 number, 2 quoted string, 3
	 * enumeration identifier).
	 */
	Map<String,Integer> _attributesType = new HashMap<String, Integer>();

	/**
	 * Any false result also adds this generic message, so a failing comment can report twice: the
	 * specific error, then this one.
	 */
	@Override
	protected boolean parseComment(String comment) {
		boolean result;
		result = parseInformation(comment);
		if (!result) {
			yyerror("Error during parsing comment's information.");
		}
		return result;
	}
	
	private boolean parseInformation(String comment) {

		// A negative state means an earlier comment failed; every later comment is then rejected
		// at once, though parseComment still reports each one.
		if (_iReadState < 0) return false;
		switch (_iReadState) {
		case -1:
			return false;

		case 0:
			if (comment.startsWith("/* SimTree compatibility file")) {
				// Each whitespace character becomes one space, so line breaks or tabs in the
				// header still match; runs are not collapsed, so a doubled space makes the header
				// fail. Case is ignored.
				comment = comment.replaceAll("\\s", " ");
				if (comment.equalsIgnoreCase("/* SimTree compatibility file V2.1000 */")) {
					_iReadState++;
					return true;
				}
			}
			// The first comment must be the header; anything else fails the whole read.
			yyerror("Uncompatible SimTree format");
			_iReadState = -1;
			return false;

		// Before the equations marker, every comment is taken as a data comment.
		case 1:
			if (comment.startsWith("/* @Boolean-Equations")) {
				_iReadState++;
				return true;
			}
			return parseData(comment);

		case 2:
			// In the equations part, only plane and remark comments are accepted until this
			// marker.
			if (comment.startsWith("/* @End")) {
				stopRead();
				return true;
			}
			return parseEquation(comment);

		}

		return true;
	}

	private String convertRemark(String rmk) {
		
		// The regex matches a literal backslash followed by n, so the text a\nb written in the
		// file becomes two lines.
		return rmk.replaceAll("(\\\\n)", "\n");
		
	}

	/**
	 * Lexical parser adpated to Sim-Tree 2.1 syntax
	 */
	class SimTree21Lexer extends BasicLexer {

		public SimTree21Lexer(String read) {
			super(read);
		}

		/**
		 * Read next keyword for section <br>Sample: '@Parameters'
		 * @return the section code
		 */
		public String readNextCodeSection() {
			// Whitespace is skipped and an '@' is required; the section name is letters and
			// hyphens, and the first other character is pushed back.
			char car = readNextChar();
			if (car != '@') return "";
	        StringBuffer result = new StringBuffer(64);
	        while (true) {
	        	car = readChar();
	        	if (car >= 'a' && car <= 'z') result.append(car);
	        	else if (car >= 'A' && car <= 'Z') result.append(car);
	        	else if (car == '-') result.append(car);
	        	else {
	        		ungetChar();
	        		break;
	        	}
	        }
	        if (result.length()==0) return "";
	        return result.toString();
		}

		/**
		 * Read next keyword<br>Sample: 'Param-Version'
		 */
		public String readNextCode() {
			// Digits are not accepted, so a keyword ends at the first character that is not a
			// letter or hyphen, which is pushed back; if the first non-space character is not one,
			// the result is empty.
			char car = readNextChar();
	        StringBuffer result = new StringBuffer(64);
	        while (true) {
	        	if (car >= 'a' && car <= 'z') result.append(car);
	        	else if (car >= 'A' && car <= 'Z') result.append(car);
	        	else if (car == '-') result.append(car);
	        	else {
	        		ungetChar();
	        		break;
	        	}
	        	car = readChar();
	        }
	        if (result.length()==0) return "";
	        return result.toString();
		}

	}

	/**
	 * Identifier of the entry being parsed, kept in a field so parseData can name it in its error
	 * message.
	 */
	private String _lastID = null; 

	/**
	 * Parse the comment which describe data
	 */
	private boolean parseData(String data) {

		SimTree21Lexer lex = new SimTree21Lexer(data);
		if (lex.readChar() != '/') return false;
		if (lex.readChar() != '*') return false;
		String section = lex.readNextCodeSection();
		int readSection = 0;

		while (section.length()>0) {
			if (section.equals("Parameters")) {
				readSection++;
				if (!lex.readNextCode().equals("Param-Version")) return false;
				// Exact double comparison; text such as 0.1 or 0.10 parses to the same double as
				// the literal and passes.
				if (lex.readNextNumber() != 0.1) return false;
				if (lex.readNextChar() != '{') return false;
				// The non-space character is put back when it is not '}', so the entry parser
				// starts at the identifier. At end of text 0 is read, and the entry parser then
				// fails on an empty identifier instead of looping.
				while (lex.readNextChar() != '}') {
					lex.ungetChar();
					if (!parseParameter(lex)) {
						yyerror("During parse parameter : " + _lastID);
						return false;
					}
				}
			} else if (section.equals("Event-Attributs")) {
				readSection+=2;
				if (!lex.readNextCode().equals("Attribut-Version")) return false;
				if (lex.readNextNumber() != 0) return false;
				if (lex.readNextChar() != '{') return false;
				while (lex.readNextChar() != '}') {
					lex.ungetChar();
					if (!parseAttribute(lex)) {
						yyerror("During parse attribute : " + _lastID);
						return false;
					}
				}
			} else if (section.equals("BasicEvents")) {
				readSection+=4;
				if (!lex.readNextCode().equals("Event-Version")) return false;
				if (lex.readNextNumber() != 0.1) return false;
				if (lex.readNextChar() != '{') return false;
				while (lex.readNextChar() != '}') {
					lex.ungetChar();
					if (!parseBasicEvent(lex)) {
						yyerror("During parse basic-event : " + _lastID);
						return false;
					}
				}
			} else if (section.equals("CCFGroups")) {
				readSection+=8;
				if (!lex.readNextCode().equals("CCF-Version")) return false;
				if (lex.readNextNumber() != 0) return false;
				if (lex.readNextChar() != '{') return false;
				while (lex.readNextChar() != '}') {
					lex.ungetChar();
					if (!parseCCF(lex)) {
						yyerror("During parse CCF : " + _lastID);
						return false;
					}
				}
			} else if (section.equals("ConfigEvents")) {
				readSection+=16;
				if (!lex.readNextCode().equals("ConfigEvent-Version")) return false;
				if (lex.readNextNumber() != 0) return false;
				if (lex.readNextChar() != '{') return false;
				while (lex.readNextChar() != '}') {
					lex.ungetChar();
					if (!parseCfgEvent(lex)) {
						yyerror("During parse config-event : " + _lastID);
						return false;
					}
				}
			}
			section = lex.readNextCodeSection();
		}

		// Each section adds its own power of two, so 1+2+4+8+16 = 31 is reached when each of the
		// five sections appears once in this comment.
		return readSection==31;
	}

	/**
	 * Parse parameter
	 */
	protected boolean parseParameter(SimTree21Lexer lex) {

		// Remark and Value take the rest of their line, so the closing brace of an entry must be
		// on a later line.
		String rmk = null;
		String value = null;
		_lastID = lex.readNextIdentify();
		long type = -1;
		boolean bMacro = false;

		if (_lastID.length() == 0) return false;
		if (lex.readNextChar() != '{') return false;
		while (lex.readNextChar() != '}') {
			lex.ungetChar();
			String code = lex.readNextCode();
			if (code.equals("Remark")) {
				rmk = lex.readLine().trim();
			} else if (code.equals("Type")) {
				type = lex.readNextInteger();
			} else if (code.equals("Value")) {
				value = lex.readLine();
			} else if (code.equals("Macro")) {
				bMacro = true;
			} else return false;
		}

		// A duplicate parameter name is rejected before anything is created.
		if (_store.getParameter(_lastID) != null) return false;
		Parameter param = new Parameter(_lastID);
		_store.setParameter(_lastID, param);
		if (rmk!=null && rmk.length()>0) param.setLabel(convertRemark(rmk));
		if (value!=null) {
			value = value.trim();
			if (value.length()==0) return false;
			// The value text is parsed with the VALUE start token, under a name that carries the
			// identifier for error messages.
			AlbiExpression expression = (AlbiExpression) _store.loadStreamSpecific(AlbiStore.Format.ARALIA, new StringReader(value), "Internal-Value["+_lastID+"]", _errorHandler, (short) VALUE);
			if (expression == null) return false;
			param.setValue((Expression) expression);
		}
		// Added on every parameter, as "true" or "false".
		param.addAttribute("'Macro@Albizia'", Boolean.toString(bMacro));

		// A negative type means no Type line was given; an unreadable integer comes back as
		// Long.MIN_VALUE, which is also negative and is treated the same way.
		if (type >= 0) switch ((int)type) {
		case 0: param.addAttribute("'Type@Albizia'", "other"); break;
		case 1: param.addAttribute("'Type@Albizia'", "probability"); break;
		case 2: param.addAttribute("'Type@Albizia'", "rate"); break;
		case 3: param.addAttribute("'Type@Albizia'", "duration"); break;
		case 4: param.addAttribute("'Type@Albizia'", "factor"); break;
		case 5: param.addAttribute("'Type@Albizia'", "boolean"); break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Parse attribute
	 */
	protected boolean parseAttribute(SimTree21Lexer lex) {

		// An entry accepts only Remark and Type lines; any other keyword fails it.
		String rmk = null;
		_lastID = lex.readNextIdentify();
		List<String> enumList = null;
		long type = -1;

		if (_lastID.length() == 0) return false;
		if (lex.readNextChar() != '{') return false;
		while (lex.readNextChar() != '}') {
			lex.ungetChar();
			String code = lex.readNextCode();
			if (code.equals("Remark")) {
				rmk = lex.readLine().trim();
			} else if (code.equals("Type")) {
				type = lex.readNextInteger();
				// For an enumeration, comma-separated identifiers follow the code, e.g. "Type 3
				// low, high" reads low and high; the character after the last one is not a comma
				// and is pushed back.
				if (type == 3) {
					enumList = new ArrayList<>();
					do {
						String enumValue = lex.readNextIdentify();
						if (enumValue.length()==0) return false;
						enumList.add(enumValue);
					} while (lex.readNextChar() == ',');
					lex.ungetChar();
				}
			} else return false;
		}

		// An attribute with no Type line fails; a repeated name overwrites the earlier type.
		if (type == -1) return false;
		_attributesType.put(_lastID, (int)type);

		return true;
	}

	/**
	 * Parse basic-event
	 */
	protected boolean parseBasicEvent(SimTree21Lexer lex) {

		// Accepts Remark, DrawType, Law and Attribut lines in any order; unknown keywords fail the
		// entry.
		String rmk = null;
		String law = null;
		_lastID = lex.readNextIdentify();
		long drawType = -1;
		Map<String, String> attributes = null;

		if (_lastID.length() == 0) return false;
		if (lex.readNextChar() != '{') return false;
		while (lex.readNextChar() != '}') {
			lex.ungetChar();
			String code = lex.readNextCode();
			if (code.equals("Remark")) {
				rmk = lex.readLine().trim();
			} else if (code.equals("DrawType")) {
				drawType = lex.readNextInteger();
			} else if (code.equals("Law")) {
				law = lex.readLine();
			} else if (code.equals("Attribut")) {
				// A second Attribut line replaces the map from the first. Items are comma
				// separated; e.g. with cost of type 1 and flag of type 0, "Attribut cost = 2,
				// flag" gives cost "2.0" and flag "alias".
				attributes = new LinkedHashMap<>();
				do {
					String attributName = lex.readNextIdentify();
					if (attributName.length()==0) return false;
					Integer attributType = _attributesType.get(attributName);
					// An attribute must have been declared in an Event-Attributs section read
					// earlier.
					if (attributType == null) return false;
					switch (attributType) {
					case 0: //Alias
						attributes.put(attributName, "alias");
						break;
					case 1: //Number
						if (lex.readNextChar() != '=') return false;
						double value = lex.readNextNumber();
						if (Double.isNaN(value)) return false;
						attributes.put(attributName, ""+value);
						break;
					case 2: //String
						if (lex.readNextChar() != '=') return false;
						String stringValue = lex.readNextString();
						// An empty quoted string is rejected, as is a value without an opening
						// quote, since both give an empty result.
						if (stringValue.length()==0) return false;
						attributes.put(attributName, stringValue);
						break;
					case 3: //Enumeration
						if (lex.readNextChar() != '=') return false;
						String enumValue = lex.readNextIdentify();
						if (enumValue.length()==0) return false;
						attributes.put(attributName, enumValue);
						break;
					}
				}
				while (lex.readNextChar() == ',');
				lex.ungetChar();
			} else return false;
		}

		// Search if node already exist
		if (_store.getVariables().containsKey(_lastID)) return false;
		// The node is created in the store before the law and draw type are checked.
		Node node = _store.createUniqueVariable(_lastID);
		if (rmk!=null && rmk.length()>0) node.setLabel(convertRemark(rmk));
		if (law!=null) {
			law = law.trim();
			if (law.length()==0) return false;
			// The law must end with ';', which is removed before parsing with the LAW start token,
			// e.g. "constant 0.01;" becomes "constant 0.01".
			if (law.charAt(law.length()-1)!=';') return false;
			law = law.substring(0, law.length()-1);
			AlbiExpression distrib = (AlbiExpression) _store.loadStreamSpecific(AlbiStore.Format.ARALIA, new StringReader(law), "Internal-Law["+_lastID+"]", _errorHandler, (short) LAW);
			if (distrib == null) return false;
			node.setDistribution((Expression) distrib);
		}

		// DrawType codes 0 to 4 map to type names; any other non-negative code fails the entry.
		if (drawType >= 0) switch ((int)drawType) {
		case 0: node.addAttribute("'Type@Albizia'", "basic"); break;
		case 1: node.addAttribute("'Type@Albizia'", "default"); break;
		case 2: node.addAttribute("'Type@Albizia'", "expand"); break;
		case 3: node.addAttribute("'Type@Albizia'", "condition"); break;
		case 4: node.addAttribute("'Type@Albizia'", "dormant"); break;
		default:
			return false;
		}

		// Attributes are added in file order, since the map is a LinkedHashMap.
		if (attributes != null) {
			for (Map.Entry<String, String> attr : attributes.entrySet()) {
				node.addAttribute(attr.getKey(), attr.getValue());
			}
		}

		return true;
	}

	/**
	 * Law keywords; in a CCF Law line the first identifier found in this set marks where the model
	 * arguments end and the law begins.
	 */
	protected static HashSet<String> __IDLawST10 = new HashSet<String>(Arrays.asList(
		    new String[] {"constant", "exponential", "GLM", "Weibull", "periodic-test", "NRD", "GLM-asymptotic", "CMT", "dormant", "bound-time"}
		  ));

	/**
	 * A string names a parameter that must already be in the store, and a number becomes a
	 * constant; anything else, or an unknown parameter, gives null and the caller fails.
	 */
	protected Expression ccfConvertArg(Object arg) {
		if (arg instanceof String) {
			Parameter param = _store.getParameter((String)arg);
			if (param == null) return null;
			return new ExpressionParameter(param);
		}
		if (arg instanceof Number) {
			return new ExpressionConstant(((Number)arg).doubleValue());
		}
		return null;
	}

	/**
	 * Parse CCF event
	 */
	protected boolean parseCCF(SimTree21Lexer lex) {

		String rmk = null;
		String ccfmodel = null;
		String law = null;
		_lastID = lex.readNextIdentify();
		List<String> evtList = null;
		List<Object> ccfArgs = null;

		if (_lastID.length() == 0) return false;
		if (lex.readNextChar() != '{') return false;
		while (lex.readNextChar() != '}') {
			lex.ungetChar();
			String code = lex.readNextCode();
			if (code.equals("Remark")) {
				rmk = lex.readLine().trim();
			} else if (code.equals("Law")) {
				ccfmodel = lex.readNextIdentify();
				if (ccfmodel.length()==0) return false;
				ccfArgs = new ArrayList<>();
				// The first non-space character is peeked: a digit starts a number, anything else
				// an identifier. Numbers starting with '.' or '-' thus go to the identifier reader
				// and fail. The loop ends only at a law keyword, whose line remainder becomes the
				// law, e.g. "Law beta b1 exponential lam;" gives model beta, arguments [b1] and
				// law "exponential" plus " lam;".
				do {
					char cur = lex.readNextChar();
					lex.ungetChar();
					if (cur >= '0' && cur <= '9') {
						double number = lex.readNextNumber();
						if (Double.isNaN(number)) return false;
						ccfArgs.add(number);
					} else {
						String id = lex.readNextIdentify();
						if (id.length()==0) return false;
						if (__IDLawST10.contains(id)) {
							law = id + " " + lex.readLine();
							break;
						}
						ccfArgs.add(id);
					}
				} while (true);
			} else if (code.equals("Events")) {
				evtList = new ArrayList<>();
				do {
					String evtName = lex.readNextIdentify();
					if (evtName.length()==0) return false;
					evtList.add(evtName);
				} while (lex.readNextChar() == ',');
				lex.ungetChar();
			} else return false;
		}

		// A CCF needs a model, at least one argument and a law.
		if (ccfmodel == null || ccfmodel.length()==0) return false;
		if (ccfArgs == null || ccfArgs.size()==0) return false;
		if (law == null) return false;
		if (_store.getCCF(_lastID) != null) return false;
		CCF ccf = new CCF(_lastID);
		// The CCF is registered in the store before its model and members are checked.
		_store.setCCF(_lastID, ccf);
		if (rmk!=null && rmk.length()>0) ccf.setLabel(convertRemark(rmk));
		ccfmodel = ccfmodel.trim();

		// Other model names are reported, as CCF.setModel(String, ...) does, and leave the
		// arguments unused.
		if (ccfmodel.equals("Alpha")) {
			// Alpha arguments become factors 1 to n in order.
			ccf.setModel(AlbiCCF.Type.ALPHA);
			for (int idx=1 ; idx<=ccfArgs.size() ; idx++) {
				Expression arg = ccfConvertArg(ccfArgs.get(idx-1));
				if (arg == null) return false;
				ccf.setModelFactor(idx, arg);
			}
		} else if (ccfmodel.equals("beta")) {
			ccf.setModel(AlbiCCF.Type.BETA);
			// Beta takes exactly one argument, stored as factor 0.
			if (ccfArgs.size()!=1) return false;
			Expression arg = ccfConvertArg(ccfArgs.get(0));
			if (arg == null) return false;
			ccf.setModelFactor(0, arg);
		} else if (ccfmodel.equals("MGL")) {
			ccf.setModel(AlbiCCF.Type.MGL);
			for (int idx=1 ; idx<=ccfArgs.size() ; idx++) {
				Expression arg = ccfConvertArg(ccfArgs.get(idx-1));
				if (arg == null) return false;
				// MGL factors start at index 2, e.g. two arguments become factors 2 and 3.
				ccf.setModelFactor(idx+1, arg);
			}
		} else {
			_errorHandler.addError(new SemanticError(_lastID, Resources.formatMsg(Resources.CCF_MODEL_UNKNOWN, ccfmodel), true));
		}

		if (evtList == null) return false;
		// Members must already exist as leaf variables, so their basic events must be read before
		// this group.
		for (String name : evtList) {
			AlbiNode evt = _store.getVariables().get(name);
			if (evt == null || !evt.isLeaf()) return false;
			ccf.addMembers(evt);
		}

		// Same ';' rule and LAW parsing as for basic-event laws.
		law = law.trim();
		if (law.length()==0) return false;
		if (law.charAt(law.length()-1)!=';') return false;
		law = law.substring(0, law.length()-1);
		AlbiExpression distrib = (AlbiExpression) _store.loadStreamSpecific(AlbiStore.Format.ARALIA, new StringReader(law), "Internal-Law["+_lastID+"]", _errorHandler, (short) LAW);
		if (distrib == null) return false;
		ccf.setDistribution((Expression) distrib);

		return true;
	}

	/**
	 * Parse configEvent event
	 */
	protected boolean parseCfgEvent(SimTree21Lexer lex) {

		// Only Remark lines are allowed in a config event entry.
		String rmk = null;
		_lastID = lex.readNextIdentify();
		if (_lastID.length() == 0) return false;
		if (lex.readNextChar() != '{') return false;
		while (lex.readNextChar() != '}') {
			lex.ungetChar();
			String code = lex.readNextCode();
			if (code.equals("Remark")) {
				rmk = lex.readLine().trim();
			} else return false;
		}

		// Search if node already exist
		if (_store.getVariables().containsKey(_lastID)) return false;
		Node node = _store.createUniqueVariable(_lastID);
		// The config event is defined in the store as the constant false.
		_store.assignDefinition(node, _store.createFalse());
		if (rmk!=null && rmk.length()>0) node.setLabel(convertRemark(rmk));

		return true;
	}

	/**
	 * Contains the current plane name
	 */
	private String _currentPlane = null;

	/**
	 * Parse the comment that contains a plane or a remark
	 */
	private boolean parseEquation(String comment) {

		// A plane comment sets the plane for the remarks that follow; a remark labels _lastNode
		// and tags it with the current plane, if one is set. Any other comment in this state
		// fails.
		SimTree21Lexer lex = new SimTree21Lexer(comment);
		if (lex.readChar() != '/') return false;
		if (lex.readChar() != '*') return false;
		String section = lex.readNextCodeSection();

		if (section.equals("Plane")) {
			// The plane name is read between double quotes; without an opening quote it is the
			// empty string.
			section = lex.readNextString();
			_currentPlane = convertRemark(section);
			return true;
		} else if (section.equals("Remark")) {
			String rmk = lex.readLine().trim();
			_lastNode.setLabel(convertRemark(rmk));
			if (_currentPlane!=null) _lastNode.addAttribute("'Plane@Albizia'", _currentPlane);
			return true;
		}

		return false;
	}
	

}
