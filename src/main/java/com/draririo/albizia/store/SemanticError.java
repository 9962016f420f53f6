/*
 * An error or warning that passes !warning to the base class and keeps the name of the current
 * item.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorDefault;

public class SemanticError extends AlbiErrorDefault
{
  String _cur;

  public SemanticError(String cur, String msg, boolean warning)
  {
    super(msg, !warning);
    _cur = cur;
  }
  
  public String getCurrent()
  {
    return _cur;
  }
}
