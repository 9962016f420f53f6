package com.draririo.albizia.compute;

import com.draririo.albizia.Resources;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class purpose is to compute the points for the curves defined by the given <code>FunctionComputeY</code>.
 *
 */
public class HelperCurveCompute {

	FunctionComputeY _computer;

	/**
	 * Build a computer of points for the curve defined by <code>computer</code>
	 * @param computer the function giving Y for a given X
	 */
	public HelperCurveCompute(FunctionComputeY computer) {
		this._computer = computer;
	}

	/**
	 * Add singular points to the computed points array.
	 * Between two consecutive points, each singular value crossed by the curve is located by bisection
	 * and the matching point is added.<br/>
	 * The search stops when the computed value is near the singular value <code>Y</code>, within <code>Y</code>/<code>e</code> with <code>e</code> the relative precision.<br/>
	 * When <code>addOnlyLastPoint</code> is false, every intermediate point computed during the search is also added.
	 * @param points
	 * @param singularValues singular Y values, in ascending order
	 * @param addOnlyLastPoint
	 * @return a tree of points corresponding to the sorted computation.
	 */
	public Map<Double, Double> addSingularPoints(final Map<Double, Double> points, List<Double> singularValues, boolean addOnlyLastPoint) {
		// Start from a copy of the input. The TreeMap keeps the added points sorted by X alongside
		// the original ones.
		Map<Double, Double> resultPoints = new TreeMap<Double, Double>(points);
		double previousX = Double.NaN;
		double previousY = Double.NaN, nextY, nextX;
		for (Map.Entry<Double, Double> point : points.entrySet()) {
			// NaN marks "no previous point yet", so the first entry only seeds previousX/previousY
			// and nothing is searched before it.
			if (Double.isNaN(previousX)) {
				previousX = point.getKey();
				previousY = point.getValue();
				continue;
			}
			nextX = point.getKey();
			nextY = point.getValue();

			// Rising segment: find the first singular value above previousY. This relies on
			// singularValues being ascending.
			if (nextY > previousY) {//Sens de monter
				int cpt = 0;
				double valueY = Double.NaN;
				for (; cpt < singularValues.size(); cpt++) {
					valueY = singularValues.get(cpt);
					if (valueY > previousY)
						break;
				}
				// Every singular value strictly below nextY is located in turn. Each search
				// restarts from the point just found, so later values are bracketed between it and
				// nextX.
				if (cpt < singularValues.size())
					while (nextY > valueY) {
						// When addOnlyLastPoint is false, searchXForY records every probe itself.
						// Otherwise only the final X is stored here, with a freshly computed Y.
						previousX = searchXForY(valueY, resultPoints,!addOnlyLastPoint, previousX, previousY, nextX, nextY, 0);
						if (addOnlyLastPoint)
							resultPoints.put(previousX, _computer.computeY(previousX));
						previousY = valueY;
						cpt++;
						if (cpt >= singularValues.size())
							break;
						valueY = singularValues.get(cpt);
					}
			} else if (nextY < previousY) {//Sens de descendre
				// Falling segment: the same walk as above, but over the singular values from the
				// top down.
				int cpt = singularValues.size() - 1;
				double valueY = Double.NaN;
				for (; cpt >= 0; cpt--) {
					valueY = singularValues.get(cpt);
					if (valueY < previousY)
						break;
				}
				if (cpt >= 0)
					while (nextY < valueY) {
						previousX = searchXForY(valueY, resultPoints, !addOnlyLastPoint,previousX, previousY, nextX, nextY, 0);
						if (addOnlyLastPoint)
							resultPoints.put(previousX, _computer.computeY(previousX));
						previousY = valueY;
						cpt--;
						if (cpt < 0)
							break;
						valueY = singularValues.get(cpt);
					}
			}
			// Advance to the next sample point once this segment's singular values are handled.
			previousX = nextX;
			previousY = nextY;
		}
		return resultPoints;
	}

	protected double _relativePrecision = 1000;

	/**
	 * Recursive bisection on [previousX, nextX], which must bracket valueY (checked by the
	 * assert). It stops on any of three conditions: the midpoint can no longer differ from a
	 * bound, after 101 recursions, or when testY is within tolerance.
	 */
	protected double searchXForY(double valueY, Map<Double, Double> resultPoints, boolean addEveryPoint, double previousX, double previousY, double nextX, double nextY, int cpt) {
		assert (nextY >= valueY && valueY >= previousY) ||
		(nextY <= valueY && valueY <= previousY) : "Target="+valueY+", Previous="+previousY+", Next="+nextY;
		double testX = (previousX + nextX) / 2;
		// The midpoint equals a bound when no double lies strictly between them, so splitting
		// further cannot progress.
		if (testX == previousX || testX == nextX)
			return testX;
		double testY = _computer.computeY(testX);
		if (addEveryPoint)
			resultPoints.put(testX, testY);
		if (cpt > 100) {
			Resources.LOGGER.warning("Stack overFlow during finding added singular point");
			return testX;
		}
		// The tolerance is relative: valueY 50 with precision 1000 gives 0.05. When valueY is zero
		// or negative, only the other two stops end the search.
		if (Math.abs(valueY - testY) > valueY / _relativePrecision) {
			// Keep the half whose two ends still bracket valueY.
			if (previousY > nextY) {
				if (testY < valueY)
					return searchXForY(valueY, resultPoints, addEveryPoint, previousX, previousY, testX, testY, cpt + 1);
				else
					return searchXForY(valueY, resultPoints, addEveryPoint,testX, testY, nextX, nextY, cpt + 1);
			} else {
				if (testY > valueY)
					return searchXForY(valueY, resultPoints, addEveryPoint,previousX, previousY, testX, testY, cpt + 1);
				else
					return searchXForY(valueY, resultPoints, addEveryPoint,testX, testY, nextX, nextY, cpt + 1);
			}
		}
		return testX;
	}

	/**
	 * Convert a points array (in entrance) into a String.
	 * @param points
	 * @return
	 */
	public static String toString(Map<Double, Double> points) {
		StringBuffer sb=new StringBuffer();
		for (Map.Entry<Double, Double> point : points.entrySet()) {
			sb.append(point.getKey());
			sb.append(", ");
			sb.append(point.getValue());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Compute all the critical points between <code>min</code> and <code>max</code>. At this step the curve isn't smoothed. It's only computed the points for which toggle to grow to fall with
	 * and reverse.
	 * 
	 * @param min
	 *            Minimum bound for critical points computation (computed with a x=x+step).
	 * @param max
	 *            Maximum bound for critical points computation.
	 * @return a tree of <code>Map.Entry</code> point (to have it sort by X). Each entry represents the coordinates of a critical point [X,Y]={f(X)}.
	 */
	public Map<Double, Double> computeCriticalNumbers(double min, double max, double step) {
		Map<Double, Double> points = new TreeMap<Double, Double>();
		double x = min, nextY, y = this._computer.computeY(x);
		// state 0 means no direction yet, 1 means rising and -1 means falling.
		int state = 0;
		points.put(x, y);

		// x can overshoot max by less than one step. That overshooting x is stored as the last
		// point.
		while (x < max) {
			x += step;
			nextY = _computer.computeY(x);
			// A change of direction makes the previous sample (x - step) the local extremum.
			if (state > 0 && y > nextY) {
				state = -1;
				//Signe lower than zero -> computed value is down
				points.put(x - step, y);
			} else if (state < 0 && y < nextY) {
				//Signe greater than zero -> computed value is up
				state = 1;
				points.put(x - step, y);
			} else if (state == 0) {
				// The first step only sets the direction. An equal Y counts as rising.
				if (y > nextY)
					state = -1;
				else
					state = 1;
			}
			y = nextY;
		}
		//Last point also compute
		points.put(x, y);
		return points;
	}

	/**
	 * Add to <code>verifyPoints</code> the points where <code>f(X)</code> comes closest to <code>value</code>,
	 * once it has come within <code>marge</code> of it.
	 * @param verifyPoints
	 * @param value
	 * @param marge
	 * @param min
	 * @param max
	 * @param step
	 */
	public void computePointsForValue(Map<Double, Double> verifyPoints, double value, double marge, int min,
			double max, double step) {
		double x = min, y = this._computer.computeY(x), nextY;
		double test=Math.abs(y - value);
		// state 0 means outside marge, 1 means within marge and still approaching, and 2 means the
		// point is recorded and we wait to leave marge.
		int state = 0;
		while (x < max) {
			x += step;
			nextY = _computer.computeY(x);
			switch (state) {
			case 0:
				test= Math.abs(nextY - value);
				if (test < marge) {
					state = 1;
				}
				break;
			case 1:
				// While the distance keeps shrinking, keep going. The first increase makes the
				// previous sample (x - step, y) the closest one.
				if (test > Math.abs(nextY - value)) {
					test = Math.abs(nextY - value);
					break;
				}
				verifyPoints.put(x-step, y);
				state = 2;
				break;
			case 2:
				test= Math.abs(nextY - value);
				if (test > marge) {
					state = 0;
				}
				break;
			}
			y = nextY;
		}
	}
}
