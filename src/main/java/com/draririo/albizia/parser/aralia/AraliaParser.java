/*
 * Reads Aralia text into a Store, or reads a single selector, law or value. parse first loads the
 * whole reader into a string. In whole-file mode, createHeads then pre-creates the parameters and
 * variables in text order. A recursive-descent reader with one token of lookahead (advance, peek)
 * then builds Boolean Nodes for formulas, Expressions for values and laws, and Selectors. Two
 * Lexer instances share _text but keep their own position; only the main one hands comments to
 * parseComment, with _curLine set first. Every error goes through syntaxError, which reports via
 * yyerror and throws StopParse; parse catches it, so _result is set only when the whole input was
 * read.
 */
package com.draririo.albizia.parser.aralia;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorDefault;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionEmpiric;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionMarkov;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Selector;
import com.draririo.albizia.store.SelectorNode;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Reader of the Aralia text format: what Store.printDAGNodes writes (parameters, definitions, laws,
 * attributes, CCFs), or one selector, law or value. A syntax error is reported to the error
 * handler through yyerror and ends the reading.
 */
public class AraliaParser {

	// First tokens given by the callers to read one item only
	public static final int SELECTOR = 331;
	/**
	 * These first-token codes select a single-item mode in parse; any other value, such as the 0
	 * of the two-argument constructor, reads a sequence of statements.
	 */
	public static final int LAW = 332;
	public static final int VALUE = 333;

	// Token kinds
	static final int EOF = 0;
	static final int NAME = 1;
	static final int NUMBER = 2;
	static final int STRING = 3;
	static final int PUNCT = 4;

	/**
	 * Two-character operators packed in pairs, compared at even offsets. The lexer tries them
	 * before PUNCT1, so ":=" stays one token rather than ":" followed by "=".
	 */
	static final String PUNCT2 = "=>:=!=<=>=";
	static final String PUNCT1 = "()[]{},;&|#=-!?:@+*/%^<>";
	/**
	 * Extra characters allowed in a name after its first letter. So "mission-time" is one NAME,
	 * and "a-b" written without blanks is also one name; a subtraction needs blanks, as in "(a -
	 * b)".
	 */
	static final String NAME_CHARS = "-_.^";

	// Built-in laws whose last argument is the mission time, left out by their bare form
	static final Set<ExpressionBuiltIn.Type> TIMED = EnumSet.of(ExpressionBuiltIn.Type.EXP,
			ExpressionBuiltIn.Type.GLM, ExpressionBuiltIn.Type.WEB, ExpressionBuiltIn.Type.WEBS,
			ExpressionBuiltIn.Type.GPT, ExpressionBuiltIn.Type.FPT, ExpressionBuiltIn.Type.EPT,
			ExpressionBuiltIn.Type.SPT, ExpressionBuiltIn.Type.BTI);

	/**
	 * The selector (SELECTOR) or the expression (LAW, VALUE) read; null for a whole file or on error.
	 */
	public Object _result = null;

	/**
	 * Receives every parameter, variable, definition, distribution, attribute and CCF read. It
	 * also supplies the shared mission-time expression.
	 */
	protected Store _store;
	protected AlbiErrorHandler _errorHandler;
	/**
	 * Variable of the last definition read, set before the comment that follows its ';' is
	 * handed on.
	 */
	protected Node _lastNode = null;

	/**
	 * The reader is consumed once by parse; the lexers work on _text only.
	 */
	private Reader _reader;
	private int _firstTok;
	private String _locator;
	private String _text;
	private Lexer _lexer;
	private Token _tok;
	/**
	 * The lookahead token filled by peek, or null. advance takes it before asking the lexer, so no
	 * token is lost or read twice.
	 */
	private Token _next;
	/**
	 * Updated by advance from each token, and by the main lexer when it hands on a comment or
	 * fails, so yyerror reports the right line.
	 */
	private int _curLine = 1;
	/**
	 * Only the main lexer checks this flag. Once it is set, every later call returns EOF at the
	 * same position.
	 */
	private boolean _stop = false;

	public AraliaParser(Reader reader, Store store) {
		this(reader, store, 0);
	}

	public AraliaParser(Reader reader, Store store, int firstTok) {
		_reader = reader;
		_store = store;
		_firstTok = firstTok;
	}

	/**
	 * yyerror uses the handler with no null check, so this must be called before parse whenever an
	 * error can occur.
	 */
	public void setErrorHandler(String locator, AlbiErrorHandler handler) {
		_locator = locator;
		_errorHandler = handler;
	}

	/**
	 * Line (from 1) of the token or comment being read.
	 */
	public int getCurrentLine() {
		return _curLine;
	}

	/**
	 * Receives each whole comment, delimiters included. Returning false ends the reading.
	 */
	protected boolean parseComment(String comment) {
		return true;
	}

	/**
	 * The input ends here: the next token read is the end.
	 */
	protected void stopRead() {
		_stop = true;
	}

	/**
	 * Reports a syntax error (DAG_SYNTAX_ERROR) at the current line.
	 */
	public void yyerror(String msg) {
		// _tok is still null when the error comes before the first token, e.g. an IOException
		// while loading the input, or a lexer failure on the first token.
		String cur = (_tok == null) ? "" : _tok.text;
		_errorHandler.addError(new SyntaxError(_locator, getCurrentLine(), cur,
				Resources.formatMsg(Resources.DAG_SYNTAX_ERROR, msg)));
	}

	/**
	 * Reads the input. Errors go to the error handler, nothing is thrown.
	 */
	public void parse() {
		try {
			StringBuilder sb = new StringBuilder(4096);
			char[] buf = new char[4096];
			int nbr;
			// The input is copied in 4096-character chunks until read returns -1 at its end.
			while ((nbr = _reader.read(buf)) > 0)
				sb.append(buf, 0, nbr);
			_text = sb.toString();
		} catch (IOException exc) {
			yyerror(exc.getMessage());
			return;
		}

		try {
			// Single-item modes skip createHeads: they create nothing in text order.
			if (_firstTok != SELECTOR && _firstTok != LAW && _firstTok != VALUE)
				createHeads();
			_lexer = new Lexer(true);
			advance();
			Object result = null;
			switch (_firstTok) {
			case SELECTOR:
				result = parseSelector();
				break;
			case LAW:
			case VALUE:
				result = parseValue();
				break;
			default:
				// Each statement consumes tokens up to and including its closing ';', so the loop
				// moves on or throws.
				while (_tok.kind != EOF)
					parseStatement();
			}
			// In a single-item mode trailing tokens are an error: the VALUE input "1 2" reads 1,
			// then fails on 2.
			if (_tok.kind != EOF)
				syntaxError("end of input expected");
			// Left null for whole-file reading, since result is never set on the default branch.
			_result = result;
		} catch (StopParse exc) {
			// already reported
		}
	}

	/**
	 * Creates, in the order of the text, the parameters and variables that head a statement, so
	 * the store lists them as the text does although a formula or a value may name them first.
	 */
	private void createHeads() {
		// Only the first four tokens of each statement are kept, which is enough for every pattern
		// tested. For instance, in `attribute set key N "v";` the variable is head[3]. A ';'
		// inside a string is a STRING token, so it does not end a statement.
		Lexer lex = new Lexer(false);
		Token[] head = new Token[4];
		int nbr = 0;
		try {
			for (Token tok = lex.next(); tok.kind != EOF; tok = lex.next()) {
				if (tok.kind == PUNCT && tok.text.equals(";")) {
					// Uses the same getParameter as the main reading, so a value that names the
					// parameter earlier finds this object.
					if (nbr >= 3 && head[0].is(NAME, "parameter") && head[1].is(NAME, "set") && head[2].kind == NAME)
						getParameter(head[2].text);
					else if (nbr >= 2 && head[0].is(NAME, "law") && head[1].kind == NAME)
						_store.createUniqueVariable(head[1].text);
					else if (nbr >= 4 && head[0].is(NAME, "attribute") && head[3].kind == NAME)
						_store.createUniqueVariable(head[3].text);
					else if (nbr >= 2 && head[0].kind == NAME && head[1].is(PUNCT, ":="))
						_store.createUniqueVariable(head[0].text);
					// Resets at each ';', so the next statement's head starts at head[0]. A ccf
					// statement matches no pattern because its head[1] is not ":=".
					nbr = 0;
				} else if (nbr < head.length)
					head[nbr++] = tok;
			}
		} catch (StopParse exc) {
			// the reading reports it
		}
	}

	// ------------------------------------------------------------------ statements

	private void parseStatement() {
		// Syntax: "parameter set NAME value;".
		if (_tok.is(NAME, "parameter")) {
			advance();
			expectKeyword("set");
			Parameter param = getParameter(expectName());
			param.setValue(parseValue());
			expect(";");
		} else if (_tok.is(NAME, "law")) {
			advance();
			String name = expectName();
			// The variable is created before the law is parsed, then the distribution is set once
			// the ';' is read.
			_store.createUniqueVariable(name);
			Expression law = parseValue();
			expect(";");
			_store.setVariablesDistribution(Collections.singletonList(name), law, _errorHandler);
		} else if (_tok.is(NAME, "attribute")) {
			advance();
			expectKeyword("set");
			String key = expectName();
			String name = expectName();
			if (_tok.kind != STRING)
				syntaxError("string expected");
			String value = _tok.text;
			advance();
			expect(";");
			// Created only after the whole statement has been read, so an error in it leaves no
			// new variable here.
			_store.createUniqueVariable(name);
			_store.setVariablesAttribute(Collections.singletonList(name), key, value, _errorHandler);
		} else if (_tok.is(NAME, "ccf")) {
			parseCCF();
		} else if (_tok.kind == NAME) {
			// Syntax: "NAME := formula;".
			Node node = _store.createUniqueVariable(expectName());
			expect(":=");
			_store.assignDefinition(node, parseFormula());
			// Set before expect(";"), because that advance reads past any comment after the ';'
			// and hands it to parseComment, which can read this field.
			_lastNode = node;
			expect(";");
		} else
			syntaxError("statement expected");
	}

	/**
	 * Syntax: "ccf NAME { members a, b model M ( factors ) law VALUE } ;". The store is changed
	 * only after the closing ';', so an error inside leaves no CCF.
	 */
	private void parseCCF() {
		advance();
		String name = expectName();
		expect("{");
		expectKeyword("members");
		List<String> members = new ArrayList<String>();
		// A list whose first token is the keyword model is taken as empty.
		if (_tok.kind == NAME && !_tok.is(NAME, "model")) {
			members.add(expectName());
			while (_tok.is(PUNCT, ",")) {
				advance();
				members.add(expectName());
			}
		}
		expectKeyword("model");
		String model = expectName();
		expect("(");
		List<Expression> factors = new ArrayList<Expression>();
		if (!_tok.is(PUNCT, ")"))
			factors = parseValues();
		expect(")");
		expectKeyword("law");
		Expression law = parseValue();
		expect("}");
		expect(";");

		CCF ccf = new CCF(name);
		_store.setCCF(name, ccf);
		for (String member : members)
			_store.createUniqueVariable(member);
		ccf.setMembers(members, _store.getVariables(), _errorHandler);
		ccf.setModel(model, factors, _errorHandler);
		ccf.setDistribution(law);
	}

	// ------------------------------------------------------------------ formulas

	private Node parseFormula() {
		// Only 0 and 1 are Boolean constants; any other number falls through to "formula
		// expected".
		if (_tok.kind == NUMBER && (_tok.text.equals("0") || _tok.text.equals("1"))) {
			boolean value = _tok.text.equals("1");
			advance();
			return value ? _store.createTrue() : _store.createFalse();
		}
		if (_tok.is(PUNCT, "-")) {
			advance();
			return _store.createMinus(Collections.singletonList(parseFormula()));
		}
		// After "(", either "(c ? a : b)" for if-then-else, or an operator group such as "(a & b &
		// c)".
		if (_tok.is(PUNCT, "(")) {
			advance();
			List<Node> args = new ArrayList<Node>();
			args.add(parseFormula());
			if (_tok.is(PUNCT, "?")) {
				advance();
				args.add(parseFormula());
				expect(":");
				args.add(parseFormula());
				expect(")");
				return _store.createIte(args);
			}
			String op = null;
			// One operator joins the whole group: "(a | b | c)" gives an Or of three children,
			// while "(a & b | c)" is an error.
			while (!_tok.is(PUNCT, ")")) {
				if (!(_tok.is(PUNCT, "&") || _tok.is(PUNCT, "|") || _tok.is(PUNCT, "#") || _tok.is(PUNCT, "=") || _tok.is(PUNCT, "=>")))
					syntaxError("operator or ')' expected");
				// one operator for a whole group
				if (op == null)
					op = _tok.text;
				else if (!op.equals(_tok.text))
					syntaxError("operators mixed in a group");
				advance();
				args.add(parseFormula());
			}
			// Consumes the ')'.
			advance();
			// "( a )" is what a gate of one child prints
			if (op == null || op.equals("&"))
				return _store.createAnd(args);
			if (op.equals("|"))
				return _store.createOr(args);
			if (op.equals("#"))
				return _store.createXor(args);
			if (op.equals("="))
				return _store.createIff(args);
			// Only "=>" is left here, so the group is an implication.
			return _store.createImply(args);
		}
		// Syntax: "@(k, [f1, f2, ...])".
		if (_tok.is(PUNCT, "@")) {
			advance();
			expect("(");
			int k = expectInt();
			expect(",");
			List<Node> args = parseFormulaList();
			expect(")");
			return _store.createAtLeast(args, k);
		}
		// Syntax: "#(k, j, [f1, ...])", with both bounds as integers.
		if (_tok.is(PUNCT, "#")) {
			advance();
			expect("(");
			int k = expectInt();
			expect(",");
			int j = expectInt();
			expect(",");
			List<Node> args = parseFormulaList();
			expect(")");
			return _store.createCardinality(args, k, j);
		}
		if (_tok.kind == NAME) {
			String name = expectName();
			// nand and nor are gates only when "(" follows; otherwise the name is an ordinary
			// variable.
			if ((name.equals("nand") || name.equals("nor")) && _tok.is(PUNCT, "(")) {
				advance();
				List<Node> args = parseFormulas();
				expect(")");
				return name.equals("nand") ? _store.createNAnd(args) : _store.createNOr(args);
			}
			// For "exists a, b c", parseFormulas reads a and b, then parseFormula reads c and
			// appends it as the last argument.
			if (name.equals("exists") || name.equals("forall") || name.equals("cofactor")) {
				// "exists a, b c": the last formula follows without a comma
				List<Node> args = parseFormulas();
				args.add(parseFormula());
				if (name.equals("exists"))
					return _store.createExists(args);
				return name.equals("forall") ? _store.createForAll(args) : _store.createCofactor(args);
			}
			// Any other name is a variable, obtained through createUniqueVariable as for the
			// heads.
			return _store.createUniqueVariable(name);
		}
		syntaxError("formula expected");
		return null;
	}

	private List<Node> parseFormulaList() {
		expect("[");
		List<Node> args = parseFormulas();
		expect("]");
		return args;
	}

	private List<Node> parseFormulas() {
		List<Node> args = new ArrayList<Node>();
		args.add(parseFormula());
		while (_tok.is(PUNCT, ",")) {
			advance();
			args.add(parseFormula());
		}
		return args;
	}

	// ------------------------------------------------------------------ values and laws

	private List<Expression> parseValues() {
		List<Expression> args = new ArrayList<Expression>();
		args.add(parseValue());
		while (_tok.is(PUNCT, ",")) {
			advance();
			args.add(parseValue());
		}
		return args;
	}

	private Expression parseValue() {
		// The names NaN and Infinity are read as numbers, for Double.parseDouble to convert.
		if (_tok.kind == NUMBER || isNumberName(_tok)) {
			String text = _tok.text;
			advance();
			return createNumber(text);
		}
		// A bare '-' must be followed by a number, so "- x" is an error; a negated expression is
		// written "(-x)".
		if (_tok.is(PUNCT, "-")) {
			advance();
			if (_tok.kind != NUMBER && !isNumberName(_tok))
				syntaxError("number expected");
			String text = _tok.text;
			advance();
			return createNumber("-" + text);
		}
		if (_tok.is(PUNCT, "("))
			return parseGroup();
		if (_tok.kind == NAME) {
			// With "exp(a)" the call takes a as its argument. With "exp (a)" the '(' is spaced, so
			// this is the bare law exp, whose first argument is the group (a).
			String name = expectName();
			// a call is written with its '(' right after the name
			if (_tok.is(PUNCT, "(") && !_tok.spaced)
				return parseCall(name);
			// A built-in law name without an adjacent '(' reads its arguments in the bare form.
			for (ExpressionBuiltIn.Type type : ExpressionBuiltIn.Type.values())
				if (type.getExportName().equals(name))
					return parseBareLaw(name);
			if (name.equals("pi"))
				return new ExpressionFunction(ExpressionFunction.Type.PI);
			if (name.equals("mission-time"))
				return _store.getExpressionMissionTime();
			// Any other name is a parameter, created empty if the store has none by that name.
			return new ExpressionParameter(getParameter(name));
		}
		syntaxError("value expected");
		return null;
	}

	/**
	 * "(" was read: an infix group "(a + b + c)", or "(-x)", "(!x)".
	 */
	private Expression parseGroup() {
		// Consumes the '('.
		advance();
		Expression first;
		if (_tok.is(PUNCT, "!")) {
			advance();
			Expression arg = parseValue();
			expect(")");
			return createFunction(ExpressionFunction.Type.NOT, Collections.singletonList(arg));
		}
		if (_tok.is(PUNCT, "-")) {
			advance();
			// "(-1.0)" gives NEG applied to 1.0, while "(-1.0 + a)" gives an ADD whose first
			// argument is the constant -1.0.
			if (_tok.kind == NUMBER || isNumberName(_tok)) {
				// "(-1.0)" is a negation, "(-1.0 + a)" starts with a negative number
				String text = _tok.text;
				advance();
				if (_tok.is(PUNCT, ")")) {
					advance();
					return createFunction(ExpressionFunction.Type.NEG, Collections.singletonList(createNumber(text)));
				}
				first = createNumber("-" + text);
			} else {
				// Any other negated value, such as "(-x)", must close right after it.
				Expression arg = parseValue();
				expect(")");
				return createFunction(ExpressionFunction.Type.NEG, Collections.singletonList(arg));
			}
		} else
			first = parseValue();

		List<Expression> args = new ArrayList<Expression>();
		args.add(first);
		ExpressionFunction.Type type = null;
		String op = null;
		while (!_tok.is(PUNCT, ")")) {
			// Only PUNCT tokens can be operators; a NAME or NUMBER here is an error.
			ExpressionFunction.Type opType = (_tok.kind == PUNCT) ? infixType(_tok.text) : null;
			if (opType == null)
				syntaxError("operator or ')' expected");
			// one operator for a whole group
			if (op == null) {
				op = _tok.text;
				type = opType;
			} else if (!op.equals(_tok.text))
				syntaxError("operators mixed in a group");
			advance();
			args.add(parseValue());
		}
		// Consumes ')'. type is still null when the group had no operator, e.g. "(a)".
		advance();
		// "(a)" is what an addition of one argument prints
		return createFunction(type == null ? ExpressionFunction.Type.ADD : type, args);
	}

	/**
	 * Maps group operators; inside a group "-" is a subtraction, "=" equality and "|", "&" logical
	 * functions.
	 */
	private ExpressionFunction.Type infixType(String op) {
		if (op.equals("+")) return ExpressionFunction.Type.ADD;
		if (op.equals("-")) return ExpressionFunction.Type.SUB;
		if (op.equals("*")) return ExpressionFunction.Type.MUL;
		if (op.equals("/")) return ExpressionFunction.Type.DIV;
		if (op.equals("^")) return ExpressionFunction.Type.POW;
		if (op.equals("%")) return ExpressionFunction.Type.MOD;
		if (op.equals("=")) return ExpressionFunction.Type.EQ;
		if (op.equals("!=")) return ExpressionFunction.Type.DF;
		if (op.equals("<")) return ExpressionFunction.Type.LT;
		if (op.equals(">")) return ExpressionFunction.Type.GT;
		if (op.equals("<=")) return ExpressionFunction.Type.LEQ;
		if (op.equals(">=")) return ExpressionFunction.Type.GEQ;
		if (op.equals("|")) return ExpressionFunction.Type.OR;
		if (op.equals("&")) return ExpressionFunction.Type.AND;
		return null;
	}

	/**
	 * "name(" was read: markov(NAME), empiric, a deviate, a function or a built-in law with all
	 * its arguments.
	 */
	private Expression parseCall(String name) {
		// Consumes the '('.
		advance();
		if (name.equals("markov")) {
			String id = expectName();
			expect(")");
			// The argument is a model name, not a value, and must name a model already in the
			// store.
			MarkStore markov = (MarkStore) _store.getMarkov(id);
			if (markov == null)
				syntaxError("unknown markov model '" + id + "'");
			return new ExpressionMarkov(markov, _store.getExpressionMissionTime());
		}
		// "f()" gives an empty argument list.
		List<Expression> args = new ArrayList<Expression>();
		if (!_tok.is(PUNCT, ")"))
			args = parseValues();
		expect(")");

		// The first argument is the time and the rest are the values. The copy detaches them from
		// the subList view of args.
		if (name.equals("empiric")) {
			if (args.isEmpty())
				syntaxError("time expected in 'empiric'");
			return new ExpressionEmpiric(args.get(0), new ArrayList<Expression>(args.subList(1, args.size())));
		}
		// A random deviate needs exactly its number of arguments.
		for (ExpressionRandomDeviate.Type type : ExpressionRandomDeviate.Type.values())
			if (type.getExportName().equals(name)) {
				if (type.getNbrArg() != args.size())
					syntaxError("wrong number of arguments for '" + name + "'");
				return new ExpressionRandomDeviate(type, args);
			}
		// Function names are tried before built-in laws, and createFunction checks the argument
		// count.
		for (ExpressionFunction.Type type : ExpressionFunction.Type.values())
			if (type.getExportName().equals(name))
				return createFunction(type, args);
		// A call gives every argument, so the mission time is never added here.
		return createBuiltIn(name, args, false);
	}

	/**
	 * A built-in law name not followed by "(": its arguments follow, separated by blanks, and a
	 * timed law gets the mission time as last argument.
	 */
	private Expression parseBareLaw(String name) {
		// bound-time reads exactly three values. For other laws, values are read while the token
		// can start one; a '-' counts only when glued to a number, so in "(exp 0.1 + a)" reading
		// stops at "+".
		List<Expression> args = new ArrayList<Expression>();
		if (name.equals("bound-time")) {
			// bound-time t0 d LAW
			args.add(parseValue());
			args.add(parseValue());
			args.add(parseValue());
		} else
			while (_tok.kind == NUMBER || _tok.kind == NAME || _tok.is(PUNCT, "(") || (_tok.is(PUNCT, "-") && isNegativeNumber()))
				args.add(parseValue());
		// bare is true, so a timed law gets the mission time appended.
		return createBuiltIn(name, args, true);
	}

	/**
	 * The current '-' is written against a number: "-1.0" rather than "a - 1.0".
	 */
	private boolean isNegativeNumber() {
		// Looks one token ahead without consuming it; advance later takes it from _next.
		Token next = peek();
		return !next.spaced && (next.kind == NUMBER || isNumberName(next));
	}

	private Expression createBuiltIn(String name, List<Expression> args, boolean bare) {
		// The name may match several types; the first whose argument count fits wins. For a bare
		// timed law the missing time counts as one argument: "exp 0.001" matches a two-argument
		// type, then the mission time is appended.
		for (ExpressionBuiltIn.Type type : ExpressionBuiltIn.Type.values()) {
			if (!type.getExportName().equals(name))
				continue;
			boolean timed = bare && TIMED.contains(type);
			if (type.getNbrArg() == args.size() + (timed ? 1 : 0)) {
				if (timed)
					args.add(_store.getExpressionMissionTime());
				return new ExpressionBuiltIn(type, args);
			}
		}
		syntaxError("unknown function or wrong number of arguments for '" + name + "'");
		return null;
	}

	private Expression createFunction(ExpressionFunction.Type type, List<Expression> args) {
		// A negative count marks a variadic function that needs at least one argument.
		if ((type.getNbrArg() >= 0) ? (type.getNbrArg() != args.size()) : (args.size() < 1))
			syntaxError("wrong number of arguments for '" + type.getExportName() + "'");
		return new ExpressionFunction(type, args);
	}

	private boolean isNumberName(Token tok) {
		return tok.is(NAME, "NaN") || tok.is(NAME, "Infinity");
	}

	/**
	 * An integer is kept as such, so "2" prints back as "2" and "2.0" as "2.0".
	 */
	private Expression createNumber(String text) {
		try {
			// Integer text becomes a long constant; text such as an integer too large for a long
			// makes parseLong throw, and that is reported as a bad number.
			if (text.matches("-?[0-9]+"))
				return new ExpressionConstant(Long.parseLong(text));
			return new ExpressionConstant(Double.parseDouble(text));
		} catch (NumberFormatException exc) {
			syntaxError("bad number '" + text + "'");
			return null;
		}
	}

	/**
	 * Shared by createHeads and the main reading, so each name maps to one Parameter in the store.
	 */
	private Parameter getParameter(String name) {
		Parameter param = _store.getParameter(name);
		if (param == null) {
			param = new Parameter(name);
			_store.setParameter(name, param);
		}
		return param;
	}

	// ------------------------------------------------------------------ selectors

	private Selector parseSelector() {
		if (_tok.kind != NAME)
			syntaxError("selector expected");
		// A quoted name is a NAME token that keeps its quotes, so "'all'" gives a named selector
		// "all" rather than the all selector.
		String name = expectName();
		// a quoted name escapes a keyword
		if (name.startsWith("'"))
			return Selector.createNamedSelector(name.substring(1, name.length() - 1));
		if (name.equals("all"))
			return Selector.createAllSelector();
		if (name.equals("empty"))
			return Selector.createEmptySelector();
		if (name.equals("union") || name.equals("inter") || name.equals("diff")) {
			expect("(");
			List<Selector> args = new ArrayList<Selector>();
			args.add(parseSelector());
			while (_tok.is(PUNCT, ",")) {
				advance();
				args.add(parseSelector());
			}
			expect(")");
			if (name.equals("union"))
				return Selector.createUnionSelector(args);
			return name.equals("inter") ? Selector.createInterSelector(args) : Selector.createDiffSelector(args);
		}
		SelectorNode.Type type = null;
		// These keywords take one child selector in parentheses; any other name is a named
		// selector.
		if (name.equals("leaves")) type = SelectorNode.Type.LEAVES;
		else if (name.equals("roots")) type = SelectorNode.Type.ROOTS;
		else if (name.equals("children")) type = SelectorNode.Type.CHILDREN;
		else if (name.equals("parents")) type = SelectorNode.Type.PARENTS;
		else if (name.equals("leaf")) type = SelectorNode.Type.LEAF;
		else if (name.equals("gate")) type = SelectorNode.Type.GATE;
		else if (name.equals("root")) type = SelectorNode.Type.ROOT;
		if (type == null)
			return Selector.createNamedSelector(name);
		expect("(");
		Selector child = parseSelector();
		expect(")");
		return new SelectorNode(child, type);
	}

	// ------------------------------------------------------------------ tokens

	private void advance() {
		// The peeked token is used first, so peek and advance keep tokens in order.
		_tok = (_next != null) ? _next : _lexer.next();
		_next = null;
		_curLine = _tok.line;
	}

	private Token peek() {
		if (_next == null)
			_next = _lexer.next();
		return _next;
	}

	private void expect(String punct) {
		if (!_tok.is(PUNCT, punct))
			syntaxError("'" + punct + "' expected");
		advance();
	}

	private void expectKeyword(String keyword) {
		if (!_tok.is(NAME, keyword))
			syntaxError("'" + keyword + "' expected");
		advance();
	}

	private String expectName() {
		if (_tok.kind != NAME)
			syntaxError("name expected");
		String name = _tok.text;
		advance();
		return name;
	}

	/**
	 * Only a plain integer fits: "2.5" and "1e3" are NUMBER tokens, but Integer.parseInt rejects
	 * them.
	 */
	private int expectInt() {
		if (_tok.kind != NUMBER)
			syntaxError("integer expected");
		try {
			int value = Integer.parseInt(_tok.text);
			advance();
			return value;
		} catch (NumberFormatException exc) {
			syntaxError("integer expected");
			return 0;
		}
	}

	/**
	 * Never returns, so the "return null" lines after calls to it only satisfy the compiler.
	 */
	private void syntaxError(String msg) {
		yyerror(msg);
		throw new StopParse();
	}

	static class Token {
		int kind;
		String text;
		int line;
		// blanks or a comment before it
		boolean spaced;

		Token(int kind, String text, int line, boolean spaced) {
			this.kind = kind;
			this.text = text;
			this.line = line;
			this.spaced = spaced;
		}

		boolean is(int k, String t) {
			return kind == k && text.equals(t);
		}
	}

	/**
	 * Ends the reading after an error already reported.
	 */
	static class StopParse extends RuntimeException {
		/**
		 * Unchecked, so it crosses the recursive readers without throws clauses until parse
		 * catches it.
		 */
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Cuts _text into tokens. The lexer of the reading hands the comments on and reports its
	 * errors; the one of createHeads does neither.
	 */
	class Lexer {
		/**
		 * Each lexer keeps its own position and line, so createHeads does not disturb the main
		 * reading.
		 */
		int _pos = 0;
		int _line = 1;
		boolean _main;

		Lexer(boolean main) {
			_main = main;
		}

		private char charAt(int pos) {
			return pos < _text.length() ? _text.charAt(pos) : 0;
		}

		private void countLines(String text) {
			for (int i = 0; i < text.length(); i++)
				if (text.charAt(i) == '\n')
					_line++;
		}

		/**
		 * The createHeads lexer stops silently, so the main lexer reports the same error later.
		 * The main lexer moves _curLine to its own line first, since the failure happens before
		 * any token is returned.
		 */
		private void fail(String msg) {
			if (_main) {
				_curLine = _line;
				yyerror(msg);
			}
			throw new StopParse();
		}

		Token next() {
			boolean spaced = false;
			while (true) {
				// Returns EOF without moving the position, so every later call returns EOF too.
				if ((_main && _stop) || _pos >= _text.length())
					return new Token(EOF, "", _line, spaced);
				char car = _text.charAt(_pos);
				// A block comment counts as spacing; its newlines are added to _line so that later
				// tokens keep the right line.
				if (car == '/' && charAt(_pos + 1) == '*') {
					int end = _text.indexOf("*/", _pos + 2);
					if (end < 0)
						fail("comment not closed");
					String comment = _text.substring(_pos, end + 2);
					int line = _line;
					countLines(comment);
					_pos = end + 2;
					spaced = true;
					if (_main) {
						// Set to the line where the comment starts, so getCurrentLine called
						// within parseComment points at it.
						_curLine = line;
						// the comment has reported its error
						if (!parseComment(comment))
							throw new StopParse();
					}
					continue;
				}
				if (!Character.isWhitespace(car))
					break;
				if (car == '\n')
					_line++;
				_pos++;
				spaced = true;
			}

			int start = _pos;
			char car = _text.charAt(_pos);
			// A name starts with a letter; "x1-2" is one NAME, since digits and NAME_CHARS may
			// follow.
			if (Character.isLetter(car)) {
				_pos++;
				while (Character.isLetterOrDigit(charAt(_pos)) || NAME_CHARS.indexOf(charAt(_pos)) >= 0)
					_pos++;
				return new Token(NAME, _text.substring(start, _pos), _line, spaced);
			}
			if (car == '\'' || car == '"') {
				// There are no escapes: the first matching quote closes it, even across lines, so
				// the line is taken at the opening quote.
				int end = _text.indexOf(car, _pos + 1);
				if (end < 0)
					fail("quote not closed");
				int line = _line;
				String text = _text.substring(_pos, end + 1);
				countLines(text);
				_pos = end + 1;
				// the quotes of a name are kept, those of a string are not
				if (car == '"')
					return new Token(STRING, text.substring(1, text.length() - 1), line, spaced);
				return new Token(NAME, text, line, spaced);
			}
			// The token is digits, an optional '.' with digits, and an exponent only when digits
			// follow it. So "2e" gives NUMBER "2" then NAME "e", and "1." is a NUMBER. A sign is
			// never part of it.
			if (Character.isDigit(car)) {
				while (Character.isDigit(charAt(_pos)))
					_pos++;
				if (charAt(_pos) == '.') {
					_pos++;
					while (Character.isDigit(charAt(_pos)))
						_pos++;
				}
				if (charAt(_pos) == 'e' || charAt(_pos) == 'E') {
					int exp = _pos + 1;
					if (charAt(exp) == '+' || charAt(exp) == '-')
						exp++;
					if (Character.isDigit(charAt(exp))) {
						_pos = exp;
						while (Character.isDigit(charAt(_pos)))
							_pos++;
					}
				}
				return new Token(NUMBER, _text.substring(start, _pos), _line, spaced);
			}
			if (_pos + 1 < _text.length()) {
				String two = _text.substring(_pos, _pos + 2);
				// Two-character operators are tried first, at even offsets, so "<=" is not read as
				// "<" then "=".
				for (int i = 0; i < PUNCT2.length(); i += 2)
					if (PUNCT2.substring(i, i + 2).equals(two)) {
						_pos += 2;
						return new Token(PUNCT, two, _line, spaced);
					}
			}
			// Any other single character outside PUNCT1 ends the reading.
			if (PUNCT1.indexOf(car) >= 0) {
				_pos++;
				return new Token(PUNCT, String.valueOf(car), _line, spaced);
			}
			fail("unexpected character '" + car + "'");
			return null;
		}
	}

	static class SyntaxError extends AlbiErrorDefault implements AlbiErrorParser {
		String _loc;
		int _line;
		String _cur;

		/**
		 * loc is the locator given to setErrorHandler, and cur the text of the token being read,
		 * which is empty before the first token.
		 */
		SyntaxError(String loc, int line, String cur, String msg) {
			super(msg, true);
			_loc = loc;
			_line = line;
			_cur = cur;
		}

		public String getCurrent() {
			return _cur;
		}

		public int getLine() {
			return _line;
		}

		public String getLocator() {
			return _loc;
		}

		@Override
		public String toString() {
			// Formats the error as locator, then line, then message, each part separated by ':'.
			return _loc + ":" + _line + ":" + getMessag();
		}
	}
}
