/*
 * Each call returns a new, empty TreeSet and ignores allSet, data and the error handler.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;

import java.util.Set;
import java.util.TreeSet;

/**
 * Selects no name.
 */
public class AraliaSelectorEmpty extends Selector
{
  public Set<String> getSelected(Set<String> allSet, Object data, AlbiErrorHandler hError)
  {
    return new TreeSet<String>();
  }
}
