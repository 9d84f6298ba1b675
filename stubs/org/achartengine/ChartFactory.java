// Stand-in for the achartengine chart library, which no registry serves: only the members FunPlayer
// calls.

package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    private ChartFactory() {
    }

    /**
     * A view that draws every series of the dataset as a line, series i with renderer i.
     */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer) {
        if (dataset == null || renderer == null) {
            throw new IllegalArgumentException("dataset and renderer must not be null");
        }
        return new GraphicalView(context, dataset, renderer);
    }
}
