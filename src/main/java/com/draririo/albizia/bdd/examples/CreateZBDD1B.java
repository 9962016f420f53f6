package com.draririo.albizia.bdd.examples;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import jdd.bdd.BDD;
import jdd.zdd.ZDD;
import jdd.zdd.ZDD2;

/**
 * Example of basic use of ZDD.
 * 
 * Implements Prime Implicants, Minimal cut set to play with zdd algo.
 * An internal class Var is used to combine bdd and zdd trees.
 * 
 * Solution used to create a generic algo to compute:
 * - PI : prime implicants.
 * - MCS1 : minimal cut sets using set subtraction.
 * - MCS2 : minimal cut sets using mod algo.
 * 
 */
public class CreateZBDD1B {

  /** 
   * Data structure to have BDD and ZDD variables.
   * 
   */
  static class Var {
    /**
     * The index fields stay -1 until a BDD or ZDD variable is created for this entry.
     */
    String _name;
    int _bdd;
    int _zdd0;
    int _zdd1;

    Var(String name) {
      _name = name;
      _bdd = -1;
      _zdd0 = -1;
      _zdd1 = -1;
    }
  }

  public static void main(String[] args) {

    // Examples of fault trees
    example1Play();
    example2Play();
  }

  /**
   * Play on simple example 1.
   * <pre>
   *  r        = V(R1, R2)
   *  R1       = and(a, b)
   *  R2       = and(na, c),  na is not a
   *  R        = V(and(a, b), and(na, c))
   * </pre>
   */
  private static void example1Play() {
    // init variables
    List<Var> vars = new ArrayList<>();
    vars.add(new Var("a"));
    vars.add(new Var("b"));
    vars.add(new Var("c"));

    // Fault tree given by a BDD
    BDD bdd = new BDD(1000, 100);

    // init variables
    for (Var var : vars) {
      // getVarFromBDD indexes vars by BDD variable index, so the BDD variables must be created in
      // list order and before any other.
      int bVar = bdd.createVar();
      var._bdd = bVar;
    }

    // r        = V(R1, R2)
    int br = -1;
    // R1       = and(a, b)
    int bg1 = bdd.ref(bdd.and(vars.get(0)._bdd, vars.get(1)._bdd));
    // NOT a
    int bna = bdd.ref(bdd.not(vars.get(0)._bdd));
    // R2       = and(na, c), na is for not a
    int bg2 = bdd.ref(bdd.and(bna, vars.get(2)._bdd));
    bdd.deref(bna);
    // R        = V(and(a, b), and(na, c))
    br = bdd.ref(bdd.or(bg1, bg2));
    bdd.deref(bg1);
    bdd.deref(bg2);

    // Play with ZDD
    zbdd_playAlgo(bdd, vars, br, "r");

    // Free BDD
    bdd.deref(br);
    bdd.cleanup();
  }

  /**
   * Play on simple example 2.
   * <pre>
   *   R        = or(R1, R2)
   *    R1      = and(e1, R3, R4)
   *    R2      = and(e6, R3, not(R4))
   *    R3      = or(e2, e3)
   *    R4      = and(not(e4), not(e5))
   * </pre>
   */
  private static void example2Play() {
    // init variables
    List<Var> vars = new ArrayList<>();
    vars.add(new Var("e1"));
    vars.add(new Var("e2"));
    vars.add(new Var("e3"));
    vars.add(new Var("e4"));
    vars.add(new Var("e5"));
    vars.add(new Var("e6"));

    // Fault tree given by a BDD
    BDD bdd = new BDD(1000, 100);

    // init variables
    for (Var var : vars) {
      int bVar = bdd.createVar();
      var._bdd = bVar;
    }

    // R        = V(R1, R2)
    int br = -1;
    // R4       = and(not(e4), not(e5))
    int bg4 = -1;
    int bn4 = bdd.ref(bdd.not(vars.get(3)._bdd));
    int bn5 = bdd.ref(bdd.not(vars.get(4)._bdd));
    bg4 = bdd.ref(bdd.and(bn4, bn5));
    bdd.deref(bn4);
    bdd.deref(bn5);
    // not(R4)
    int bng4 = bdd.ref(bdd.not(bg4));
    // R3       = or(e2, e3)
    int bg3 = bdd.ref(bdd.or(vars.get(1)._bdd, vars.get(2)._bdd));
    // R2       = and(e6, R3)
    int bg2 = bdd.ref(bdd.and(vars.get(5)._bdd, bg3));
    // R2       = and(e6, R3, not(R4))
    bg2 = bdd.andTo(bg2, bng4);
    // R1       = and(e1,R3)
    int bg1 = bdd.ref(bdd.and(vars.get(0)._bdd, bg3));
    // R1       = and(e1, R3, R4)
    bg1 = bdd.andTo(bg1, bg4);
    // R        = V(R1, R2)
    br = bdd.ref(bdd.or(bg1, bg2));
    bdd.deref(bng4);
    bdd.deref(bg4);
    bdd.deref(bg3);
    bdd.deref(bg2);
    bdd.deref(bg1);

    // Play with ZDD
    zbdd_playAlgo(bdd, vars, br, "r");

    // Free BDD
    bdd.deref(br);
    bdd.cleanup();
  }

  /**
   * Play with algo.
   * 
   * 1- Compute PI : Prime Implicants.
   * 2- Compute MCS1 : Minimal Cut Sets, set subtraction algorithm.
   * 3- Compute MCS2 : Minimal Cut Sets, mod algorithm.
   * 
   */
  private static void zbdd_playAlgo(BDD bdd, List<Var> vars, int br, String root) {
    ZDD zbdd;
    int zr;

    // 1- Prime Implicants
    // Algorithm work on bdd
    zbdd = new ZDD(1000, 100);

    // init variables
    for (Var var : vars) {
      // Two ZDD variables per input, created in list order: positive literal first, negated
      // literal second. printSet_rec maps index idx to vars.get(idx / 2) and prints odd indices
      // with "-", so this order must hold in all three blocks.
      int zVar1 = zbdd.createVar();
      int zVar0 = zbdd.createVar();
      var._zdd1 = zVar1;
      var._zdd0 = zVar0;
    }

    zr = zbdd_PI(zbdd, bdd, vars, br);

    System.out.print("products(PI(");
    System.out.print(root);
    System.out.println(")) = ");

    zbdd_printSet(zbdd, vars, zr);

    System.out.println("end");

    zbdd.deref(zr);
    zbdd.cleanup();

    // 2- Minimal Cut Sets, set subtraction algorithm
    zbdd = new ZDD(1000, 100);

    // init variables
    for (Var var : vars) {
      int zVar1 = zbdd.createVar();
      int zVar0 = zbdd.createVar();
      var._zdd1 = zVar1;
      var._zdd0 = zVar0;
    }

    zr = zbdd_MCS1(zbdd, bdd, vars, br);

    System.out.print("products(MCS1(");
    System.out.print(root);
    System.out.println(")) = ");

    zbdd_printSet(zbdd, vars, zr);

    System.out.println("end");

    zbdd.deref(zr);
    zbdd.cleanup();

    // 3- Minimal Cut Sets, mod algorithm
    ZDD2 zbdd2 = new ZDD2(1000, 100);

    // init variables
    for (Var var : vars) {
      int zVar1 = zbdd2.createVar();
      int zVar0 = zbdd2.createVar();
      var._zdd1 = zVar1;
      var._zdd0 = zVar0;
      // Prints the BDD index and both ZDD indices of each variable to stderr.
      System.err.println(var._bdd + ", " + var._zdd1 + ", " + var._zdd0);
    }

    zr = zbdd_MCS2(zbdd2, bdd, vars, br);

    System.out.print("products(MCS2(");
    System.out.print(root);
    System.out.println(")) = ");

    zbdd_printSet(zbdd2, vars, zr);

    System.out.println("end");

    zbdd2.deref(zr);
    zbdd2.cleanup();
  }

  /**
   * Get variable corresponding to BDD idx.
   * 
   */
  private static Var getVarFromBDD(BDD bdd, List<Var> vars, int bidx) {

    // BDD variable index is the position in the list.
    return vars.get(bidx);
  }

  /**
   * Calculation of Prime Implicants.
   * <pre>
   * PI(f) shows all Prime Implicants of the Boolean function f. 
   * It is recursively defined as follows.
   *   PI(0) = 0
   *   PI(1) = {()}
   *   P_2   = PI(F_1 AND F_0)
   *   L_0   = PI(F_0) \ P_2    (-\ means set subtraction)
   *   L_1   = PI(F_1) \ P_2 
   *   PI(f) = (-x_i X L_0) U (x_i X L_1) U P_2
   * </pre>
   * 
   */
  private static int zbdd_PI(ZDD zbdd, BDD bdd, List<Var> vars, int bidx) {
    if (bidx == 0) {
      return zbdd.empty();
    }
    if (bidx == 1) {
      return zbdd.base();
    }

    // OPTIM!!
    // we don't have to apply traditional algorithm PI for literal as it 
    // returns [ {} ] and we want [ {la} ].
    if (bdd.isVariable(bidx)) {
      // A BDD that is a single variable yields the one prime implicant made of its positive
      // literal.
      return zbdd.single(getVarFromBDD(bdd, vars, bdd.getVar(bidx))._zdd1);
    }

    // P_2   = PI(F_1 AND F_0)
    int bF2 = bdd.ref(bdd.and(bdd.getLow(bidx), bdd.getHigh(bidx)));
    int zP2 = zbdd.ref(zbdd_PI(zbdd, bdd, vars, bF2));
    bdd.deref(bF2);

    // L_0   = PI(F_0) \ P_2 , F0 = .low()
    int zP0 = zbdd.ref(zbdd_PI(zbdd, bdd, vars, bdd.getLow(bidx)));
    zP0 = zbdd.diffTo(zP0, zP2);

    //    LP0   = (-x_i and L_0)
    int tmp = zbdd.ref(zbdd.change(zP0, getVarFromBDD(bdd, vars, bdd.getVar(bidx))._zdd0));
    zbdd.deref(zP0);
    zP0 = tmp;

    // L_1   = PI(F_1) \ P_2  , F1 = .high()
    int zP1 = zbdd.ref(zbdd_PI(zbdd, bdd, vars, bdd.getHigh(bidx)));
    zP1 = zbdd.diffTo(zP1, zP2);

    //    LP1   = (x_i and L_1)
    int tmp1 = zbdd.ref(zbdd.change(zP1, getVarFromBDD(bdd, vars, bdd.getVar(bidx))._zdd1));
    zbdd.deref(zP1);
    zP1 = tmp1;

    // res =   LP0 U LP1 U P2
    zP0 = zbdd.unionTo(zP0, zP1);

    zbdd.deref(zP1);

    zP0 = zbdd.unionTo(zP0, zP2);

    zbdd.deref(zP2);

    return zP0;
  }

  /**
   * Calculation (method1) of Minimal Cut Sets.
   * <pre>
   * When f is a monotone Boolean function or 
   * a monotone decision formula, MCS(f) shows all minimal cut set of f. 
   * It is recursively defined as follows.
   *   MC(1)    = {{}}
   *   MC(x_i)  = {{x_i}}
   *   MC_0     = MC(F_0)
   *   MC_1     = MC(F_0 or F_1) \ MC_0   (-\ means set subtraction)
   *   MC(f)    = MC_0 U  (x_i X MC_1)
   * </pre>
   * 
   */
  private static int zbdd_MCS1(ZDD zbdd, BDD bdd, List<Var> vars, int bidx) {
    if (bidx == 0) {
      return zbdd.empty();
    }
    if (bidx == 1) {
      return zbdd.base();
    }

    // OPTIM!!
    // we don't have to apply traditional algorithm MCS for literal as it returns [ {} ].
    if (bdd.isVariable(bidx)) {
      return zbdd.single(getVarFromBDD(bdd, vars, bdd.getVar(bidx))._zdd1);
    }

    // MC_0     = MC(F_0), F0 = .low()
    int zP0 = zbdd.ref(zbdd_MCS1(zbdd, bdd, vars, bdd.getLow(bidx)));

    // MC_1     = MC(F_0 or F_1) \ MC_0, F1 = .high(), F0 = .low()
    // Let's build BDD for F_0 or F_1
    int bF1 = bdd.ref(bdd.or(bdd.getLow(bidx), bdd.getHigh(bidx)));
    int zP1 = zbdd.ref(zbdd_MCS1(zbdd, bdd, vars, bF1));
    bdd.deref(bF1);

    zP1 = zbdd.diffTo(zP1, zP0);

    //    LP1   = (x_i and L_1)
    int tmp = zbdd.ref(zbdd.change(zP1, getVarFromBDD(bdd, vars, bdd.getVar(bidx))._zdd1));
    zbdd.deref(zP1);
    zP1 = tmp;

    // res =   LP0 U LP1
    zP0 = zbdd.unionTo(zP0, zP1);

    zbdd.deref(zP1);

    return zP0;
  }

  /**
   * Calculation (method2) of Minimal Cut Sets.
   * <pre>
   * When f is a monotone Boolean function or 
   * a monotone decision formula, MCS(f) shows all minimal cut set of f. 
   * It is recursively defined as follows.
   *   MC(1)    = {{}}
   *   MC(x_i)  = {{x_i}}
   *   MC_0     = MC(F_0)
   *   MC_1     = mod(MC(F_1), MC_0)
   *   MC(f)    = MC_0 U  (x_i X MC_1)
   * </pre>
   * 
   */
  private static int zbdd_MCS2(ZDD2 zbdd, BDD bdd, List<Var> vars, int bidx) {
    if (bidx == 0) {
      return zbdd.empty();
    }
    if (bidx == 1) {
      return zbdd.base();
    }

    // OPTIM!!
    // we don't have to apply traditional algorithm MCS for literal as it returns [ {} ].
    if (bdd.isVariable(bidx)) {
      return zbdd.single(getVarFromBDD(bdd, vars, bdd.getVar(bidx))._zdd1);
    }

    // MC_0     = MC(F_0), F0 = .low()
    int zP0 = zbdd.ref(zbdd_MCS2(zbdd, bdd, vars, bdd.getLow(bidx)));

    // MC_1     = MC(F_1), F1 = .high(), F0 = .low()
    int zP1 = zbdd.ref(zbdd_MCS2(zbdd, bdd, vars, bdd.getHigh(bidx)));

    // remove from MC_1 the sets covered by MC_0
    int tmp = zbdd.ref(zbdd.mod(zP1, zP0));
    zbdd.deref(zP1);

    zP1 = tmp;

    // add variable x_i to each set of MC_1
    int tmp1 = zbdd.ref(zbdd.change(zP1, getVarFromBDD(bdd, vars, bdd.getVar(bidx))._zdd1));
    zbdd.deref(zP1);
    zP1 = tmp1;

    // res =   LP0 U LP1
    zP0 = zbdd.unionTo(zP0, zP1);

    zbdd.deref(zP1);

    return zP0;
  }


  /**
   * Debug.
   * Print a Zdd
   * 
   */
  private static void zbdd_printSet(ZDD nt, List<Var> vars, int zdd) {
    if (!nt.isValid(zdd)) {
      throw new IllegalArgumentException("Invalid zbdd");
    }
    // Node 1 is the family holding only the empty set; node 0, the empty family, prints nothing.
    if (zdd == 1) {
      System.out.println("{}");
    } else if (zdd > 1) {
      // Sized from the top variable index; deep never goes past that index plus one.
      BitSet bitSet = new BitSet(2 + nt.getVar(zdd));
      printSet_rec(nt, vars, bitSet, zdd, 0, nt.getVar(zdd));
    }
  }

  /**
   * Debug.
   * recursively print content of set
   * 
   */
  private static void printSet_rec(ZDD nt, List<Var> vars, BitSet bitSet, int node, int deep, int top) {

    if (node == 0) {
      // empty set
      return;
    }

    // A set is printed only after every level down to variable index 0 has been walked, so each
    // bit position maps to a fixed variable.
    if (node == 1 && top < 0) {
      // Print base
      int got = 0;
      System.out.print("{");
      for (int i = deep - 1; i >= 0; i--) {
        if (bitSet.get(i)) {
          if (got > 0) {
            System.out.print(", ");
          }
          // le numero de variable c'est deep - i - 1

          int idx = deep - i - 1;
          if (idx % 2 == 1) {
            System.out.print("-");
          }
          System.out.print(vars.get(idx / 2)._name);
          got++;
        }
      }
      System.out.println("}");
    } else {
      top--;
      // Variables skipped by a ZDD edge are absent from the set, so this level is walked with its
      // bit cleared and the same node.
      if (nt.getVar(node) <= top) {
        // cette variable n'apparait pas dans l'arbre
        bitSet.clear(deep);
        printSet_rec(nt, vars, bitSet, node, deep + 1, top);
      } else {
        bitSet.clear(deep);
        printSet_rec(nt, vars, bitSet, nt.getLow(node), deep + 1, top);
        bitSet.set(deep);
        printSet_rec(nt, vars, bitSet, nt.getHigh(node), deep + 1, top);
      }
    }
  }

}
