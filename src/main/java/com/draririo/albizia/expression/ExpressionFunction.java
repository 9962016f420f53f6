/*
 * Evaluates a built-in function node over its child expressions. The Type enum fixes each
 * operator's export name, its arity and whether it is a boolean connective, and the constructor
 * enforces that arity. evaluate dispatches on the type and reads children through getValue;
 * boolean results are the TRUE/FALSE doubles. printDAG writes infix or prefix text, and printXML
 * wraps the inherited argument output in a tag named after the operator.
 */
package com.draririo.albizia.expression;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

/**
* Function expression class.
*
* Predefined function and choice. Detailled semantic is in documentation
*/
public class ExpressionFunction extends ExpressionWithArgs
{
	/** This class is the expression function type */
	public static enum Type
	{
		/**
		 * The number is the arity: 0 or more must match exactly, while -1 accepts any count of at
		 * least one.
		 */
		PI("pi", 0), NEG("neg", 1), ADD("add", -1), SUB("sub", -1), MUL("mul", -1), DIV("div", -1), ABS("abs", 1),

		ACOS("acos", 1), ASIN("asin", 1), ATAN("atan", 1), COS("cos", 1), COSH("cosh", 1), EXP("exp", 1), LOG("log", 1), LOG10(
			"log10", 1), MOD("mod", 2), POW("pow", 2), SIN("sin", 1), SINH("sinh", 1), TAN("tan", 1), TANH("tanh", 1), SQRT(
			"sqrt", 1), CEIL("ceil", 1), FLOOR("floor", 1), MIN("min", -1), MAX("max", -1), MEAN("mean", -1), AND("and",
			-1, true), OR("or", -1, true), NOT("not", 1, true),

		EQ("eq", 2, true), DF("df", 2, true), LT("lt", 2, true), GT("gt", 2, true), LEQ("leq", 2, true), GEQ("geq", 2,
			true), ITE("ite", 3), CASE("case", 2), SWITCH("switch", -1);
		int	_nbr;
		String	_name;
		boolean	_isBoolean;

		private Type(String name, int nbr)
		{
			this(name, nbr, false);
		}

		private Type(String name, int nbr, boolean isBoolean)
		{
			_name = name;
			_nbr = nbr;
			_isBoolean = isBoolean;
		}

		/**
		 * Gets the number of argument of the function
		 *
		 * @return number of argument
		 */
		public int getNbrArg()
		{
			return _nbr;
		}

		/**
		 * Gets the external name of the function
		 *
		 * @return external name of function
		 */
		public String getExportName()
		{
			return _name;
		}

		public boolean isBoolean()
		{
			return _isBoolean;
		}
	};

	Type	_type;

	public Type getType()
	{
		return _type;
	}

	/*
	 * Creates a expression for predefined function.
	 *
	 * @param type	type of function.
	 * @param args	arguments of the function.
	 */
	public ExpressionFunction(Type type, Expression... args)
	{
		this(type, Arrays.asList(args));
	}

	public ExpressionFunction(Type type, List<Expression> args)
	{
		super(args);
		_type = type;
		// For example pow with three arguments, or add with none, throws IllegalArgumentException
		// here.
		if (_type._nbr >= 0) {
			if (_type._nbr != args.size())
				throw new IllegalArgumentException();
		}
		else {
			if (args.size() < 1)
				throw new IllegalArgumentException();
		}
	}

	@Override
	protected double evaluate()
	{
		// SWITCH is tested first because, being variadic and not boolean, it would otherwise fall
		// into the arithmetic fold and return 0. Each argument but the last is a candidate, and
		// only CASE children are tested, in order; the first true condition returns its value,
		// otherwise the last argument is the default. Example: switch(case(0,5), case(1,7), 9)
		// gives 7.
		if (_type == Type.SWITCH) {
			for (int i=0;i<_args.size()-1;++i) {
				Expression son = _args.get(i);
				if (!(son instanceof ExpressionFunction))
					continue;
				ExpressionFunction sonCase = (ExpressionFunction)son;
				// The CASE child's condition and value are read directly, so a false case here
				// never yields its NaN.
				if (sonCase.getType() == Type.CASE) {
					if (isTrue(sonCase._args.get(0).getValue()))
						return sonCase._args.get(1).getValue();
				}
			}
			return _args.get(_args.size()-1).getValue();
		}

		if (_type.getNbrArg() >= 0) {
			switch (_type) {
			case PI:
				return Math.PI;

			case NEG:
				return -_args.get(0).getValue();

			case ABS:
				return Math.abs(_args.get(0).getValue());

			case ACOS:
				return Math.acos(_args.get(0).getValue());

			case ASIN:
				return Math.asin(_args.get(0).getValue());

			case ATAN:
				return Math.atan(_args.get(0).getValue());

			case COS:
				return Math.cos(_args.get(0).getValue());

			case COSH:
				return Math.cosh(_args.get(0).getValue());

			case EXP:
				return Math.exp(_args.get(0).getValue());

			case LOG:
				return Math.log(_args.get(0).getValue());

			case LOG10:
				return Math.log10(_args.get(0).getValue());

			case SIN:
				return Math.sin(_args.get(0).getValue());

			case SINH:
				return Math.sinh(_args.get(0).getValue());

			case TAN:
				return Math.tan(_args.get(0).getValue());

			case TANH:
				return Math.tanh(_args.get(0).getValue());

			case SQRT:
				return Math.sqrt(_args.get(0).getValue());

			case CEIL:
				return Math.ceil(_args.get(0).getValue());

			case FLOOR:
				return Math.floor(_args.get(0).getValue());

			case POW:
				return Math.pow(_args.get(0).getValue(), _args.get(1).getValue());

			case MOD:
				{
					double x = _args.get(0).getValue();
					double y = _args.get(1).getValue();
					// Floored modulo: the result has the sign of the divisor
					return x - y * Math.floor(x / y);
				}
				// Boolean
			case NOT:
				return isTrue(_args.get(0).getValue()) ? FALSE : TRUE;

			case EQ:
				// IEEE double comparison applies, so a NaN operand makes eq, lt, gt, leq and geq
				// FALSE and df TRUE.
				return _args.get(0).getValue() == _args.get(1).getValue() ? TRUE : FALSE;

			case DF:
				return _args.get(0).getValue() != _args.get(1).getValue() ? TRUE : FALSE;

			case LT:
				return _args.get(0).getValue() < _args.get(1).getValue() ? TRUE : FALSE;

			case GT:
				return _args.get(0).getValue() > _args.get(1).getValue() ? TRUE : FALSE;

			case LEQ:
				return _args.get(0).getValue() <= _args.get(1).getValue() ? TRUE : FALSE;

			case GEQ:
				return _args.get(0).getValue() >= _args.get(1).getValue() ? TRUE : FALSE;

			case ITE:
				// Only the chosen branch is evaluated: argument 1 when the condition is nonzero,
				// else argument 2.
				return _args.get(isTrue(_args.get(0).getValue()) ? 1 : 2).getValue();

			case CASE:
				// Outside a SWITCH, a false case evaluates to NaN.
				return isTrue(_args.get(0).getValue()) ? _args.get(1).getValue() : Double.NaN;

			default:
				;
			}
		}
		else {
			// ADD and MEAN start from 0 and MUL from 1, while SUB, DIV, MIN and MAX seed the
			// result with the first argument and skip it, so the rest fold left to right: sub(10,
			// 3, 2) gives 5 and div(8, 2, 2) gives 2.
			if (!_type.isBoolean()) {
				double result=0;
				int i=0;
				switch (_type) {
				case ADD:
				case MEAN:
					break;
				case MUL:
					result = 1;
					break;
				case SUB:
				case DIV:
				case MIN:
				case MAX:
					result = _args.get(i++).getValue();
				}
				while(i<_args.size()) {
					switch (_type) {
					case ADD:
						result += _args.get(i).getValue();
						break;
					case MUL:
						result *= _args.get(i).getValue();
						break;
					case SUB:
						result -= _args.get(i).getValue();
						break;
					case DIV:
						result /= _args.get(i).getValue();
						break;
					case MIN:
						result = Math.min(result, _args.get(i).getValue());
						break;
					case MAX:
						result = Math.max(result, _args.get(i).getValue());
						break;
					case MEAN:
						result += _args.get(i).getValue();
						break;
					}
					i++;
				}
				if (_type == Type.MEAN) {
					// After the loop i equals the argument count, so mean(2, 4, 9) is 15 / 3 = 5.
					result /= i;
				}
				return result;
			} else {
				// AND and OR stop at the first deciding argument, so later ones are not evaluated;
				// if none decides, OR gives FALSE and AND gives TRUE.
				for (int i=0;i<_args.size();++i) {
					switch (_type) {
					case OR:
						if (isTrue(_args.get(i).getValue()))
							return TRUE;
						break;
					case AND:
						if (isFalse(_args.get(i).getValue()))
							return FALSE;
						break;
					default:
						;
					}
				}

				switch (_type) {
				case OR:
					return FALSE;
				case AND:
					return TRUE;
				default:
					;
				}
			}
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void printDAG(Writer out) throws IOException
	{
		// NEG and NOT print as a parenthesised prefix and the listed operators as a parenthesised
		// infix chain, so add(a,b,c) prints (a + b + c); pi prints bare, and the rest print as
		// name(args).
		switch (_type) {
		case NEG:
		case NOT:
			out.write("(");
			if (_type == Type.NEG) {
				out.write("-");
			} else {
				out.write("!");
			}
			_args.get(0).printDAG(out);

			out.write(")");
			break;

		case PI:
			out.write(_type.getExportName());
			break;

		case POW:
		case MOD:
		case EQ:
		case DF:
		case LT:
		case GT:
		case LEQ:
		case GEQ:
		case OR:
		case AND:
		case ADD:
		case SUB:
		case MUL:
		case DIV:
			out.write("(");
			for (int i=0; i<_args.size(); ++i) {

				if (i > 0) {
					switch(_type) {
					case POW:
						out.write(" ^ ");
						break;
					case MOD:
						out.write(" % ");
						break;
					case EQ:
						out.write(" = ");
						break;
					case DF:
						out.write(" != ");
						break;
					case LT:
						out.write(" < ");
						break;
					case GT:
						out.write(" > ");
						break;
					case LEQ:
						out.write(" <= ");
						break;
					case GEQ:
						out.write(" >= ");
						break;
					case OR:
						out.write(" | ");
						break;
					case AND:
						out.write(" & ");
						break;
					case ADD:
						out.write(" + ");
						break;
					case SUB:
						out.write(" - ");
						break;
					case MUL:
						out.write(" * ");
						break;
					case DIV:
						out.write(" / ");
						break;
					default:
					}
				}
				_args.get(i).printDAG(out);
			}
			out.write(")");
			break;

		default:
			out.write(_type.getExportName());
			out.write("(");
			for (int i=0; i<_args.size(); ++i) {
				if (i > 0) {
					out.write(", ");
				}
				_args.get(i).printDAG(out);
			}
			out.write(")");
		}
	}

	@Override
	public void printXML(Writer out, String indent) throws IOException
	{
		out.write(indent);
		// A zero-arity function such as pi becomes a self-closing element; the others delegate
		// their children to the inherited printXML at the same indent.
		if (_type.getNbrArg() == 0) {
			out.write("<");
			out.write(_type.getExportName());
			out.write("/>\n");
		}
		else {
			out.write("<");
			out.write(_type.getExportName());
			out.write(">\n");

			super.printXML(out, indent);

			out.write(indent);
			out.write("</");
			out.write(_type.getExportName());
			out.write(">\n");
		}
	}
}
