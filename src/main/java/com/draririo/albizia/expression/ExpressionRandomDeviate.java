package com.draririo.albizia.expression;

import com.draririo.albizia.bdd.examples.Inverf;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Random;

/**
* Random deviate expression class.
*
* Undrawn, its value is the mean of the distribution; playSensibility draws a new value, and a
* null generator brings the undrawn value back.
*/
public class ExpressionRandomDeviate extends ExpressionWithArgs
{
	/** This class is the random deviate type */
	public static enum Type
	{
		/** uniform on [min, max] */
		UNIF("uniform-deviate", 2),
		/** normal from mean and standard deviation */
		NORM("normal-deviate", 2),
		/** lognormal from mean, error factor and confidence level of the error factor */
		NLOG("lognormal-deviate", 3);

		int		_nbr;
		String	_name;

		private Type(String name, int nbr)
		{
			_name = name;
			_nbr = nbr;
		}

		/**
		 * Gets the number of argument of the deviate
		 *
		 * @return number of argument
		 */
		public int getNbrArg()
		{
			return _nbr;
		}

		/**
		 * Gets the external name of the deviate
		 *
		 * @return external name of deviate
		 */
		public String getExportName()
		{
			return _name;
		}
	};

	Type	_type;
	/** Whether _draw holds the value of the last draw. */
	boolean	_drawn	= false;
	double	_draw;

	public ExpressionRandomDeviate(Type type, List<Expression> args)
	{
		super(args);
		_type = type;
	}

	public Type getType()
	{
		return _type;
	}

	/**
	 * Never constant, so a draw is seen by the expressions that use it.
	 */
	@Override
	public boolean isConstant()
	{
		return false;
	}

	@Override
	public boolean withSensibility()
	{
		return true;
	}

	@Override
	public void playSensibility(Random random)
	{
		super.playSensibility(random);
		_drawn = random != null;
		if (!_drawn)
			return;

		switch (_type) {
		case UNIF:
			{
				double min = _args.get(0).getValue();
				double max = _args.get(1).getValue();
				_draw = min + (max - min) * random.nextDouble();
				break;
			}
		case NORM:
			_draw = _args.get(0).getValue() + _args.get(1).getValue() * random.nextGaussian();
			break;
		case NLOG:
			{
				double mean = _args.get(0).getValue();
				double ef = _args.get(1).getValue();
				double level = _args.get(2).getValue();
				// The error factor is the ratio of the level quantile to the median:
				// sigma = ln(EF) / z(level), and mu is chosen so that the mean is kept.
				double sigma = Math.log(ef) / Inverf.coefIC(2 * level - 1);
				double mu = Math.log(mean) - sigma * sigma / 2;
				_draw = Math.exp(mu + sigma * random.nextGaussian());
				break;
			}
		}
	}

	@Override
	protected double evaluate()
	{
		if (_drawn)
			return _draw;
		// Undrawn: the mean of the distribution.
		if (_type == Type.UNIF)
			return (_args.get(0).getValue() + _args.get(1).getValue()) / 2;
		return _args.get(0).getValue();
	}

	@Override
	public void printDAG(Writer out) throws IOException
	{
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

	@Override
	public void printXML(Writer out, String indent) throws IOException
	{
		out.write(indent);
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
