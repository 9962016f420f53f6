package com.draririo.albizia.expression;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
* Base of the expressions computed from a list of argument expressions.
*
* Constant, flag, sensibility and time dependence are worked out argument-wise.
*/
public abstract class ExpressionWithArgs extends Expression
{
	/** Arguments of the expression; a copy of the list given, so subclasses may add to it. */
	protected List<Expression>	_args;

	public ExpressionWithArgs(List<Expression> args)
	{
		_args = new ArrayList<Expression>(args);
	}

	public List<Expression> getArgs()
	{
		return _args;
	}

	/**
	 * Constant when every argument is constant.
	 */
	@Override
	public boolean isConstant()
	{
		for (Expression arg : _args)
			if (!arg.isConstant())
				return false;
		return true;
	}

	@Override
	public boolean isTimeDependant()
	{
		for (Expression arg : _args)
			if (arg.isTimeDependant())
				return true;
		return false;
	}

	@Override
	public void clearValue()
	{
		super.clearValue();
		for (Expression arg : _args)
			arg.clearValue();
	}

	@Override
	public void setFlag(int value, boolean propag)
	{
		super.setFlag(value, propag);
		if (propag)
			for (Expression arg : _args)
				arg.setFlag(value, propag);
	}

	@Override
	public boolean withSensibility()
	{
		for (Expression arg : _args)
			if (arg.withSensibility())
				return true;
		return false;
	}

	/**
	 * Plays every argument, then drops the value computed from the former draw.
	 */
	@Override
	public void playSensibility(Random random)
	{
		for (Expression arg : _args)
			arg.playSensibility(random);
		super.clearValue();
	}

	/**
	 * Writes each argument after a space, e.g. " 0.01" after "constant".
	 */
	@Override
	public void printDAG(Writer out) throws IOException
	{
		for (Expression arg : _args) {
			out.write(" ");
			arg.printDAG(out);
		}
	}

	/**
	 * Writes each argument one level deeper than <code>indent</code>.
	 */
	@Override
	public void printXML(Writer out, String indent) throws IOException
	{
		String indentArg = indent+"  ";
		for (Expression arg : _args)
			arg.printXML(out, indentArg);
	}
}
