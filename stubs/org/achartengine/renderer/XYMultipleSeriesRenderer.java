// Stand-in for the achartengine chart library, which no registry serves: only the members FunPlayer
// calls, plus the read access the stand-in chart view needs.

package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for a whole chart: one series renderer per series (matched by position), axis
 * ranges, labels, margins, grid and the pan and zoom behaviour.
 */
public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> series_renderers = new ArrayList<>();

    // NaN means "take it from the data"
    private double x_axis_min = Double.NaN;
    private double x_axis_max = Double.NaN;
    private double y_axis_min = Double.NaN;
    private double y_axis_max = Double.NaN;

    private String x_title = "";
    private int x_labels = 5;
    private int y_labels = 5;
    private Paint.Align y_labels_align = Paint.Align.CENTER;
    private float y_labels_padding = 0f;
    private float labels_text_size = 10f;
    private float axis_title_text_size = 12f;
    private int labels_color = Color.DKGRAY;
    private int axes_color = Color.GRAY;
    private int grid_color = Color.argb(75, 128, 128, 128);

    private boolean show_grid = false;

    // {top, left, bottom, right} in pixels
    private int[] margins = new int[]{20, 30, 10, 20};
    private int margins_color = Color.TRANSPARENT;

    private boolean zoom_x = true;
    private boolean zoom_y = true;
    private boolean pan_x = true;
    private boolean pan_y = true;
    // {xMin, xMax, yMin, yMax} or null for no limits
    private double[] pan_limits = null;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        series_renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return series_renderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return series_renderers.get(index);
    }

    public void setXAxisMin(double min) {
        x_axis_min = min;
    }

    public double getXAxisMin() {
        return x_axis_min;
    }

    public void setXAxisMax(double max) {
        x_axis_max = max;
    }

    public double getXAxisMax() {
        return x_axis_max;
    }

    public void setYAxisMin(double min) {
        y_axis_min = min;
    }

    public double getYAxisMin() {
        return y_axis_min;
    }

    public void setYAxisMax(double max) {
        y_axis_max = max;
    }

    public double getYAxisMax() {
        return y_axis_max;
    }

    public void setXTitle(String title) {
        x_title = (title == null) ? "" : title;
    }

    public String getXTitle() {
        return x_title;
    }

    public int getXLabels() {
        return x_labels;
    }

    /**
     * Approximate number of value labels (and grid lines) on the y axis; 0 draws none.
     */
    public void setYLabels(int count) {
        y_labels = count;
    }

    public int getYLabels() {
        return y_labels;
    }

    public void setYLabelsAlign(Paint.Align align) {
        y_labels_align = align;
    }

    public Paint.Align getYLabelsAlign() {
        return y_labels_align;
    }

    public void setYLabelsPadding(float padding) {
        y_labels_padding = padding;
    }

    public float getYLabelsPadding() {
        return y_labels_padding;
    }

    public void setLabelsTextSize(float size) {
        labels_text_size = size;
    }

    public float getLabelsTextSize() {
        return labels_text_size;
    }

    public void setAxisTitleTextSize(float size) {
        axis_title_text_size = size;
    }

    public float getAxisTitleTextSize() {
        return axis_title_text_size;
    }

    public int getLabelsColor() {
        return labels_color;
    }

    public int getAxesColor() {
        return axes_color;
    }

    public int getGridColor() {
        return grid_color;
    }

    public void setShowGrid(boolean show) {
        show_grid = show;
    }

    public boolean isShowGrid() {
        return show_grid;
    }

    /**
     * Nothing to do: the stand-in chart draws no legend, which is what every caller asks for.
     */
    public void setShowLegend(boolean show) {
    }

    public void setMargins(int[] margins) {
        this.margins = margins.clone();
    }

    public int[] getMargins() {
        return margins.clone();
    }

    public void setMarginsColor(int color) {
        margins_color = color;
    }

    public int getMarginsColor() {
        return margins_color;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoom_x = x;
        zoom_y = y;
    }

    public boolean isZoomXEnabled() {
        return zoom_x;
    }

    public boolean isZoomYEnabled() {
        return zoom_y;
    }

    public void setPanEnabled(boolean x, boolean y) {
        pan_x = x;
        pan_y = y;
    }

    public boolean isPanXEnabled() {
        return pan_x;
    }

    public boolean isPanYEnabled() {
        return pan_y;
    }

    /**
     * @param limits {xMin, xMax, yMin, yMax}: panning and zooming never show anything outside
     */
    public void setPanLimits(double[] limits) {
        pan_limits = (limits == null) ? null : limits.clone();
    }

    public double[] getPanLimits() {
        return pan_limits == null ? null : pan_limits.clone();
    }
}
