package com.draririo.albizia.bdd.examples;

import jdd.bdd.BDD;

/**
 * Example of basic use of BDD.
 * <ul>
 * <li>How to create a BDD using reference.</li>
 * <li>How to use debug API.</li>
 * </ul>
 * 
 */
public class CreateBDD1A {


  public static void main(String[] args) {

    BDD bdd = new BDD(1000, 100);

    int v1 = bdd.createVar();
    int v2 = bdd.createVar();
    int v3 = bdd.createVar();

    // tmp1 = v1 AND v2
    int tmp1 = bdd.ref(bdd.and(bdd.ref(v1), bdd.ref(v2)));
    bdd.deref(v1);
    bdd.deref(v2);

    // f1 = (v1 AND v2) OR v3
    int f1 = bdd.ref(bdd.or(tmp1, bdd.ref(v3)));
    bdd.deref(tmp1);
    bdd.deref(v3);

    // display bdd
    System.out.println("!-----------------------------------------");
    System.out.println("!      f1 = (v1 AND v2) OR v3            -");
    System.out.println("!-----------------------------------------");

    System.out.println("");

    System.out.print("bdd.print(f-);");
    bdd.print(f1);
    System.out.println("");

    System.out.println("bdd.printSet(f-);");
    bdd.printSet(f1);

    System.out.println("bdd.printCubes(f-);");
    bdd.printCubes(f1);

    // free BDD
    bdd.deref(f1);
    bdd.cleanup();
  }

}
