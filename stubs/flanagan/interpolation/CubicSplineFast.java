// Stand-in for the flanagan CubicSplineFast class, which no registry serves: only the members
// FunPlayer calls. It hands the work on to the natural cubic spline of commons-math3.

package flanagan.interpolation;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

public class CubicSplineFast {

    private final PolynomialSplineFunction spline;

    /**
     * @param x at least three strictly increasing abscissae
     * @param y the values at x, as many as x
     */
    public CubicSplineFast(double[] x, double[] y) {
        spline = new SplineInterpolator().interpolate(x, y);
    }

    /**
     * The spline's value at xx, which must lie within the range of x (IllegalArgumentException
     * otherwise).
     */
    public double interpolate(double xx) {
        return spline.value(xx);
    }
}
