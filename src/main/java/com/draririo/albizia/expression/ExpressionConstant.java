/*
 * Holds a literal boolean, integer or floating value as an expression leaf. The kind is kept in
 * _type so that setValue coerces new values into the same kind and the two printers write it in
 * its own syntax. getValue reads the stored number directly instead of using the inherited cache,
 * and isConstant reports true so the inherited clearValue never marks it dirty.
 */
package com.draririo.albizia.expression;

import java.io.IOException;
import java.io.Writer;

public class ExpressionConstant extends Expression
{
	public static enum Type
	{
		BOOL, INT, FLOAT
	};

	Type	_type;
	Number	_value;

	public ExpressionConstant(boolean value)
	{
		_type = Type.BOOL;
		// Booleans are stored as byte 1 or 0, so getValue yields exactly TRUE or FALSE.
		_value = new Byte((byte)(value ? 1 : 0));
	}

	public ExpressionConstant(long value)
	{
		_type = Type.INT;
		_value = new Long(value);
	}

	public ExpressionConstant(double value)
	{
		_type = Type.FLOAT;
		_value = new Double(value);
	}

	@Override
	public boolean isConstant()
	{
		return true;
	}

	@Override
	public double getValue()
	{
		return _value.doubleValue();
	}

	@Override
	public void setValue(double value)
	{
		switch (_type) {
		case BOOL:
			// Any nonzero input becomes 1.
			_value = new Byte((byte)(value != FALSE ? 1 : 0));
			break;
		case INT:
			// The cast truncates toward zero: setValue(2.7) stores 2 and setValue(-2.7) stores -2.
			_value = new Long((long)value);
			break;
		case FLOAT:
			_value = new Double(value);
			break;
		default:
		}
	}

	@Override
	protected double evaluate()
	{
		return _value.doubleValue();
	}

	@Override
	public void printDAG(Writer out) throws IOException
	{
		switch (_type) {
		case BOOL:
			if (_value.byteValue() == 0)
				out.write("0");
			else
				out.write("1");
			break;
		case INT:
			out.write(_value.toString());
			break;
		case FLOAT:
			out.write(_value.toString());
			break;
		default:
		}
	}

	@Override
	public void printXML(Writer out, String indent) throws IOException
	{
		out.write(indent);
		switch (_type) {
		case BOOL:
			// XML writes false/true where printDAG writes 0/1; the closing quote and tag are
			// written after the switch for every kind.
			out.write("<bool value='");
			if (_value.byteValue() == 0)
				out.write("false");
			else
				out.write("true");
			break;
		case INT:
			out.write("<int value='");
			out.write(_value.toString());
			break;
		case FLOAT:
			out.write("<float value='");
			out.write(_value.toString());
			break;
		default:
		}
		out.write("'/>\n");
	}
}
