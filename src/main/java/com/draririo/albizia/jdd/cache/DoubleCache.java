/*
 * Caches double results on top of the inherited AbstractCache, which supplies key storage, slot
 * hashing, counters and hash_value. allocateData adds one double per slot beside the key storage.
 * insert writes a value and its keys into a given slot. lookup hashes the keys and compares them,
 * then either copies the stored double into answer or records the probed slot in hash_value.
 */
package com.draririo.albizia.jdd.cache;

import jdd.util.Allocator;

public class DoubleCache extends AbstractCache {

    public double answer;

    private double[] _out;

    public DoubleCache(String name, int size, int members) {
        super(name, size, members);
    }

    @Override
    protected void allocateData(int size) {
        // The inherited allocation runs first, then a new value array of the same slot count
        // replaces the old one, so stored results do not survive a reallocation.
        super.allocateData(size);
        _out = null;
        _out = Allocator.allocateDoubleArray(size);
    }

    protected double getOut(int i) {
        return _out[i];
    }

    protected void setOut(int i, double v) {
        _out[i] = v;
    }

    /**
     * forms of insert(...) with a double as the result
     */
    public void insert(int hash, int key1, double value) {
        // The slot is not checked and any entry already there is overwritten. hash should be the
        // hash_value from a missed lookup on the same keys.
        setOut(hash, value);
        setIn(hash, 0, key1);
    }

    public void insert(int hash, int key1, int key2, double value) {
        setOut(hash, value);
        setIn(hash, 0, key1);
        setIn(hash, 1, key2);
    }

    public void insert(int hash, int key1, int key2, int key3, double value) {
        setOut(hash, value);
        setIn(hash, 0, key1);
        setIn(hash, 1, key2);
        setIn(hash, 2, key3);
    }

    /******** LOOKUP *********/
    public final boolean lookup(int key1) {
        num_access++;
        int hash = good_hash(key1);

        if (getIn(hash, 0) == key1) {
            hit++;
            answer = getOut(hash);
            return true;
        } else {
            miss++;
            hash_value = hash;

            return false;
        }
    }

    public final boolean lookup(int key1, int key2) {
        num_access++;
        int hash = good_hash(key1, key2);

        if (getIn(hash, 0) == key1 && getIn(hash, 1) == key2) {
            hit++;
            answer = getOut(hash);
            return true;
        } else {
            miss++;
            hash_value = hash;

            return false;
        }
    }

    public final boolean lookup(int key1, int key2, int key3) {
        num_access++;
        int hash = good_hash(key1, key2, key3);

        if (getIn(hash, 0) == key1 && getIn(hash, 1) == key2 && getIn(hash, 2) == key3) {
            hit++;
            answer = getOut(hash);
            return true;
        } else {
            miss++;
            hash_value = hash;

            return false;
        }
    }
}
