/*
 * Gives two ways to approximate the inverse error function, then turns one into a two-sided
 * confidence-interval coefficient. invErf sums an odd power series with a chosen number of terms.
 * invErf2 uses a closed-form approximation. coefIC scales invErf2 by sqrt(2), and main prints it
 * for several confidence levels.
 */
package com.draririo.albizia.bdd.examples;

/**
 * Inverse error function.
 * Inverse error function NOT done to be fast!!!
 * 
 */

public class Inverf {

  private final static double DL_INVERF_COEF = Math.sqrt(Math.PI) / 2.0;
  private final static double DL_INVERF_ORDER3 = 0.2617993877991494;
  private final static double DL_INVERF_ORDER5 = 7.0 * Math.pow(Math.PI, 2.0) / 480.0;
  private final static double DL_INVERF_ORDER7 = 127.0 * Math.pow(Math.PI, 3.0) / 40320.0;
  private final static double DL_INVERF_ORDER9 = 4369.0 * Math.pow(Math.PI, 4.0) / 5806080.0;
  private final static double DL_INVERF_ORDER11 = 34807.0 * Math.pow(Math.PI, 5.0) / 1824768.0 / 100.0;

  /**
   * The series coefficients, applied in order to x^3, x^5, and so on up to x^11.
   */
  private static double[] DL_INVERF_ORDER = { //
  DL_INVERF_ORDER3, //
      DL_INVERF_ORDER5, //
      DL_INVERF_ORDER7,//
      DL_INVERF_ORDER9,//
      DL_INVERF_ORDER11};

  /**
   * Return inverse erf function.
   * Series up to degree 11; len is the number of terms used after the first one.
   * 
   */
  public static double invErf(double value, int len) {

    // len is capped at the five stored terms; zero or negative len uses only the linear term.
    if (len > DL_INVERF_ORDER.length) {
      len = DL_INVERF_ORDER.length;
    }

    double val = value;
    double result = val;
    int i = 0;
    // Each pass multiplies val by x^2, raising the power by two. With len = 1, result = x +
    // c3*x^3.
    for (i = 0; i < len; i++) {
      val = val * value * value;
      result += DL_INVERF_ORDER[i] * val;
    }
    return result * DL_INVERF_COEF;
  }

  /**
   * Another way to compute inverf error function.
   *
   */
  public static double invErf2(double x) {
    // The input must satisfy |x| < 1. At |x| = 1 the log is of zero and t becomes infinite.
    double t = -2 * Math.log(1 - Math.abs(x));
    double w = (0.01167845 * t + 0.1066561) * t * t / ((0.02118035 * t + 0.3710243) * t + 1.0);
    double r = Math.sqrt((t - Math.log(1 + t + w)) / 2);
    // The result is computed from |x|, and the sign of x is restored here because erfinv is odd.
    return x < 0 ? -r : r;
  }
  
  private final static double IC_COEF = Math.sqrt(2.0);
  
  /**
   * coef to use for CI for a probability.
   * 
   */
  public static double coefIC(double value) {
    // sqrt(2)*erfinv(p) is the half-width z such that a standard normal falls in [-z, z] with
    // probability p. For example, 0.95 gives about 1.96.
    return IC_COEF * invErf2(value);
  }
  
  /**
   * Prints coefficients for several confidence levels.
   * 
   */
  public static void main(String[] args) {
    System.out.println("Coef pour intervalle e 50%     : " + coefIC(0.50));
    System.out.println("Coef pour intervalle e 65%     : " + coefIC(0.65));
    System.out.println("Coef pour intervalle e 68,269% : " + coefIC(0.68269));
    System.out.println("Coef pour intervalle e 80%     : " + coefIC(0.80));
    System.out.println("Coef pour intervalle e 90%     : " + coefIC(0.90));
    System.out.println("Coef pour intervalle e 95%     : " + coefIC(0.95));
    System.out.println("Coef pour intervalle e 99%     : " + coefIC(0.99));
    System.out.println("Coef pour intervalle e 99,5%   : " + coefIC(0.995));
    System.out.println("Coef pour intervalle e 99,9%   : " + coefIC(0.999));
    System.out.println("Coef pour intervalle e 99,99%  : " + coefIC(0.9999));
    System.out.println("Coef pour intervalle e 99,999% : " + coefIC(0.99999));
  }
}
