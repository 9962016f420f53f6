package com.draririo.albizia.bdd;

/**
 * Interface for managing the execution of a processing.
 *
 */
public interface BDDController {
  /**
   * Request to stop the current processing
   */
  boolean requestStop();

}
