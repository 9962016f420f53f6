package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Selects one name. A name missing from allSet is reported and selects nothing.
 */
public class AraliaSelectorName extends Selector
{
  String _name;

  public AraliaSelectorName(String name)
  {
    _name = name;
  }

  public Set<String> getSelected(Set<String> allSet, Object data, AlbiErrorHandler hError)
  {
    Set<String> result = new LinkedHashSet<String>();
    if (allSet.contains(_name))
      result.add(_name);
    else
      hError.addError(new SemanticError(_name, "Variable's name unknown", false));
    return result;
  }
}
