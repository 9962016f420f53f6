package com.draririo.albizia.bdd.examples;

import jdd.zdd.ZDD;

/**
 * Example of basic use of ZDD.
 * How to create a ZDD using code using jdd API.
 * 
 */
public class CreateZBDD1A {

  public static void main(String[] args) {

    ZDD zbdd = new ZDD(1000, 100);

    int a = zbdd.createVar();
    int b = zbdd.createVar();
    int c = zbdd.createVar();

    // ab
    int zab = zbdd.ref(zbdd.change(zbdd.single(b), a));

    System.out.println("\nbdd.print(ab);");
    zbdd.print(zab);
    zbdd.printSet(zab);
    zbdd.printCubes(zab);
    
    // bc
    int zbc = zbdd.ref(zbdd.change(zbdd.single(c), b));

    System.out.println("\nbdd.print(bc);");
    zbdd.print(zbc);
    zbdd.printSet(zbc);
    zbdd.printCubes(zbc);

    // ab U bc
    int zu = zbdd.union(zab, zbc);

    System.out.println("\nbdd.print(ab U bc);");
    zbdd.print(zu);
    zbdd.printSet(zu);
    zbdd.printCubes(zu);

    // subset1(ab U bc, b)  
    int zv = zbdd . subset1(zu, b);

    System.out.println("\nbdd.print(subset1(ab U bc, b));");
    zbdd.print(zv);
    zbdd.printSet(zv);
    zbdd.printCubes(zv);

    zbdd.deref(zv);

    // subset0(ab U bc, c)  
    int zv0 = zbdd . subset0(zu, c);

    System.out.println("\nbdd.print(subset0(ab U bc, c));");
    zbdd.print(zv0);
    zbdd.printSet(zv0);
    zbdd.printCubes(zv0);

    zbdd.deref(zv0);

    // union(ab U bc, c)  
    int zv1 = zbdd . union(zu, zbdd.single(c));

    System.out.println("\nbdd.print(union(ab U bc, c));");
    zbdd.print(zv1);
    zbdd.printSet(zv1);
    zbdd.printCubes(zv1);

    zbdd.deref(zv1);
    
    zbdd.deref(zu);

    // union(ab U a)  
    int zv2 = zbdd . union(zab, zbdd.single(a));

    System.out.println("\nbdd.print(ab U a);");
    zbdd.print(zv2);
    zbdd.printSet(zv2);
    zbdd.printCubes(zv2);

    zbdd.deref(zv2);
    
    // free ZBDD
    zbdd.cleanup();
  }

}
