/*
 * Computes, for one Boolean function built as a BDD, the probability that it is true when each
 * variable is true independently with a given probability. main builds f1 = (v1 AND v2) OR v3,
 * then evaluates it four times with different probability maps. computePr_rec walks the BDD from
 * the root and memoises each node's result in a DoubleCache keyed by node.
 */
package com.draririo.albizia.bdd.examples;

import java.util.HashMap;
import java.util.Map;

import jdd.bdd.BDD;
import jdd.bdd.DoubleCache;

/**
 * Example.
 * 
 * How to compute probability.
 * 
 */
public class ComputePr1 {

  public static void main(String[] args) {

    BDD bdd = new BDD(1000, 100);

    // Create variable
    int v1 = bdd.createVar();
    int v2 = bdd.createVar();
    int v3 = bdd.createVar();

    // Build BDD
    int tmp1 = bdd.and(v1, v2);
    // tmp1 is referenced so it survives the or below; it is released only after f1 holds its own
    // reference.
    bdd.ref(tmp1);
    int f1 = bdd.or(tmp1, v3);
    bdd.ref(f1);
    bdd.deref(tmp1);

    // Compute probability and print
    DoubleCache dc = new DoubleCache("probability", bdd.nodeCount(f1));
    Map<Integer, Double> probaVar = new HashMap<Integer, Double>();
    // Keys are BDD variable indices from getVar, the same key computePr_rec looks up for each
    // node. With all three at 0.01 the result is 0.0001 + 0.01 - 0.000001 = 0.010099.
    probaVar.put(bdd.getVar(v1), 0.01);
    probaVar.put(bdd.getVar(v2), 0.01);
    probaVar.put(bdd.getVar(v3), 0.01);
    System.out.println("Probability = " +
        computePr_rec(bdd, dc, probaVar, f1) + " " + probaVar);

    // Compute with different probability and print
    DoubleCache dc1 = new DoubleCache("probability", bdd.nodeCount(f1));
    Map<Integer, Double> probaVar1 = new HashMap<Integer, Double>();
    probaVar1.put(bdd.getVar(v1), 0.1);
    probaVar1.put(bdd.getVar(v2), 0.1);
    probaVar1.put(bdd.getVar(v3), 0.01);
    System.out.println("Probability = " +
        computePr_rec(bdd, dc1, probaVar1, f1) + " " + probaVar1);

    // Compute with different probability and print
    DoubleCache dc2 = new DoubleCache("probability", bdd.nodeCount(f1));
    Map<Integer, Double> probaVar2 = new HashMap<Integer, Double>();
    probaVar2.put(bdd.getVar(v1), 0.1);
    probaVar2.put(bdd.getVar(v2), 0.3);
    probaVar2.put(bdd.getVar(v3), 0.01);
    System.out.println("Probability = " +
        computePr_rec(bdd, dc2, probaVar2, f1) + " " + probaVar2);

    // Compute with different probability and print
    DoubleCache dc3 = new DoubleCache("probability", bdd.nodeCount(f1));
    Map<Integer, Double> probaVar3 = new HashMap<Integer, Double>();
    probaVar3.put(bdd.getVar(v1), 0.1);
    probaVar3.put(bdd.getVar(v2), 0.1);
    probaVar3.put(bdd.getVar(v3), 0.3);
    System.out.println("Probability = " +
        computePr_rec(bdd, dc3, probaVar3, f1) + " " + probaVar3);

    // Free BDD
    bdd.deref(f1);
    bdd.deref(v1);
    bdd.deref(v2);
    bdd.deref(v3);
    bdd.cleanup();
  }

  /**
   * Recursive function to compute probability.
   * 
   */
  private static double computePr_rec(BDD bdd, DoubleCache dc,
      Map<Integer, Double> probaVar, int node) {
    // The terminal 0 is false and has probability 0. The terminal 1 is true and has probability 1.
    if (node == 0) {
      return 0;
    }
    if (node == 1) {
      return 1;
    }

    // searh in cache.
    if (dc.lookup(node)) {
      return dc.answer;
    }

    // recursive call
    int hash = dc.hash_value;
    // This throws if the map has no entry for the node's variable.
    double p_x = probaVar.get(bdd.getVar(node)).doubleValue();
    // Shannon expansion: the low branch is taken when the variable is false, with weight 1 - p.
    // The high branch is taken with weight p.
    double ret = (1 - p_x) * computePr_rec(bdd, dc, probaVar, bdd.getLow(node))
        + p_x * computePr_rec(bdd, dc, probaVar, bdd.getHigh(node));
    dc.insert(hash, node, ret);
    return ret;
  }

}
