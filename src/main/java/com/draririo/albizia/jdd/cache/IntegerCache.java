/*
 * Caches int results on top of the inherited AbstractCache, which supplies key storage, slot
 * hashing, counters and hash_value. allocateData provides one int value per slot. insert stores a
 * value and its keys at a slot index. lookup hashes the keys and compares them, then fills answer
 * on a hit or hash_value on a miss.
 */
package com.draririo.albizia.jdd.cache;

import jdd.util.Allocator;

public class IntegerCache extends AbstractCache {

    public int answer;

    private int[] _out;

    public IntegerCache(String name, int size, int members) {
        super(name, size, members);
    }


    @Override
    protected void allocateData(int size) {
        // A new array of the given slot count replaces the old one, so stored results do not
        // survive a reallocation.
        _out = null;
        _out = Allocator.allocateIntArray(size);
    }

    protected int getOut(int i) {
        return _out[i];
    }

    protected void setOut(int i, int v) {
        _out[i] = v;
    }

    /**
     * forms of insert(...) with an int as the result
     */
    public void insert(int hash, int key1, int value) {
        // The slot is overwritten without checking. Passing the hash_value from a missed lookup on
        // the same keys places the entry where that lookup checks.
        setOut(hash, value);
        setIn(hash, 0, key1);
    }

    public void insert(int hash, int key1, int key2, int value) {
        setOut(hash, value);
        setIn(hash, 0, key1);
        setIn(hash, 1, key2);
    }

    public void insert(int hash, int key1, int key2, int key3, int value) {
        setOut(hash, value);
        setIn(hash, 0, key1);
        setIn(hash, 1, key2);
        setIn(hash, 2, key3);
    }

    /******** LOOKUP *********/
    public final boolean lookup(int key1) {
        // A hit copies the stored int into answer and a miss leaves answer unchanged. Each call
        // updates the inherited access counter and either the hit or the miss count.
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
