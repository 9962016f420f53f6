package com.draririo.albizia.bdd;

/**
 * Handler is handler for the BDD's table events
 * additional data can be bound to the BDD table
 */
public interface Handler {
}
