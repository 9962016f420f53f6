/*
 * Wraps an expression under a name so formulas can refer to it: evaluation, flag propagation and
 * value clearing are forwarded to the wrapped value. It prints itself as a 'parameter set' DAG
 * line or a define-parameter XML element, and it also keeps a label, attributes and a list of
 * registered ParameterUser objects.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.parser.XMLEscape;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class Parameter extends Expression implements AlbiParameter
{
  String _name;
  Expression _value;
  private String _label;
  private Map<String, String>  _attributes;

  /**
   * Without a given value the parameter holds the constant 0.0.
   */
  public Parameter(String name)
  {
    _name = new String(name);
    _value = new ExpressionConstant(0.0);
  }

  public Parameter(String name, Expression value)
  {
    _name = new String(name);
    _value = value;
  }

  public String getName()
  {
    return _name;
  }

  public AlbiExpression getExpression()
  {
    return _value;
  }

  public void setValue(Expression value)
  {
    _value = value;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String lbl)
  {
    _label = lbl;
  }

  /**
   * Returns the internal map, '#' keys included, or null when none was added; unlike Node, no
   * filtered copy is made.
   */
  public Map<String, String> getAttributes()
  {
    return _attributes;
  }

  public void addAttribute(String attr, String val)
  {
    if (_attributes == null)
      _attributes = new TreeMap<String, String>(); 
    _attributes.put(attr, val);
  }

  public String getAttribute(String nameAttr)
  {
    if (_attributes == null)
      return null;
    return _attributes.get(nameAttr);
  }

  /**
   * Duplicates are allowed, and removeUser drops only the first entry equal to its argument.
   */
  List<ParameterUser> _users = new ArrayList<ParameterUser>();
  
  public void addUser(ParameterUser user)
  {
    _users.add(user);
  }
  
  public void removeUser(ParameterUser user)
  {
    _users.remove(user);
  }

  /**
   * The wrapped value receives the flag only when propag is true, so a non-propagating call marks
   * the parameter alone.
   */
  public void setFlag(int value, boolean propag)
  {
    super.setFlag(value, propag);
    if (propag)
      _value.setFlag(value, propag);
  }

  /**
   * Clears the value state of both this parameter and the wrapped expression together.
   */
  public void clearValue()
  {
    super.clearValue();
    _value.clearValue();
  }

  /**
   * The parameter's value is whatever the wrapped expression returns from getValue at this moment.
   */
  public double evaluate()
  {
    return _value.getValue();
  }

  public boolean withSensibility()
  {
    return false;
  }
  
  public void playSensibility(Random random)
  {
    // no sensitivity no playing
  }

  public void printDAG(Writer out) throws IOException
  {
    out.write("parameter set ");
    out.write(_name);
    out.write(" "); 
    _value.printDAG(out);
    out.write(";\n");
  }

  public void printXML(Writer out, String indent) throws IOException
  {
    out.write(indent);
    out.write("<define-parameter name='");
    out.write(XMLEscape.toXML(_name));
    out.write("'>\n");
    
    PrinterUtility.printXMLAttributes(out, indent+"  ", this);
    
    _value.printXML(out, indent+"  ");
    out.write(indent);
    out.write("</define-parameter>\n");
  }
}
