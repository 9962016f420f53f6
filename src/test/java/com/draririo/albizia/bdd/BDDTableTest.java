package com.draririo.albizia.bdd;

import java.util.Properties;

import junit.framework.TestCase;

/**
 * Tests for the data access of BDDTable nodes
 */
public class BDDTableTest extends TestCase {

    public void testAccessData() {

        BDDTable nt = new BDDTable();

        int i_bdd = nt.ref(nt.add((short) 1, 0, 1));

        assertEquals(1, nt.getVar(i_bdd));
        assertEquals(0, nt.getF0(i_bdd));

        assertEquals(1, nt.getF1(i_bdd));

        assertEquals(1, nt.getRef(i_bdd));

        System.out.println("ChangeType");

        // getType setType
        nt.setType(i_bdd, '\u0001');

        assertEquals(1, nt.getType(i_bdd));

        // setFlag testIsFlag unsetFlag
        System.out.println("ChangeFlag");

        nt.testSetFlag(i_bdd);

        assertEquals(true, nt.testIsFlag(i_bdd));

        nt.testUnsetFlag(i_bdd);

        assertEquals(false, nt.testIsFlag(i_bdd));

        // ref / deref : we dont test deletion , otherwise we must test gc(), mark(), sweep()
        nt.ref(i_bdd);

        assertEquals(2, nt.getRef(i_bdd));

        nt.deref(nt.deref(i_bdd));

        assertEquals(0, nt.getRef(i_bdd));

    }

    /**
     * When no node is free, a gc runs, then a page is added; past MaxPage pages the table throws
     * the OutOfMemoryError the handlers catch.
     */
    public void testFullTable() {
        Properties properties = new Properties();
        properties.put(BDDTable.class.getName() + ".MaxPage", "2");
        BDDTable nt = new BDDTable(false);
        nt.initialise(properties);

        // every node is referenced, so the gc frees none
        for (int v = 1; v < 2 * BDDTable.PAGE_SIZE; v++)
            nt.ref(nt.add((short) v, 0, 1));
        assertEquals(2, nt.getPageNbr());

        try {
            nt.add((short) 0, 0, 1);
            fail("No OutOfMemoryError past MaxPage");
        } catch (OutOfMemoryError expected) {
        }
    }

}
