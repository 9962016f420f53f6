/*
 * Holds a named group of leaf nodes together with a model type, factor expressions keyed by
 * integer level, a distribution expression and string attributes. Setters and setModel fill the
 * group, usually from parsed input, and report problems to an AlbiErrorHandler. verify then checks
 * the factor count, the levels and any constant values against the rules of the model. printDAG
 * and printXML write the group out as text and need the model and the distribution to be set
 * first.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.parser.XMLEscape;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CCF extends AlbiCCF {

	/**
	 * Used as the source name of every SemanticError raised by the group and as the printed group
	 * name.
	 */
	private String _name;

	public CCF(String name) {
		super();
		_name = name;
	}

	public String getName() {
		return _name;
	}

	private String _label = "";

	public String getLabel() {
		return _label;
	}

	public void setLabel(String lbl) {
		_label = lbl;
	}

	/**
	 * Stays null until the first addAttribute call, which creates a TreeMap.
	 */
	private Map<String, String> _attributes; // key:String,v:String

	/**
	 * Returns a new HashMap without keys that start with '#', or null if no attribute was ever
	 * added, so edits to the result leave the group unchanged.
	 */
	public Map<String, String> getAttributes() {
		if (_attributes != null) {
			// skip internal attributes (names starting with '#')
			Map<String, String> result = new HashMap<String, String>();
			for (Map.Entry<String, String> attr : _attributes.entrySet()) {
				String key = attr.getKey();
				if (key.startsWith("#")) continue;
				result.put(attr.getKey(), attr.getValue());
			}
			return result;
		}
		return _attributes;
	}

	public void addAttribute(String attr, String val) {
		if (_attributes == null)
			_attributes = new TreeMap<String, String>();
		_attributes.put(attr, val);
	}

	/**
	 * Unlike getAttributes, this also returns '#'-prefixed entries.
	 */
	public String getAttribute(String nameAttr) {
		if (_attributes == null)
			return null;
		return _attributes.get(nameAttr);
	}

	int _flag = 0;

	public int getFlag() {
		return _flag;
	}

	public void setFlag(int v) {
		_flag = v;
	}

	private Type _model;

	public Type getModel() {
		return _model;
	}

	public void setModel(AlbiCCF.Type model) {
		_model = model;
	}

	// factors ordered by level
	private TreeMap<Integer, Expression> _factors = new TreeMap<Integer, Expression>();

	/**
	 * Returns null when no factor is stored at that level.
	 */
	public Expression getModelFactor(int level) {
		return _factors.get(level);
	}

	/**
	 * Read-only view of the live map, so later setModelFactor calls show through it.
	 */
	public Map<Integer, ? extends AlbiExpression> getModelFactors() {
		return Collections.unmodifiableMap(_factors);
	}

	/**
	 * A factor already stored at the same level is replaced.
	 */
	public void setModelFactor(int level, Expression factor) {
		_factors.put(level, factor);
	}

	/**
	 * An unknown type only reports an error and keeps the previous model. Factors at levels this
	 * call does not write stay in place.
	 */
	public void setModel(String type, List<Expression> factors,
			AlbiErrorHandler hError) {
		Type model = AlbiCCF.Type.fromID(type);
		if (model == null) {
			hError.addError(new SemanticError(_name, Resources.formatMsg(
					"CCF_MODEL_UNKNOWN", type), true));
			return;
		}
		// The model is recorded before the factor count is checked, so a BETA call with two
		// factors still sets BETA but stores no factor.
		_model = model;

		switch (model) {
		case ALPHA:
		case PHI: {
			// ALPHA and PHI number factors from 1, so three factors go to levels 1, 2 and 3.
			int level = 1;
			for (Expression factor : factors)
				setModelFactor(level++, factor);
			break;
		}
		case BETA:
		case BETAMod: {
			// On a wrong count nothing is stored, and verify later reports the same key while the
			// level map does not hold exactly one entry.
			if (factors.size() != 1) {
				hError.addError(new SemanticError(_name, Resources
						.getString("CCF_BETA_ERROR"), true));
			} else {
				setModelFactor(1, factors.get(0));
			}
			break;
		}
		case MGL: {
			// MGL numbers factors from 2, so factors a and b go to levels 2 and 3.
			int level = 2;
			for (Expression factor : factors)
				setModelFactor(level++, factor);
			break;
		}
	}
	}

	/**
	 * printDAG and printXML dereference this field, so it must be set before printing.
	 */
	private Expression _distribution = null; // Expression distribution

	public AlbiExpression getDistribution() {
		return _distribution;
	}

	public void setDistribution(Expression distrib) {
		_distribution = distrib;
	}

	private List<AlbiNode> _members = new ArrayList<AlbiNode>();

	public Collection<AlbiNode> getMembers() {
		return Collections.unmodifiableCollection(_members);
	}

	/**
	 * Replaces the whole member list. An unknown id is reported with false and a non-leaf with
	 * true, and only leaf variables are kept.
	 */
	public void setMembers(Collection<String> identifiers,
			Map<String, ? extends AlbiNode> variables, AlbiErrorHandler hError) {
		_members = new ArrayList<AlbiNode>(identifiers.size());
		for (String id : identifiers) {
			AlbiNode variable = variables.get(id);
			if (variable == null)
				hError.addError(new SemanticError(id, "Variable's name unknown",
						false));
			else if (!variable.isLeaf())
				hError.addError(new SemanticError(id,
						"This variable is not a leaf", true));
			else
				_members.add(variable);
		}
	}

	/**
	 * Appends without leaf or duplicate checks.
	 */
	public void addMembers(AlbiNode... members) {
		for (AlbiNode member : members)
			_members.add(member);
	}

	/**
	 * Always returns true, so verify can return its result directly as "error found".
	 */
	private boolean exitVerify(AlbiErrorHandler hError, String keyFormat,
			Object... args) {
		hError.addError(new SemanticError(_name, Resources.formatMsg(keyFormat,
				args), false));
		return true;
	}

	/**
	 * Verifies the validity of this CCF.
	 * 
	 * @param hError
	 *            error handler where to send error messages.
	 * @return true if an error was found, false if this CCF is correct.
	 */
	public boolean verify(AlbiErrorHandler hError) {
		// Each branch returns at its first error, so one call reports at most one problem.
		Expression factor;
		// An unknown type given to setModel leaves the model null.
		if (_model == null)
			return exitVerify(hError, "CCF_MODEL_UNKNOWN", (Object) null);
		switch (_model) {
		case BETA:
		case BETAMod:
			// check factor : number 0 <= beta <= 1
			if (_factors.size() != 1)
				return exitVerify(hError, "CCF_BETA_ERROR");
			// The size check above guarantees exactly one entry. Its level key is not checked.
			factor = _factors.values().iterator().next();
			// A non-constant factor is only checked for presence.
			if (!factor.isConstant()) {
				// nothing to check
			} else {
				double value = factor.getValue();
				if (value > 1.0 || value < 0.0)
					return exitVerify(hError, "CCF_BETA_ERROR_VALUE", value);
			}
			break;

		case MGL:
			// check factors. gamma[i] 0 <= gamma <=1 for i >= 2
			// With no factor, max is 2 and the size check below reports the missing factor.
			int max = _factors.isEmpty() ? 2 : _factors.lastKey().intValue();
			// Factors at levels 2, 3 and 4 give max 4 and size 3, which passes. Levels 2 and 4
			// give size 2, which is not 3, so an error is reported.
			if (_factors.size() != max - 1)
				return exitVerify(hError, "CCF_MGL_ERROR_SIZE", new Object[] {
						new Integer(max), new Integer(_factors.size()) });
			// With size equal to max - 1, a factor at level 1 means some level from 2 to max is
			// empty, and that is reported as a level-1 error.
			if (_factors.get(1) != null)
				return exitVerify(hError, "CCF_MGL_ERROR_LVL1");
			for (int i = 2; i <= max; ++i) {
				factor = _factors.get(i);
				if (factor == null)
					return exitVerify(hError, "CCF_ERROR_NOFACTOR", new Object[] { new Integer(
							i) });
				if (!factor.isConstant()) {
					// nothing to check
				} else {
					double value = factor.getValue();
					if (value > 1.0 || value < 0.0)
						return exitVerify(hError, "CCF_MGL_ERROR_VALUE",
								new Object[] { new Integer(i),
										new Double(value) });
				}
			}
			break;

		case ALPHA:
			// check factors. 0 <= alpha[i]
			// max value of i. (last key since ordered), 1 with no factor so the size check fails
			max = _factors.isEmpty() ? 1 : _factors.lastKey().intValue();
			// Levels must be exactly 1..max. For example, levels 1 and 3 give size 2, which is not
			// 3.
			if (_factors.size() != max)
				return exitVerify(hError, "CCF_ALPHA_ERROR_SIZE", new Object[] {
						new Integer(max), new Integer(_factors.size()) });
			// After the first non-constant factor, later factors are only checked for presence and
			// the sum test is skipped. With 0.5, an expression, then -1, no value error is raised.
			boolean constant = true; // previous values were constants
			double sum = 0.0;
			for (int i = 1; i <= max; ++i) {
				factor = _factors.get(i);
				if (factor == null)
					return exitVerify(hError, "CCF_ERROR_NOFACTOR",
							new Object[] { new Integer(i) });
				if (!constant) {
					continue;
				}
				if (!factor.isConstant()) {
					constant = false;
					continue; // rien a verifier
				}
				double value = factor.getValue();
				if (value < 0.0)
					return exitVerify(hError, "CCF_ALPHA_ERROR_VALUE",
							new Object[] { new Integer(i), new Double(value) });
				sum += value;
			}
			// Every factor was a constant and all are zero, for example 0.0 and 0.0.
			if (constant && sum == 0.0) {
				return exitVerify(hError, "CCF_ALPHA_ERROR_SUM", new Object[] { new Double(
						sum) });
			}
			break;

		case PHI:
			// check factors. 0 <= beta[i] <=1 & sum(beta[i]) = 1
			// max value of i. (last key since ordered), 1 with no factor so the size check fails
			max = _factors.isEmpty() ? 1 : _factors.lastKey().intValue();
			// Same level rule as ALPHA: levels 1..max with no gap.
			if (_factors.size() != max)
				return exitVerify(hError, "CCF_PHI_ERROR_SIZE", new Object[] {
						new Integer(max), new Integer(_factors.size()) });

			// Same constant rule as ALPHA: from the first non-constant beta on, the range and sum
			// checks stop.
			constant = true;
			sum = 0.0;
			for (int i = 1; i <= max; ++i) {
				factor = _factors.get(i);
				if (factor == null)
					return exitVerify(hError, "CCF_ERROR_NOFACTOR",
							new Object[] { new Integer(i) });
				if (!constant) {
					continue;
				}
				if (!factor.isConstant()) {
					constant = false;
					continue;
				}
				double value = factor.getValue();
				// Each constant beta must lie in [0, 1]. A value of 1.2 fails here before any sum
				// is tested.
				if (value < 0.0 || value > 1.0)
					return exitVerify(hError, "CCF_PHI_ERROR_VALUE",
							new Object[] { new Integer(i), new Double(value) });
				sum += value;
			}
			// Constant betas must add up to 1.0 within 1e-9, so that 0.7, 0.2 and 0.1 pass although
			// their double sum is 0.9999999999999999.
			if (constant && Math.abs(sum - 1.0) > 1e-9) {
				return exitVerify(hError, "CCF_PHI_ERROR_SUM", new Object[] { new Double(
						sum) });
			}
			break;
		}

		// No error found for this model.
		return false;
	}

	/**
	 * Writes "ccf name {", the comma-separated member names, "model" with the factors in ascending
	 * level order, "law" with the distribution, and "} ;". Levels are not written, so MGL factors
	 * at levels 2 and 3 appear only as two positional values.
	 */
	public void printDAG(Writer out) throws IOException {
		out.write("ccf ");
		out.write(_name);
		out.write(" {\n");

		out.write("  members ");
		Iterator<AlbiNode> iMembers = _members.iterator();
		while (iMembers.hasNext()) {
			out.write(iMembers.next().getName());
			if (iMembers.hasNext())
				out.write(", ");
		}
		out.write("\n");

		out.write("  model ");
		out.write(_model.getID());
		out.write("(");
		Iterator<Expression> iFactors = _factors.values().iterator();
		while (iFactors.hasNext()) {
			iFactors.next().printDAG(out);
			if (iFactors.hasNext())
				out.write(", ");
		}
		out.write(")\n");

		out.write("  law ");
		_distribution.printDAG(out);
		out.write("\n");

		out.write("  } ;\n");
	}

	public void printXML(Writer out, String indent) throws IOException {
		out.write(indent);
		out.write("<define-CCF-group name='");
		// The name goes through XMLEscape, but the model ID is written as it is.
		out.write(XMLEscape.toXML(_name));
		out.write("' model='");
		out.write(_model.getID());
		out.write("' >\n");

		// Attributes are written one indent level inside the group element.
		PrinterUtility.printXMLAttributes(out, indent + "  ", this);

		String indent1 = indent + "  ";
		String indent2 = indent1 + "  ";

		// display list of members
		out.write(indent1);
		out.write("<members>\n");
		for (AlbiNode member : _members) {
			out.write(indent2);
			out.write("<basic-event name='");
			out.write(XMLEscape.toXML(member.getName()));
			out.write("' />\n");
		}
		out.write(indent1);
		out.write("</members>\n");

		out.write(indent1);
		out.write("<distribution>\n");
		// The distribution is written two levels deep, inside its own element.
		_distribution.printXML(out, indent2);
		out.write(indent1);
		out.write("</distribution>\n");
		// Models other than BETA write every factor with a level attribute inside factors. BETA
		// models write one unlabelled factor element only when exactly one factor is stored, and
		// nothing otherwise.
		if (_model != Type.BETA && _model != Type.BETAMod) {
			String indent3 = indent2 + "  ";
			out.write(indent1);
			out.write("<factors>\n");
			for (Map.Entry<Integer,Expression> factor : _factors.entrySet()) {
				out.write(indent2);
				out.write("<factor level='");
				out.write(factor.getKey().toString());
				out.write("' >\n");
				factor.getValue().printXML(out, indent3);
				out.write(indent2);
				out.write("</factor>\n");
			}
			out.write(indent1);
			out.write("</factors>\n");
		} else if (_factors.size() == 1) {
			// Beta factor
			out.write(indent1);
			out.write("<factor>\n");
			_factors.values().iterator().next().printXML(out, indent2);
			out.write(indent1);
			out.write("</factor>\n");
		}
		// The closing tag uses the caller's indent, matching the opening tag.
		out.write(indent);
		out.write("</define-CCF-group>\n");
	}
}
