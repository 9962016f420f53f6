package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Selects every name, in the order of allSet.
 */
public class AraliaSelectorAll extends Selector
{
  public Set<String> getSelected(Set<String> allSet, Object data, AlbiErrorHandler hError)
  {
    return new LinkedHashSet<String>(allSet);
  }
}
