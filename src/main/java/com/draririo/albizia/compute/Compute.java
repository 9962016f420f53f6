/*
 * Holds the shared state of a compute object: string properties, a sorted set of time points, a
 * singular-points flag and an error handler. Typed getters parse a property string and cache the
 * parsed value per key, and setProperty drops that cached value so the next read parses again. The
 * error and warning methods format a resource key and add an ErrorCompute to the same handler that
 * verify reads. verify adds messages for missing or negative times, then reports whether the
 * handler is empty.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCompute;
import com.draririo.albizia.api.AlbiErrorDefault;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The abstract implementation of a Albizia object. This class implements basic methods like back annotation of properties, error handling and the
 * time definition.
 */

public abstract class Compute implements AlbiCompute, AlbiProperties {
    /**
     * A table keeping the encode properties.
     */
    protected Map<String, String> _properties;

    /**
     * A table keeping the decode properties.
     */

    protected Map<String, Object> _decodeProperties;

    {
        _properties = new HashMap<String, String>();
        _decodeProperties = new HashMap<String, Object>();
    }

    @Override
    public void setProperty(String key, String value) {
        if (value == null) {
            _properties.remove(key);
        } else {
            _properties.put(key, value);
        }

        // The cached value is dropped even when the key is removed, so the next typed read falls
        // back to the default instead of returning the old value.
        _decodeProperties.remove(key);
    }

    @Override
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        Object decode = _decodeProperties.get(key);

        if (decode != null) {
            // The cache is shared by all typed getters, so a key must always be read through the
            // same getter or this cast throws ClassCastException.
            return (Boolean) decode;
        }

        boolean result = defaultValue;
        String value = _properties.get(key);

        if (value != null) {
            // Any text other than "true" in any case gives false rather than the default, so "yes"
            // reads as false.
            result = value.equalsIgnoreCase("true");
        }

        // The default is cached too, so a later call with a different default still returns the
        // first result until setProperty clears the key.
        _decodeProperties.put(key, result);

        return result;
    }

    @Override
    public int getIntegerProperty(String key, int defaultValue) {
        Object decode = _decodeProperties.get(key);

        if (decode != null) {
            return (Integer) decode;
        }

        int result = defaultValue;
        String value = _properties.get(key);

        if (value != null) {
            // Integer.decode accepts prefixes, so "0x1F" gives 31 and "010" gives 8. A malformed
            // value throws NumberFormatException before anything is cached.
            result = Integer.decode(value);
        }

        _decodeProperties.put(key, result);

        return result;
    }

    @Override
    public double getDoubleProperty(String key, double defaultValue) {
        Object decode = _decodeProperties.get(key);

        if (decode != null) {
            return (Double) decode;
        }

        double result = defaultValue;
        String value = _properties.get(key);

        if (value != null) {
            try {
                result = Double.parseDouble(value);

            } catch (NumberFormatException e) {
                // Nothing to do, keep the default value
            }
        }

        // An unparsable value caches the default, so the same key keeps returning it until
        // setProperty clears the key.
        _decodeProperties.put(key, result);

        return result;
    }

    /**
     * The time definition.
     */

    protected TreeSet<Double> _times = null;

    @Override
    public void setTimes(Set<Double> times) {
        // The set is copied into a TreeSet, so later changes to the caller's set have no effect
        // here. Duplicates are merged and the times are sorted in ascending order.
        _times = new TreeSet<Double>(times);
    }

    @Override
    public void addTimes(Double... times) {
        if (_times == null) {
            _times = new TreeSet<Double>();
        }

        // Times are merged into any existing set, so {1.0} plus (0.5, 1.0) gives {0.5, 1.0}.
        _times.addAll(Arrays.asList(times));
    }

    @Override
    public SortedSet<Double> getTimes() {
        // Null stays null so that callers and verify can tell that no times were ever set.
        // Otherwise callers get a read-only view of the set.
        return (_times == null) ? null : Collections.unmodifiableSortedSet(_times);
    }

    protected boolean _addSingularPoints = false;

    @Override
    public void setAddSingularPoints(boolean addSingularPoints) {
        _addSingularPoints = addSingularPoints;
    }

    @Override
    public boolean isAddSingularPoints() {
        return _addSingularPoints;
    }

    /**
     * The errors.
     */
    {
        _errors = new AlbiErrorHandler();
    }

    protected AlbiErrorHandler _errors;

    /**
     * An error that refers to an Albizia object.
     */
    protected static class ErrorCompute extends AlbiErrorDefault {
        public ErrorCompute(String msg) {
            this(msg, true);
        }

        public ErrorCompute(String msg, boolean isError) {
            super(msg, isError);
        }

        @Override
        public String getCurrent() {
            return "<compute>";
        }
    }

    /**
     * Adds an error message to the error handler. The message key has to be resolved using the resources.
     */
    protected void error(String key, Object... params) {
        String msg = Resources.formatMsg(key, params);
        _errors.addError(new ErrorCompute(msg, true));
    }

    /**
     * Adds a warning message to the error handler. The message key has to be resolved using the resources.
     */
    protected void warning(String key, Object... params) {
        String msg = Resources.formatMsg(key, params);
        _errors.addError(new ErrorCompute(msg, false));
    }

    @Override
    public AlbiErrorHandler getErrorHandler() {
        return _errors;
    }

    @Override
    public boolean verify() {
        if ((_times == null) || (_times.size() == 0)) {
            error("MSG_NO_TIME");
        } else if (_times.first() < 0.0) {
            error("MSG_TIME_NEG");
        }
        return _errors.isEmpty();
    }
}
