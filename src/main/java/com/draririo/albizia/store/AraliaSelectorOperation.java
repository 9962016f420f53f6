package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Set operation on the names of its arguments. A difference keeps the names of the first
 * argument that no other argument selects.
 */
public class AraliaSelectorOperation extends Selector
{
  public enum Type
  {
    Union,
    Difference,
    Intersection
  };

  Type _type;
  List<Selector> _args;

  public AraliaSelectorOperation(Type type, List<Selector> args)
  {
    _type = type;
    _args = args;
  }

  public Set<String> getSelected(Set<String> allSet, Object data, AlbiErrorHandler hError)
  {
    // Every argument is evaluated, so each unknown name is reported.
    Set<String> result = null;
    for (Selector arg : _args)
    {
      Set<String> names = arg.getSelected(allSet, data, hError);
      if (result == null)
        result = new LinkedHashSet<String>(names);
      else
        switch (_type)
        {
          case Union:
            result.addAll(names);
            break;
          case Difference:
            result.removeAll(names);
            break;
          case Intersection:
            result.retainAll(names);
            break;
        }
    }
    if (result == null)
      result = new LinkedHashSet<String>();
    return result;
  }
}
