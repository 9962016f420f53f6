package com.draririo.albizia.bdd;

/**
 * BDDTABLE mean Bdd's Node Table
 * <p>
 * Contains all BDDNodes of the factory
 * <p>
 * BDDTABLESTAT extands BDDTABLE by adding statistical infos
 */
public class BDDTableStat extends BDDTable {
    /**
     * count the number of accesses to the hashtable
     */
    protected long stat_hashtable_count;

    /**
     * count the number of GC
     */
    protected int stat_gc_count;

    /**
     * count the number of freed nodes of the garbage collectors
     */
    protected long stat_gc_freed;

    /**
     * time spent by garbage collector
     */
    protected long stat_gc_time;

    /**
     * time spent into allocated new pages for the table
     */
    protected long stat_grow_time;

    /**
     * time spent into warning BDDs
     */
    protected long stat_notify_time;

    /**
     * garbage
     *
     * @return number of collected nodes
     */
    @Override
    public int gc() {
        // Only the wall-clock time of super.gc() is added to stat_gc_time, in milliseconds.
        long time = System.currentTimeMillis();
        stat_gc_count++;
        int new_free = super.gc();

        // This is a long, so summing the int result of many collections does not overflow.
        stat_gc_freed += new_free;
        stat_gc_time += System.currentTimeMillis() - time;

        return new_free;
    }

    /**
     * add a BBDNode to the Table : First, look to existing in the hashtable ; otherwise, in case of creation, allocate a new node
     *
     * @param v
     * @param f0
     * @param f1
     * @return index in nodetable
     */
    @Override
    public int add(short v, int f0, int f1) {
        // Every call is counted, whether the node already exists or a new one is allocated.
        stat_hashtable_count++;

        return super.add(v, f0, f1);
    }

    /**
     * add Pages into node's table to allow new BDDNodes creation
     *
     * @return the result of BDDTable.addPage()
     */
    @Override
    protected boolean addPage() {
        long time = System.currentTimeMillis();
        boolean result = super.addPage();
        // The grow time is added even when addPage() returns false.
        stat_grow_time += System.currentTimeMillis() - time;
        return result;
    }

    /**
     * show statistics
     */
    @Override
    public void showStats() {
        System.out.println("NT nodes/free/#grow/grow-time/dead/root: " + _nodes_stored + "/" + _nodes_free + "/" + getPageNbr() + "/" + stat_grow_time + "/" + _nodes_dead + "/" + countRootNodes());
        super.showStats();
        System.out.println("HT chain/access: " + stat_hashtable_hit + "/" + stat_hashtable_count);
        System.out.println("GC #times/#freed/gc-time: " + stat_gc_count + "/" + stat_gc_freed + "/" + stat_gc_time);
    }

    /**
     * count all root BDDNodes
     *
     * @return # root BDDNodes
     */
    @Override
    public int countRootNodes() {
        int c = 0;
        // Scans every slot up to _nodes_max. A slot counts as a root when it is valid and its
        // reference count is positive but not 0xFFF.
        for (int i = 0; i < _nodes_max; i++)
            if (isValid(i) && (getRef(i) > 0) && (getRef(i) != REF_MAX))
                c++;
        return c;
    }

    /**
     * clear the table and reset the statistics
     */
    @Override
    public void clear() {
        super.clear();
        // Resets the GC, grow and hashtable counters after the base table has been cleared.
        this.stat_gc_time = this.stat_gc_freed = this.stat_grow_time = this.stat_notify_time = 0;
        this.stat_hashtable_count = this.stat_hashtable_hit = 0;
        this.stat_gc_count = 0;
    }
}
