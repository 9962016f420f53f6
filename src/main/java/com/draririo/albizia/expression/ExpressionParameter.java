/*
 * Expression standing for a store parameter: its value is read from the parameter, and clearing
 * and flagging are passed on to it.
 */
package com.draririo.albizia.expression;

import com.draririo.albizia.parser.XMLEscape;
import com.draririo.albizia.store.Parameter;

import java.io.IOException;
import java.io.Writer;

/**
* Reference to a parameter of the store; value, flag and clearing go through the parameter.
*/
public class ExpressionParameter extends Expression
{
	Parameter	_param;

	public ExpressionParameter(Parameter param)
	{
		_param = param;
	}

	@Override
	protected double evaluate()
	{
		return _param.getValue();
	}

	@Override
	public void clearValue()
	{
		super.clearValue();
		// Clearing reaches the referred parameter too, so clearing an expression tree also clears
		// the parameters it uses.
		_param.clearValue();
	}

	@Override
	public void setFlag(int value, boolean propag)
	{
		super.setFlag(value, propag);
		// The flag reaches the parameter only when propagation is asked, as ExpressionWithArgs
		// does for its arguments.
		if (propag)
			_param.setFlag(value, propag);
	}

	@Override
	public void printDAG(Writer out) throws IOException
	{
		out.write(_param.getName());
	}

	@Override
	public void printXML(Writer out, String indent) throws IOException
	{
		out.write(indent);
		out.write("<parameter name='");
		// The name is XML-escaped here, unlike in printDAG.
		out.write(XMLEscape.toXML(_param.getName()));
		out.write("'/>\n");
	}
}
