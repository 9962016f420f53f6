package com.draririo.albizia.store;

/**
 * An object that uses a parameter, registered with Parameter.addUser.
 */
public interface ParameterUser
{
}
