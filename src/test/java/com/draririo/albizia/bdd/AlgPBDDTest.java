package com.draririo.albizia.bdd;

import junit.framework.TestCase;

/**
 * AlgPBDD tests
 *
 */
public class AlgPBDDTest extends TestCase {
   /** Returns an instance of an AlgBDD initialized with given table */
   protected AlgBDD createAlgBDD(BDDTable table) {
      return new AlgBDD(table);
   }

   /** Test the deadnode counter in BDDTable
    */
   public void testDeadnodeCounter() {
      // Every test builds its own table, so node counts and dead-node counts start from a fresh
      // state.
      BDDTable table = new BDDTable(true);
      AlgPBDD bdd = new AlgPBDD(table);
      int v2 = bdd.createVar(1);
      int v3 = bdd.createVar(2);
      // The result of and() is not referenced, yet the next assertion expects zero dead nodes, so
      // a fresh unreferenced node is not counted as dead.
      int dum = bdd.and(v3, v2, (short) 3);
      // At start, no dead nodes
      assertEquals("No dead nodes at start", 0, table.getDeadNodes());
      // Refing a node should not make a dead node
      table.ref(dum);
      assertEquals("Still no dead nodes", 0, table.getDeadNodes());
      // Derefing it leaves one dead node
      table.deref(dum);
      // The reference count drops back to zero here, and only this transition counts the node as
      // dead.
      assertEquals("One dead node", 1, table.getDeadNodes());
      // Derefing a deferenced node does not changes anything
      table.deref(dum);
      // A second deref of a node that is already dead must not count it twice.
      assertEquals("Still one dead node", 1, table.getDeadNodes());
      // Just to be sure that the worklist stack is processed correctly
      assertEquals("Workset stack should be empty", 0, table.work_stack_tos);

   }

   /** Test the garbage collection of unreferenced nodes and of nodes kept
    * on the work stack.
    */
   public void testGarbageCollections() {
      BDDTable table = new BDDTable(true);
      AlgPBDD bdd = new AlgPBDD(table);
      int v1 = bdd.createVar(1);
      int v2 = bdd.createVar(2);
      int v3 = bdd.createVar(3);
      int g1 = bdd.and(v3, v2, (short) 3);
      // Only g2 is referenced; g1 survives the next gc because g2 still points to it.
      int g2 = table.ref(
            bdd.or(g1, v1, (short) 3));
      assertEquals("Should not free g2", 0, table.gc());
      table.deref(g2);
      // Releasing g2 makes g1 unreachable as well, so one collection frees both nodes.
      assertEquals("Should free g2 thus also g1 (recursive dep)",
            2, table.gc());
      // Pushing a node on the work stack protects it from gc without touching its reference count.
      int tmp = table.work_stack[table.work_stack_tos++] =
         bdd.and(v1, v2, (short) 3);
      assertEquals("Should not free tmp ", 0, table.gc());
      assertTrue("Intermediate node not garbage collected", table.isValid(tmp));
      // Popping the entry leaves tmp unprotected, so the next gc reclaims it.
      table.work_stack_tos--;
      assertEquals("Should free tmp ", 1, table.gc());
      assertFalse("Previously intermediate node garbage collected",
            table.isValid(tmp));
   }

   /** Test the operations and not and or. Firs we check the canonicity on a
    * function of and or not operator then we check the number of nodes in each
    * built BDD
    */
   public void testOperationOrAndNot() {
      BDDTable table = new BDDTable(true);
      AlgPBDD bdd = new AlgPBDD(table);

      int v1 = bdd.createVar(1);
      int v2 = bdd.createVar(2);

      // Builds some not nodes
      int nv1 = table.ref(bdd.not(v1));
      int nv2 = table.ref(bdd.not(v2));

      int n1 =
         table.ref(bdd.and(v1, v2, (short) 3));
      int orn12 = table.ref(
            bdd.or(nv1, nv2, (short) 3));
      int n2 = table.ref(bdd.not(orn12));

      // De Morgan: not(or(not v1, not v2)) is and(v1, v2), and a canonical table must return the
      // same node index for both.
      assertEquals("BDD canonicity (and/or/not)", n1, n2);

      // Just to be sure that the worklist stack is processed correctly
      assertEquals("Workset stack should be empty", 0, table.work_stack_tos);

      // The terminals hold no decision node, so they count 0.
      assertEquals("NodeCount (0)",
            0, table.nodeCount(table._zero));
      assertEquals("NodeCount (1)",
            0, table.nodeCount(table._one));
      assertEquals("NodeCount (v)",
            1, table.nodeCount(v1));
      // not(v) counts the same single node as v, so negation adds no node.
      assertEquals("NodeCount (not(v))",
            1, table.nodeCount(nv2));
      assertEquals("NodeCount (and)",
            2, table.nodeCount(n1));
   }

   /** Test the operation xor. This test compares the "native" xor operation
    * with xor realised with and, or and not operations in order to check the
    * canonicity and then check the number node in the resulting function.
    */
   public void testOperationXor() {
      BDDTable table = new BDDTable(true);
      AlgPBDD bdd = new AlgPBDD(table);

      int v1 = bdd.createVar(1);
      int v2 = bdd.createVar(2);

      // Builds some not nodes
      int nv1 = table.ref(bdd.not(v1));
      int nv2 = table.ref(bdd.not(v2));

      // Builds an xor as:   x1 = (v1 & !v2) | (v2 & !v1)
      int h1 =
         table.ref(bdd.and(v1, nv2, (short) 3));
      int h2 =
         table.ref(bdd.and(v2, nv1, (short) 3));
      // h1 and h2 are released once x1 holds the result, leaving only x1 referenced.
      int x1 = table.ref(bdd.or(h1, h2, (short) 3));
      table.deref(h1);table.deref(h2);

      // Builds an xor using the xor primitive
      int x2 = table.ref(bdd.xor(v1, v2, (short) 3));

      // The xor built by hand must be the very same node as the primitive xor.
      assertEquals("BDD canonicity (xor)", x1, x2);
      // The xor of two variables needs one node per variable: 2.
      assertEquals("NodeCount (xor)",
            2, table.nodeCount(x2));
   }

   /** Test the iff operation. If checks the canonicity a function (and only
    * one function) built using the and/or/not operations and the iff one
    */
   public void testOperationIff() {
      BDDTable table = new BDDTable(true);
      AlgPBDD bdd = new AlgPBDD(table);

      int v1 = bdd.createVar(1);
      int v2 = bdd.createVar(2);

      // Builds an iff as:   b1 = (v1 & v2) | (!v1 & !v2)
      int n1 =
         table.ref(bdd.and(v1, v2, (short) 3));
      // The inner and() and not() results are not referenced; they are held only while or() runs.
      int b1 =
       table.ref(bdd.or(n1, bdd.and(bdd.not(v1), bdd.not(v2),
                  (short) 3), (short) 3));

      // Compare it to iff primitive of the table
      int b2 = bdd.biimp(v1,v2, (short) 3);

      assertEquals("BDD canonicity (iff)", b1, b2);
   }

   /** Test the nand operation. If checks the canonicity a function (and only
    * one function) built using the and/not operations and the nand one
    */
   public void testOperationNAnd() {
      BDDTable table = new BDDTable(true);
      AlgPBDD bdd = new AlgPBDD(table);

      int v1 = bdd.createVar(1);
      int v2 = bdd.createVar(2);

      // Builds a nand (1)
      int a1 = table.ref(bdd.and(v1, v2, (short) 3));
      int na1 = table.ref(bdd.not(a1));
      // a1 is released once its negation is referenced, since only na1 is compared.
      table.deref(a1);

      // Builds a nand (2) using the nand primitive
      int na2 = table.ref(bdd.nand(v1, v2, (short) 3));
      assertEquals("BDD canonicity (nand)", na1, na2);
   }

   /** Test the nor operation. If checks the canonicity a function (and only
    * one function) built using the or/not operations and the nor one
    */
   public void testOperationNOr() {
      BDDTable table = new BDDTable(true);
      AlgPBDD bdd = new AlgPBDD(table);

      int v1 = bdd.createVar(1);
      int v2 = bdd.createVar(2);

      // Builds a nor (1)
      int o1 = table.ref(bdd.or(v1, v2, (short) 3));
      int no1 = table.ref(bdd.not(o1));
      table.deref(o1);

      // Builds a nor (2) using the nor primitive
      int no2 = table.ref(bdd.nor(v1, v2, (short) 3));

      assertEquals("BDD canonicity (nor)", no1, no2);

      // Just to be sure that the worklist stack is processed correctly
      assertEquals("Workset stack should be empty", 0, table.work_stack_tos);
   }

   /** Compares native operations with operations using ITE 
    */
   public void testOperationITE() {
      BDDTable table = new BDDTable(true);
      AlgPBDD bdd = new AlgPBDD(table);

      int v1 = bdd.createVar(1);
      int v2 = bdd.createVar(2);

      // ite(f, g, h) means "if f then g else h", so and(a, b) is ite(a, b, 0) and or(a, b) is
      // ite(a, 1, b). Canonicity lets equal functions be compared as plain ints.
      assertEquals("jdd.and(v1,v2) != jdd.ite(v1,v2,0)",
            bdd.and(v1, v2, (short) 3),
            bdd.ite(v1, v2, table._zero, (short) 3));
      assertEquals("jdd.and(v2,v1) != jdd.ite(v2,v1,0)",
            bdd.and(v2, v1, (short) 3),
            bdd.ite(v2, v1, table._zero, (short) 3));
      assertEquals("jdd.or(v1,v2) != jdd.ite(v1,1,v2)",
            bdd.or(v1, v2, (short) 3),
            bdd.ite(v1, table._one, v2, (short) 3));
      assertEquals("jdd.or(v2,v1) != jdd.ite(v2,1,v1)",
            bdd.or(v2, v1, (short) 3),
            bdd.ite(v2, table._one, v1, (short) 3));
      assertEquals("jdd.xor(v1,v2) != jdd.ite(v1,jdd.not(v2), v2)",
            bdd.xor(v1, v2, (short) 3),
            bdd.ite(v1, bdd.not(v2), v2, (short) 3));
      assertEquals("jdd.xor(v2,v1) != jdd.ite(v2,jdd.not(v1), v1)",
            bdd.xor(v2, v1, (short) 3),
            bdd.ite(v2, bdd.not(v1), v1, (short) 3));
      // This ite call takes no cache argument, unlike the others.
      assertEquals("jdd.not(v1) != jdd.ite(v1,0, 1 )",
            bdd.not(v1),
            bdd.ite(v1, table._zero, table._one));
      assertEquals("jdd.nor(v1,v2) != jdd.ite(v1, 0, jdd.not(v2))",
            bdd.nor(v1, v2, (short) 3),
            bdd.ite(v1, table._zero, bdd.not(v2), (short) 3));
      assertEquals("jdd.nor(v2,v1) != jdd.ite(v2, 0, jdd.not(v1))",
            bdd.nor(v2, v1, (short) 3),
            bdd.ite(v2, table._zero, bdd.not(v1), (short) 3));
      assertEquals("jdd.biimp(v1,v2) != jdd.ite(v1,v2, jdd.not(v2))",
            bdd.biimp(v1, v2, (short) 3),
            bdd.ite(v1, v2, bdd.not(v2), (short) 3));
      assertEquals("jdd.biimp(v2,v1) != jdd.ite(v2,v1, jdd.not(v1))",
            bdd.biimp(v2, v1, (short) 3),
            bdd.ite(v2, v1, bdd.not(v1), (short) 3));
      assertEquals("jdd.nand(v1,v2) != jdd.ite(v1,jdd.not(v2), 1 )",
            bdd.nand(v1, v2, (short) 3),
            bdd.ite(v1, bdd.not(v2), table._one, (short) 3));
      assertEquals("jdd.nand(v2,v1) != jdd.ite(v2,jdd.not(v1), 1 )",
            bdd.nand(v2, v1, (short) 3),
            bdd.ite(v2, bdd.not(v1), table._one, (short) 3));

      // Just to be sure that the worklist stack is processed correctly
      assertEquals("Workset stack should be empty", 0, table.work_stack_tos);
   }
}
