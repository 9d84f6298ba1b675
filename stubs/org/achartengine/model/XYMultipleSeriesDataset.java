// Stand-in for the achartengine chart library, which no registry serves: only the members FunPlayer
// calls, plus the read access the stand-in chart view needs.

package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The series of one chart. Series i is drawn with series renderer i of the chart renderer.
 */
public class XYMultipleSeriesDataset {

    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries xySeries) {
        series.add(xySeries);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
