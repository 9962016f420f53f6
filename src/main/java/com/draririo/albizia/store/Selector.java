/*
 * Defines how a set of variable names is selected and offers factories for the empty, all,
 * single-name and set-operation selectors. parseSelector turns selector text into a Selector
 * through the Aralia parser and applies it to every variable name of a store.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.parser.aralia.AraliaParser;

import java.io.StringReader;
import java.util.List;
import java.util.Set;

/**
 * The base of all selectors
 */
public abstract class Selector
{
  /**
   * allSet is the set of candidate names and data is the context, a Store when called from
   * parseSelector; problems are reported through hError.
   */
  public abstract Set<String> getSelected(Set<String> allSet, Object data, AlbiErrorHandler hError);
  
  public static Selector createEmptySelector()
  {
    return new AraliaSelectorEmpty();
  }

  public static Selector createAllSelector()
  {
    return new AraliaSelectorAll();
  }

  public static Selector createNamedSelector(String name)
  {
    return new AraliaSelectorName(name);
  }

  public static Selector createUnionSelector(List<Selector> args)
  {
    return new AraliaSelectorOperation(AraliaSelectorOperation.Type.Union, args);
  }

  public static Selector createDiffSelector(List<Selector> args)
  {
    return new AraliaSelectorOperation(AraliaSelectorOperation.Type.Difference, args);
  }

  public static Selector createInterSelector(List<Selector> args)
  {
    return new AraliaSelectorOperation(AraliaSelectorOperation.Type.Intersection, args);
  }

  /**
   * Returns null if the store is not a Store or if parsing or selecting reported any error (an
   * unknown name). Otherwise returns the selected names among all store variables.
   */
  public static Set<String> parseSelector(AlbiStore store, String text)
  {
    if (!(store instanceof Store))
      return null;
    
    // The parser's _result is cast to Selector below, so the parser runs in SELECTOR mode.
    AraliaParser parser = new AraliaParser(new StringReader(text), (Store)store, AraliaParser.SELECTOR);

    AlbiErrorHandler error = new AlbiErrorHandler();
    parser.setErrorHandler("Selector", error);

    parser.parse();

    // Selection is not attempted once parsing has reported an error.
    if (!error.isEmpty())
      return null;

    // The candidates are all variable names of the store, and the store itself is passed as the
    // selection context.
    Set<String> result = ((Selector) parser._result).getSelected(store.getVariables().keySet(), store, error);
    if (!error.isEmpty())
      return null;
    return result;
  }
}
