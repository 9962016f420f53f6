package com.draririo.albizia.markov;

import com.draririo.albizia.expression.Expression;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one value expression per state and per graph for a property. Unset states use the default
 * value.
 */
public class MarkProperty{

	// Cette classe mémorise les expressions 
	// pour chacun des etats de chaque graphe
	// d'une magnitude.
	// Si une expression est nulle, 
	// c'est la valeur par defaut qui est retournee.

	public static enum Type {
		RESULT,
		LOSS,
		GAIN,
		VARIATION
	}


	//-------------------------------------------------
	// Gestion des parametres
	//-------------------------------------------------
	Type _type;
	String _name;
	double _defaultValue;

	public final Type getType() { return _type; }
	public final String getName() { return _name; }
	public final double getDefault() { return _defaultValue; }



	MarkProperty(String name, double defaultValue, Type type) {
		_name = name;
		_defaultValue = defaultValue;
		_type = type;
	}

	/**
	 * Graphs are keyed by identity, not by equals.
	 */
	Map<MarkGraph,List<Expression>> _graph2Expressions = new IdentityHashMap<MarkGraph,List<Expression>>();

	MarkGraph 					_graphCurrent;
	List<Expression> 	_propertiesCurrent;

	double _resultCumuledAtBeginPhase; // cumulated result at the beginning of the phase
	double _resultCumuled;
	double _resultCurrent;
	double _resultPrevious;
	double _timePrevious;



	/*****************************************
	 * 
	 * Gestion des comportements
	 * 
	 *****************************************/

	public void setProperty(MarkGraph graph, int idxState, Expression expr) {
		List<Expression> properties = _graph2Expressions.get(graph);
		if (properties==null) {
			properties = new ArrayList<Expression>(graph.getStateCount());
			_graph2Expressions.put(graph,properties);
		}

		// Pads with nulls so any state index can be set; the padded states read as the default.
		while (properties.size() <= idxState)
			properties.add(null);

		properties.set(idxState,expr);
	}

	public Expression getProperty(MarkGraph graph, int idxState) {
		List<Expression> properties = _graph2Expressions.get(graph);
		if (properties==null)
			return null;

		if (idxState >= properties.size())
			return null;

		return properties.get(idxState);
	}



	public void setFlag(int value, boolean propag) {
		if (!propag) return;

		Iterator<Expression> itProp;
		Expression prop;

		for (List<Expression> properties : _graph2Expressions.values())
			for (itProp = properties.iterator(); itProp.hasNext() ; ) {
				prop = itProp.next();
				if (prop==null) continue;
				prop.setFlag(value,propag);
			}

	}

	public void clearValue() {
		Iterator<Expression> itProp;
		Expression prop;

		for (List<Expression> properties : _graph2Expressions.values())
			for (itProp = properties.iterator(); itProp.hasNext() ; ) {
				prop = itProp.next();
				if (prop==null) continue;
				prop.clearValue();
			}
	}


	/*****************************************
	 * 
	 * Gestion du resultat pour le graphe courant
	 * 
	 *****************************************/

	private double getValueForState(int idxState) {
		if (_propertiesCurrent==null)
			return _defaultValue;
		if (idxState >= _propertiesCurrent.size())
			return _defaultValue;
		Expression expr = _propertiesCurrent.get(idxState);
		if (expr==null)
			return _defaultValue;
		return expr.getValue();
	}




	/*****************************************
	 * 
	 * Implementation
	 * 
	 *****************************************/


	@Override
	public String toString() {
		StringBuffer sb = 
				new StringBuffer(1024)
		.append("Name=")
		.append(_name)
		.append("\n");

		sb.append("Type=").append(_type).append("\n");
		sb.append("DefaultValue=").append(_defaultValue).append("\n");

		for (Map.Entry<MarkGraph,List<Expression>> entry : _graph2Expressions.entrySet()) {
			sb.append("Graph=").append(entry.getKey().getName()).append("\n");
			for (int i=0 ; i<entry.getValue().size() ; ++i) {
				Expression expr = entry.getValue().get(i);
				if (expr==null)
					continue;
				sb.append("  {").append(i).append(",")
				.append(expr).append("}\n");
			}
		}

		return sb.toString();
	}

	public final double getCumuledValue() { return _resultCumuled; }
	public final double getValue() { return _resultCurrent; }



	/*****************************************
	 * 
	 * Calcul.
	 * 
	 * On demande au debut de la phase d'initialiser le calcul des valeurs. 
	 * Ensuite, on demande de placer les valeur aux instants d'interets (choix de l'utilisateur).
	 * Au debut de la phase, on aura une valeur egale au debut de la phase...  
	 * 
	 *****************************************/	 

	void beginPhase(MarkGraph graph, double time) {
		_graphCurrent = graph;
		_propertiesCurrent = _graph2Expressions.get(graph);

		_resultCumuledAtBeginPhase = _resultCumuled;

		stepInPhase(time);
	}

	void stepInPhase(double time) {

		// Calcul F et S
		double result = 0;
		double resultCumuled = 0;
		// States are indexed 1 to getStateCount(); index 0 is never read.
		for (int idx = _graphCurrent.getStateCount(); idx>0; --idx) {
			double value = getValueForState(idx);

			result += _graphCurrent.getProbabilityOfState(idx) * value;
			resultCumuled += _graphCurrent.getSojournTimeOfState(idx) * value;
		}

		// Selon le type de propriete
		switch (_type) {
		case RESULT: 
			_resultCurrent = result;
			// The sojourn sums restart with each phase, hence the offset saved at the phase start.
			_resultCumuled = _resultCumuledAtBeginPhase + resultCumuled; 
			break;

		// Sums rate * P(source) * drop for each transition that lowers the value. When the
		// weighted sum is non-zero, the total is divided by it. For example, rate 0.01, P 0.9 and
		// drop 1 give 0.009; divided by 0.9 this gives 0.01.
		case LOSS: 
			double loss = 0;
			for (MarkTrans tr : _graphCurrent.getTransitions()) {

				int idSrc = tr.getSourceID();
				double diff = getValueForState(tr.getTargetID()) - getValueForState(idSrc);
				if (diff>=0) continue;

				loss -= tr.getRate() * _graphCurrent.getProbabilityOfState(idSrc) * (diff) ;

			}

			if (result!=0)	loss/= result;

			_resultCurrent = loss;
			// Integrates with the value at the current step over the elapsed interval.
			_resultCumuled += loss * (time - _timePrevious); 
			break;

		case GAIN: 
			double gain = 0;
			for (MarkTrans tr : _graphCurrent.getTransitions()) {

				int idSrc = tr.getSourceID();
				double diff = getValueForState(tr.getTargetID()) - getValueForState(idSrc);
				if (diff<=0) continue;

				gain += tr.getRate() * _graphCurrent.getProbabilityOfState(idSrc) * (diff) ;
			}

			if (result!=0)	gain/= result;

			_resultCurrent = gain;
			_resultCumuled += gain * (time - _timePrevious); 
			break;
		// Relative rate of change. For example, going from 2 to 2.2 over dt 0.5 gives 0.2/(0.5*2)
		// = 0.2 and adds 0.1 to the cumulated value. From a previous value of 0 the rate is 0 and
		// nothing is added; over no elapsed time the rate is 0.
		case VARIATION: 
			double dt = time - _timePrevious;
			double dx = result - _resultPrevious;
			_resultCurrent = (dt!=0 && _resultPrevious!=0) ? dx/(dt*_resultPrevious) : 0;
			if (_resultPrevious!=0)	_resultCumuled += dx/_resultPrevious;
			break;
		}

		_timePrevious = time;
		_resultPrevious = result;

	}
}
