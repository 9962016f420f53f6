/*
 * Exposes a Markov chain held in a MarkStore as an expression. Its value is the PR magnitude, and
 * its UFI value the UFI magnitude, at the time given by a child expression. prepareCompute must
 * run first: it runs one computation over the requested times and fills a map from time to both
 * magnitudes. evaluate and getUFIValue then look times up in that map and return NaN for any time
 * it lacks. clearValue and setFlag are also forwarded to the store.
 */
package com.draririo.albizia.expression;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.markov.AlbiMarkovCompute;
import com.draririo.albizia.markov.MarkPhase;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.parser.XMLEscape;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.SortedSet;

/**
* Define expression access to Markov chain reference
*/
public class ExpressionMarkov extends Expression
{
	///Reference to requiremened Markov Chain
	MarkStore _markovStore;
	///Time to compute probability
	Expression _time;

	/**
	 * Creates a expression from markov chain and time.
	 *
	 * @param markovChain
	 * @param time
	 */
	public ExpressionMarkov(MarkStore markovChain, Expression time)
	{
		_markovStore = markovChain;
		_time = time;
	}

	public MarkStore getMarkStore()
	{
		return _markovStore;
	}

	@Override
	public double getValue()
	{
		// The inherited cache is bypassed so a changed _time is always seen; the one-entry
		// _hashPoint memo keeps repeated reads cheap.
		return evaluate();
	}

	@Override
	public void clearValue()
	{
		super.clearValue();
		_markovStore.clearValue();
	}

	@Override
	public void setFlag(int value, boolean propag)
	{
		super.setFlag(value, propag);
		if (propag) _markovStore.setFlag(value, propag);
	}

	@Override
	protected Collection<Double> getSingularPoints(double min, double max)
	{
		Collection<Double> times = new ArrayList<Double>(_markovStore.getPhases().size()*5);

		MarkPhase currentPhase = _markovStore.getFirstPhase();
		// Before MarkStore.verify creates the default phase there is none, and so no phase change.
		if (currentPhase == null)
			return times;
		// Phase boundaries are running sums of durations. The final phase never ends, so its
		// boundary is Double.MAX_VALUE, which stops the loop for any finite max. Example:
		// durations 2 and 3 followed by a final phase, with min 0 and max 10, give points 2 and 5.
		double currentTime = currentPhase.getDuration().getValue();
		if (currentPhase.getNextPhase() == null)
			currentTime = Double.MAX_VALUE;

		while (currentTime <= max) {
			if (currentTime >= min)
				times.add(currentTime);
			currentPhase = currentPhase.getNextPhase();
			if (currentPhase.getNextPhase() == null)
				currentTime = Double.MAX_VALUE;
			else
				currentTime += currentPhase.getDuration().getValue();
		}

		return times;
	}

	class MarkPoint {
		double _pr;
		double _ufi;

		MarkPoint(double pr, double ufi) {
			_pr = pr;
			_ufi = ufi;
		}
	}
	/**
	 * Maps each prepared time to its PR and UFI pair; _hashTime and _hashPoint remember the last
	 * successful lookup.
	 */
	private HashMap<Double,MarkPoint> _hashCompute = null;
	double _hashTime;
	MarkPoint _hashPoint;

	/**
	 * This method is called before a Markov evaluation. For Markovian constraint, it's evaluate all UFI. Nothing if no Markovian epxression
	 *
	 * @param times	 Times to compute of requirements magnitudes.
	 */
	@Override
	public void prepareCompute(SortedSet<Double> times)
	{
		// Clearing first means an empty or failed preparation leaves both lookups returning NaN
		// rather than stale values.
		_hashCompute = null;
		_hashPoint = null;

		if (times == null || times.size() == 0)
			return;

		AlbiMarkovCompute compute = _markovStore.createCompute();

		compute.setTimes(times);
		compute.setAddSingularPoints(false);

		compute.addMagnitudes(AlbiMarkovCompute.MarkovMagnitude.PR);
		compute.addMagnitudes(AlbiMarkovCompute.MarkovMagnitude.UFI);

		try {
			if (compute.run()) {
				// The map exists only when run reports success.
				_hashCompute = new HashMap<Double,MarkPoint>();
				compute.displayResult(
						new AlbiResultHandler()
						{
							double _time;
							double _pr;
							double _ufi;
							boolean _bPR;

							@Override
							public boolean withDisplay(AlbiResultHandler.Displayable dsp)
							{
								return false;
							}

							@Override
							public void startDocument() throws IOException
							{							}

							@Override
							public void startElement(String element, Object param) throws IOException
							{
								// A Time element sets the current time, a Magnitude element
								// decides whether following values are PR or UFI, and closing the
								// Time element stores the pair.
								if (element.equals("Time"))
									_time = (Double)param;
								else if (element.equals("Magnitude"))
									_bPR = param.equals(AlbiMarkovCompute.MarkovMagnitude.PR);
							}

							@Override
							public void playValue(AlbiResultMagn result) throws IOException
							{
								if (_bPR)
									_pr = result.getValue();
								else
									_ufi = result.getValue();
							}


							@Override
							public void endElement(String element, Object param) throws IOException
							{
								if (element.equals("Time")) {
									_hashCompute.put(_time, new MarkPoint(_pr, _ufi));
								}
							}

							@Override
							public void endDocument() throws IOException
							{							}
						}, Arrays.asList(new String[]{"Time", "Magnitude"})
					);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Compute numerical value at current time
	 *
	 * @return The computed value.
	 */
	@Override
	protected double evaluate()
	{
		double T = _time.getValue();

		// Lookup uses exact double equality, so T must match a prepared time exactly. The memo is
		// shared with getUFIValue, so a PR read then a UFI read at the same time need one map
		// lookup.
		if (_hashTime == T && _hashPoint != null)
			return _hashPoint._pr;

		if (_hashCompute != null) {
			_hashPoint = _hashCompute.get(T);
			if (_hashPoint != null) {
				_hashTime = T;
				return _hashPoint._pr;
			}
		}
		return Double.NaN;
	}

	/**
	 * Compute UFI Value at current time
	 *
	 * @return The computed value.
	 */
	@Override
	public double getUFIValue()
	{
		double T = _time.getValue();

		if (_hashTime == T && _hashPoint != null)
			return _hashPoint._ufi;

		if (_hashCompute != null) {
			_hashPoint = _hashCompute.get(T);
			if (_hashPoint != null) {
				_hashTime = T;
				return _hashPoint._ufi;
			}
		}
		return Double.NaN;
	}

	@Override
	public void printDAG(Writer out) throws IOException
	{
		out.write("markov(");
		out.write(_markovStore.getName());
		out.write(")");
	}

	@Override
	public void printXML(Writer out, String indent) throws IOException
	{
		out.write(indent);
		out.write("<markov name='");
		// The name is escaped for the attribute, while printDAG writes it unescaped.
		out.write(XMLEscape.toXML(_markovStore.getName()));
		out.write("'/>\n");
	}
}
