// Stand-in for the achartengine chart library, which no registry serves: only the members FunPlayer
// calls, plus the read access the stand-in chart view needs.

package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of (x, y) points, kept in the order they were added.
 */
public class XYSeries {

    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
    }

    public void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
