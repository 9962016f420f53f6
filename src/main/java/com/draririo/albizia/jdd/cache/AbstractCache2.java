/*
 * A direct-mapped result cache: every slot holds up to width int keys in one flat array, plus a
 * value of type V in a parallel array that the subclass builds through allocateOut. A lookup
 * hashes its keys to a single slot and compares all of them there. On a miss it leaves that slot
 * in hash_value, so insert can store the computed result where later lookups will look, and a
 * collision simply overwrites the old entry. free_or_grow either empties every slot or, when
 * recent hit statistics qualify, switches to a larger prime-sized table, which also starts out
 * empty.
 */
package com.draririo.albizia.jdd.cache;

import jdd.bdd.CacheBase;
import jdd.bdd.NodeTable;
import jdd.util.Allocator;
import jdd.util.Configuration;
import jdd.util.JDDConsole;
import jdd.util.Options;
import jdd.util.math.Digits;
import jdd.util.math.HashFunctions;
import jdd.util.math.Prime;

public abstract class AbstractCache2<V> extends CacheBase {

    /* computed hash value from previous hash computation */
    public int hash_value;

    /* answer from previous cache access (if successful) */
    public V answer;

    /* used for hashing */
    protected int members, width, cache_size;
    private int cache_bits, shift_bits, cache_mask;

    /* cache space */
    private V[] _out;
    /**
     * Slot i's member m sits at index i * width + m; when member 0 holds -1 the slot is empty.
     */
    private int[] _in;

    /* statistics */
    protected int num_clears, num_grows;
    /**
     * last_hit and last_access copy hit and num_access at the last grow, so may_grow judges only
     * the accesses made since then.
     */
    protected long num_access, hit, miss, last_hit, last_access;

    final static int minimum_cache_size = 32; /* should be a power of two */

    /**
     * Sizes below 32 are raised to 32, and the power of two found for the size is then replaced by
     * the next prime. For example, 32 becomes 37 slots and an _in of 37 * width ints. Both tables
     * must exist before clear_cache marks the slots empty.
     */
    public AbstractCache2(String name, int size, int members) {
        super(name);

        if (size < minimum_cache_size) {
            size = minimum_cache_size;
        }

        this.members = members;
        width = members;
        cache_bits = Digits.closest_log2(size);
        shift_bits = 32 - cache_bits;
        cache_size = (1 << cache_bits);
        cache_mask = cache_size - 1;
        num_grows = 0;

        num_access = 0;
        last_access = 0;
        last_hit = 0;
        miss = 0;
        hit = 0;
        num_clears = 0;

        // make cachesize prime
        cache_size = Prime.nextPrime(cache_size);

        _in = Allocator.allocateIntArray(cache_size * width);
        _out = allocateOut(cache_size);
        clear_cache();
    }

    /**
     * Called from the constructor and on growth with the slot count. Because the constructor calls
     * it, it runs before subclass field initializers.
     */
    protected abstract V[] allocateOut(int size);

    protected V getOut(int i) {
        return _out[i];
    }

    protected void setOut(int i, V v) {
        _out[i] = v;
    }

    protected final int getIn(int i, int member) {
        return _in[i * width + member];
    }

    protected final void setIn(int i, int member, int v) {
        _in[i * width + member] = v;
    }

    protected final void clear_cache() {
        int i = cache_size;

        while (i != 0) {
            i--;
            invalidate(i);
        }
    }

    /* marks entry number of the cachetable as empty */
    protected final void invalidate(int number) {
        setIn(number, 0, -1);
    }

    /* checks whether entry number of the cachetable is in use */
    protected final boolean isValid(int number) {
        return getIn(number, 0) != -1;
    }

    /** 
     * computes estimate of memory usage of this cache
     */
    public long getMemoryUsage() {
        long ret = 0;

        if (_in != null) {
            ret += _in.length * (Integer.SIZE / 8); // assume native is 32 bit....
        }

        return ret;
    }

    /** returns the size of the cachetable */
    public int getSize() {
        return cache_size;
    }

    /** cache may grow if historically performance was good
     */
    protected boolean may_grow() {
        // Growth needs three things, checked in turn: fewer than maxSimplecacheGrows earlier
        // grows, enough accesses since the last grow, and a truncated hit rate above the
        // threshold. With 37 slots and an access threshold of 50, 19 new accesses are enough
        // because 1900 >= 1850. Then 15 hits in 20 accesses give a rate of 75.
        if (num_grows >= Configuration.maxSimplecacheGrows) {
            return false; // not allowed to grow at all....			
        } else {
            long accesses = num_access - last_access;

            if (accesses * 100 < cache_size * Configuration.minSimplecacheAccessToGrow) {
                return false; // not enough accesses to the cache
            } else {
                long hr = hit - last_hit;
                int rate = (int) ((hr * 100.0) / accesses);

                if (rate > Configuration.minSimplecacheHitrateToGrow) {
                    // The baseline moves only when growth is granted, so after a refusal the next
                    // check still counts from the earlier grow.
                    last_hit = hit;
                    last_access = num_access;

                    num_grows++;
                    return true;
                } else {
                    return false; // hitrate too low
                }
            }
        }
    }

    /**
     * invalidates all entries and counts the clear
     */
    public void invalidate_cache() {
        clear_cache();
        num_clears++;
    }

    /** grows the cache if allowed, otherwise clears it */
    public void free_or_grow() {
        if (may_grow()) {
            grow_and_invalidate_cache();
        } else {
            invalidate_cache();
        }
    }

    /** allocates larger, empty tables; old entries are dropped */
    protected void grow_and_invalidate_cache() {
        // increase cache size
        cache_bits++;
        // The power of two is doubled before the next prime is taken, so 37 slots, which came from
        // 32, become 67, which comes from 64.
        shift_bits--;

        cache_size = (1 << cache_bits);

        cache_size = Prime.nextPrime(cache_size);
        cache_mask = cache_size - 1;

        // allocate new tables
        _in = null;
        _in = Allocator.allocateIntArray(cache_size * width);
        _out = null;
        _out = allocateOut(cache_size);

        if (Options.verbose) {
            JDDConsole.out.println("Cache " + getName() + " grown to " + cache_size + " entries");
        }

        // invalidate_cache also increments num_clears, so each grow is counted as a clear as well.
        invalidate_cache();
    }

    /**
     * grows the cache if allowed, otherwise clears it using the node table variant
     */
    public void free_or_grow(NodeTable nt) {
        if (may_grow()) {
            grow_and_invalidate_cache();
        } else {
            invalidate_cache(nt);
        }
    }

    /**
     * clears the cache; the node table is not used here
     */
    public void invalidate_cache(NodeTable nt) {
        // The node table is ignored, so this behaves exactly like invalidate_cache().
        invalidate_cache();
    }

    /** simple hashing function */
    protected final int good_hash(int value) {
        return value % cache_size;
    }

    protected final int good_hash(int i, int j) {
        // Masking off the sign bit before the modulo keeps the slot in 0..cache_size-1 whatever
        // hash_prime returns.
        return (HashFunctions.hash_prime(i, j) & 0x7FFFFFFF) % cache_size;
    }

    protected final int good_hash(int i, int j, int k) {
        return (HashFunctions.hash_prime(i, j, k) & 0x7FFFFFFF) % cache_size;
    }

    /* how full is the cache ? */
    public double computeLoadFactor() {
        if (_in == null) {
            return 0.0;
        }

        int i, bins;

        for (i = 0, bins = 0; i < cache_size; i++) {
            if (isValid(i)) {
                bins++;
            }
        }

        // Integer division truncates to two decimals: 20 valid slots out of 37 give 200000 / 37 =
        // 5405, shown as 54.05.
        return ((bins * 10000) / (cache_size)) / 100.0;
    }

    /* percentage of accesses that were hits */
    public double computeHitRate() {
        if (num_access == 0) {
            return 0.0;
        }

        // 15 hits in 20 accesses give 150000 / 20 = 7500, returned as 75.0.
        return ((int) ((hit * 10000) / (num_access))) / 100.0;
    }

    public long getAccessCount() {
        return num_access;
    }

    public int getCacheSize() {
        return cache_size;
    }

    public int getNumberOfClears() {
        return num_clears;
    }

    public int getNumberOfPartialClears() {
        // Always 0, which matches the fixed "/0" printed by showStats.
        return 0;
    }

    public int getNumberOfGrows() {
        return num_grows;
    }

    public void showStats() {
        if (num_access != 0) {
            JDDConsole.out.print(getName() + "-cache ");
            JDDConsole.out.print("ld=" + computeLoadFactor() + "% ");
            JDDConsole.out.print("sz=");
            Digits.printNumber1024(cache_size);
            JDDConsole.out.print("accs=");
            Digits.printNumber1024(num_access);
            JDDConsole.out.print("clrs=" + num_clears + "/0 ");
            JDDConsole.out.print("hitr=" + computeHitRate() + "% ");

            if (num_grows > 0) {
                JDDConsole.out.print("grws=" + num_grows + " ");
            }

            JDDConsole.out.println();
        }
    }

    /******** INSERT *********/
    public void insert(int hash, int key1, V value) {
        // The slot is not checked, so whatever entry is there gets overwritten. Writing key1 to
        // member 0 is what makes the slot valid, so hash should be the hash_value left by a missed
        // lookup on the same keys.
        this.setOut(hash, value);
        this.setIn(hash, 0, key1);
    }

    public void insert(int hash, int key1, int key2, V value) {
        this.setOut(hash, value);

        this.setIn(hash, 0, key1);
        this.setIn(hash, 1, key2);
    }

    public void insert(int hash, int key1, int key2, int key3, V value) {
        this.setOut(hash, value);

        this.setIn(hash, 0, key1);
        this.setIn(hash, 1, key2);
        this.setIn(hash, 2, key3);
    }

    /******** LOOKUP *********/
    public final boolean lookup(int key1) {
        // A hit copies the stored value into answer, while a miss leaves answer as it was. Either
        // way the counters feed computeHitRate and may_grow.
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
        // The slot comes from hashing both keys, so insert must use the two-key form to land where
        // this lookup checks.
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
