package com.draririo.albizia.expression;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
* Empiric distribution expression class for external function.
*
* This value returns probability at specific time.
* Implement a piece distribution with several vertex. The intermediate time are interpolities.
*
*/
public class ExpressionEmpiric extends ExpressionWithArgs
{
	///Time to compute probability
	Expression	_time;

	/**
	 * Creates a expression from a list of argument. Don't copy args.
	 *
	 * @param time	Time expression
	 * @param args	Liste of value, expression is t1,P1,L1,t2,P2,L2,t3,...
	 */
	public ExpressionEmpiric(Expression time, List<Expression> args)
	{
		// The args form triplets of time, probability and rate, expected in ascending time order.
		// Fewer than three args, or a count that is not a multiple of 3, makes next() throw
		// NoSuchElementException.
		super(args);
		_time = time;
	}

	/**
	 * Creates a expression from a explicit arguments.
	 *
	 * @param time	Time expression
	 * @param args	Array of value, expression is t1,P1,L1,t2,P2,L2,t3,...
	 */
	public ExpressionEmpiric(Expression time, Expression... args)
	{
		this(time, Arrays.asList(args));
	}

	@Override
	public boolean isDistribution()
	{
		return true;
	}

	/**
	 * Verify that <code>val</code> is a probability in [0 .. 1]
	 *
	 * @param val
	 *            Probability to check.
	 *
	 * @return The probability between 0 and 1.
	 */
	protected double verifyPrba(double val)
	{
		if (val < 0.0)
			return 0.0;
		if (val > 1.0)
			return 1.0;
		else
			return val;
	}

	/**
	 * Verify that <code>val</code> is a positive number.
	 *
	 * @param val
	 *            Rate to check.
	 *
	 * @return The rate, not lower than 0.
	 */
	protected double verifyRate(double val)
	{
		if (val < 0.0)
			return 0.0;
		else
			return val;
	}

	@Override
	public boolean isConstant()
	{
		// Constant only when the time and every argument are constant.
		if (!_time.isConstant()) {
			return false;
		}
		return super.isConstant();
	}

	@Override
	protected double evaluate()
	{
		double time = _time.getValue();

		Iterator<Expression> iArgs = getArgs().iterator();

		double	ti = iArgs.next().getValue();		//T0
		Expression qi = iArgs.next();				//P0
		iArgs.next();								//L0
		//If first point is ok, return value
		if (time <= ti) {
			return verifyPrba(qi.getValue());
		}

		while(iArgs.hasNext()) {
			double ti1 = iArgs.next().getValue();
			Expression qi1 = iArgs.next();
			iArgs.next();

			//If point is ok, return
			if (time == ti1)
				return verifyPrba(qi1.getValue());
			//If time is between, do interpolity
			if (time > ti && time < ti1) {
				// Linear interpolation, clamped to [0, 1]. For t0=0 with P=0.2, t1=10 with P=0.6
				// and time=5, the result is 0.4.
				double v0 = qi.getValue();
				double v1 = qi1.getValue();
				return verifyPrba((v1-v0)/(ti1-ti) * (time-ti) + v0);
			}
			// If the times are not in ascending order, a segment can be skipped and a later point
			// or the last value is returned instead.
			ti = ti1;
			qi = qi1;
		}

		//If no interpolity loop, time is after last point
		return verifyPrba(qi.getValue());
	}

	@Override
	public double getUFIValue()
	{
		double time = _time.getValue();

		Iterator<Expression> iArgs = getArgs().iterator();

		//T0,P0,L0
		double	ti = iArgs.next().getValue();
		Expression qi = iArgs.next();
		Expression li = iArgs.next();

		//If first point is ok, return value
		if (time <= ti) {
			double l = verifyRate(li.getValue());
			double q = verifyPrba(qi.getValue());

			// UFI = rate * (1 - probability). For l=2 and q=0.25 this gives 1.5.
			return l * (1.-q);
		}

		while(iArgs.hasNext()) {
			double ti1 = iArgs.next().getValue();
			Expression qi1 = iArgs.next();
			Expression li1 = iArgs.next();

			//If point is ok, return
			if (time == ti1)  {
				double l = verifyRate(li1.getValue());
				double q = verifyPrba(qi1.getValue());

				return l * (1.-q);
			}
			//If time is between, do interpolity
			if (time > ti && time < ti1) {
				double v0 = li.getValue();
				double v1 = li1.getValue();
				// Rate and probability are each interpolated and clamped separately, then
				// multiplied.
				double l = verifyRate((v1-v0)/(ti1-ti) * (time-ti) + v0);

				 v0 = qi.getValue();
				 v1 = qi1.getValue();

				double q = verifyPrba((v1-v0)/(ti1-ti) * (time-ti) + v0);

				return l * (1.-q);
			}
			ti = ti1;
			qi = qi1;
			li = li1;
		}

		//If no interpolity loop, time is after last point
		{
			double l = verifyRate(li.getValue());
			double q = verifyPrba(qi.getValue());

			return l * (1.-q);
		}
	}

	@Override
	public void printDAG(Writer out) throws IOException
	{
		out.write("empiric(");
		_time.printDAG(out);
		// The time comes first, then all arguments as one flat comma-separated list.
		for (int i=0; i<_args.size();++i) {
			out.write(", ");

			_args.get(i).printDAG(out);
		}
		out.write(")");
	}

	@Override
	public void printXML(Writer out, String indent) throws IOException
	{
		String indentArg = indent+"  ";

		out.write(indent);
		out.write("<extern-function name='empiric'>\n");
		_time.printXML(out, indentArg);
		Iterator<Expression> iArgs = getArgs().iterator();
		while(iArgs.hasNext()) {
			iArgs.next().printXML(out, indentArg);
			out.write("  ");

			iArgs.next().printXML(out, indentArg);
			out.write("  ");

			iArgs.next().printXML(out, indentArg);
		}
		out.write(indent);
		out.write("</extern-function>\n");
	}
}
