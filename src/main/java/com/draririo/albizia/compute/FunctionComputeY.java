/*
 * Callback returning Y for an X; ComputeScale evaluates a magnitude at time X.
 */
package com.draririo.albizia.compute;

public interface FunctionComputeY {
	double computeY(double X);
}
