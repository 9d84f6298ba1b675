/*
 * Builds a zoomable line chart of a stop-band filter's response between two cutoff frequencies.
 * generateViewFromFilter traces a gray level curve that stays high across the spectrum and drops
 * low between lower and higher. It adds a blue vertical marker at their geometric mean. It then
 * pairs each series with a renderer by position and hands both to ChartFactory. The stored
 * activity supplies colors, display metrics and the view's context.
 */
package eu.melvono.scientific.funplayer.visualization;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import eu.melvono.scientific.funplayer.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class NotchFilterPlotGenerator {

    /**
     * Source of color resources, screen metrics and the chart view's context for every generated
     * plot.
     */
    private Activity calling_activity;

    public NotchFilterPlotGenerator(Activity caller) {
        calling_activity = caller;
    }

    public GraphicalView generateViewFromFilter(int lower, int higher) {
        // The x range ends at 10000 Hz unless the upper cutoff comes within 500 Hz of it, e.g.
        // higher 12000 gives max 13000.
        double max = 10000.0;

        if (higher > 9500) {
            max = higher + 1000;
        }
        // Geometric mean of the cutoffs, e.g. 400 and 1600 give sqrt(640000) = 800 Hz.
        double center = Math.sqrt(lower * higher);

        XYSeries xySeries = new XYSeries("Audio Spectrum");

        // Now we add points to the audio spectrum
        xySeries.add(0.0, 95.0);
        // Repeating each cutoff at both levels draws vertical edges, so the curve falls straight
        // from 95 to 5 at lower and rises back at higher.
        xySeries.add(lower, 95.0);
        xySeries.add(lower, 5.0);
        xySeries.add(higher, 5.0);
        xySeries.add(higher, 95.0);
        xySeries.add(max, 95.0);

        XYSeries xySeriesBI = new XYSeries("");

        // blue line at the center frequency
        xySeriesBI.add(center, 5);
        // Two points with the same x draw a vertical line spanning the notch depth.
        xySeriesBI.add(center, 95);


        XYMultipleSeriesDataset myXYMultipleSeriesDataset = new XYMultipleSeriesDataset();

        myXYMultipleSeriesDataset.addSeries(xySeries);
        myXYMultipleSeriesDataset.addSeries(xySeriesBI);

        XYSeriesRenderer xySeriesRenderer = new XYSeriesRenderer();
        xySeriesRenderer.setLineWidth(2);
        xySeriesRenderer.setColor(ContextCompat.getColor(calling_activity, R.color.dark_gray_body));
        xySeriesRenderer.setDisplayBoundingPoints(true);

        // Shades the area under the spectrum curve across the chart.
        XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fill.setColor(ContextCompat.getColor(calling_activity, R.color.super_light_gray));

        xySeriesRenderer.addFillOutsideLine(fill);

        XYSeriesRenderer xySeriesRendererBI = new XYSeriesRenderer();
        xySeriesRendererBI.setLineWidth(4);
        xySeriesRendererBI.setColor(ContextCompat.getColor(calling_activity, R.color.fun_player_blue));
        xySeriesRendererBI.setStroke(BasicStroke.SOLID);

        XYSeriesRenderer xySeriesRendererLL = new XYSeriesRenderer();
        xySeriesRendererLL.setLineWidth(3);
        xySeriesRendererLL.setColor(ContextCompat.getColor(calling_activity, R.color.dark_gray_body));
        xySeriesRendererLL.setStroke(BasicStroke.DASHED);


        XYMultipleSeriesRenderer multipleSeriesRenderer = new XYMultipleSeriesRenderer();

        // Renderers are matched to dataset series by index, so this order must mirror the
        // addSeries order.
        multipleSeriesRenderer.addSeriesRenderer(xySeriesRenderer);
        multipleSeriesRenderer.addSeriesRenderer(xySeriesRendererBI);
        // Zero alpha makes the margins transparent.
        multipleSeriesRenderer.setMarginsColor(Color.argb(0, 255, 0, 0));
        multipleSeriesRenderer.setYAxisMax(100);
        multipleSeriesRenderer.setYAxisMin(0);
        multipleSeriesRenderer.setShowGrid(true);

        // Converts 13 sp to pixels for this display so labels scale with the user's font setting.
        float fontPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, calling_activity.getResources().getDisplayMetrics());

        multipleSeriesRenderer.setXTitle("Frequency [Hz]");
        multipleSeriesRenderer.setLabelsTextSize(fontPix);
        multipleSeriesRenderer.setAxisTitleTextSize(fontPix);
        multipleSeriesRenderer.setYLabelsAlign(Paint.Align.LEFT);
        // Zero requested labels leaves the 0 to 100 level axis unlabelled.
        multipleSeriesRenderer.setYLabels(0);
        multipleSeriesRenderer.setYLabelsPadding(0);
        int[] margins = new int[]{40, 20, 20, 45};
        multipleSeriesRenderer.setMargins(margins);
        multipleSeriesRenderer.setShowLegend(false);
        // Zoom and pan work horizontally only, keeping the fixed 0 to 100 vertical range.
        multipleSeriesRenderer.setZoomEnabled(true, false);
        multipleSeriesRenderer.setPanEnabled(true, false);
        // Horizontal panning is held just outside 0 to max.
        double[] panlimits = new double[]{-1, max + 1, 0, 100};
        multipleSeriesRenderer.setPanLimits(panlimits);

        return ChartFactory.getLineChartView(calling_activity, myXYMultipleSeriesDataset, multipleSeriesRenderer);
    }
}
