// Stand-in for the achartengine chart library, which no registry serves: only the members FunPlayer
// calls. This view draws a plain line chart (plot area, grid, axes, value labels, x title, series
// lines and their area fills) from the dataset and renderer, and pans and zooms along the axes
// the renderer enables.

package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;

    // visible ranges {min, max}; pan and zoom change them
    private final double[] range_x = new double[2];
    private final double[] range_y = new double[2];

    // plot area in pixels, as laid out by the last onDraw
    private float plot_left, plot_top, plot_right, plot_bottom;

    private final Paint fill_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final DecimalFormat label_format = new DecimalFormat("0.###");

    private final ScaleGestureDetector scale_detector;
    private float last_x, last_y;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        initRange(range_x, renderer.getXAxisMin(), renderer.getXAxisMax(), true);
        initRange(range_y, renderer.getYAxisMin(), renderer.getYAxisMax(), false);
        fill_paint.setStyle(Paint.Style.FILL);
        line_paint.setStyle(Paint.Style.STROKE);
        line_paint.setStrokeJoin(Paint.Join.ROUND);
        scale_detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector);
                return true;
            }
        });
    }

    // Axis range from the renderer, with unset (NaN) ends taken from the data.
    private void initRange(double[] range, double min, double max, boolean x_axis) {
        double data_min = Double.POSITIVE_INFINITY;
        double data_max = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double v = x_axis ? series.getX(i) : series.getY(i);
                if (!Double.isNaN(v) && !Double.isInfinite(v)) {
                    data_min = Math.min(data_min, v);
                    data_max = Math.max(data_max, v);
                }
            }
        }
        range[0] = Double.isNaN(min) ? data_min : min;
        range[1] = Double.isNaN(max) ? data_max : max;
        if (Double.isInfinite(range[0]) || Double.isInfinite(range[1])) {
            // no data at all
            range[0] = 0;
            range[1] = 1;
        }
        if (range[1] <= range[0]) {
            range[1] = range[0] + 1;
        }
    }

    private float toPixelX(double x) {
        return (float) (plot_left + (x - range_x[0]) / (range_x[1] - range_x[0]) * (plot_right - plot_left));
    }

    private float toPixelY(double y) {
        return (float) (plot_bottom - (y - range_y[0]) / (range_y[1] - range_y[0]) * (plot_bottom - plot_top));
    }

    /**
     * Only the x title is laid out; no chart title, legend, y axis title or point markers are
     * drawn, all of which achartengine's own chart can show.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] margins = renderer.getMargins();
        float labels_size = renderer.getLabelsTextSize();
        float title_size = renderer.getAxisTitleTextSize();
        boolean has_title = renderer.getXTitle().length() > 0;

        // the bottom margin grows if the x labels and the x title would not fit into it
        float needed_bottom = labels_size * 1.4f + (has_title ? title_size * 1.3f : 0f);
        plot_left = margins[1];
        plot_top = margins[0];
        plot_right = getWidth() - margins[3];
        plot_bottom = getHeight() - Math.max(margins[2], needed_bottom);
        if (plot_right <= plot_left || plot_bottom <= plot_top) {
            return;
        }

        // margins
        int margins_color = renderer.getMarginsColor();
        if ((margins_color >>> 24) != 0) {
            fill_paint.setColor(margins_color);
            canvas.drawRect(0, 0, getWidth(), plot_top, fill_paint);
            canvas.drawRect(0, plot_bottom, getWidth(), getHeight(), fill_paint);
            canvas.drawRect(0, plot_top, plot_left, plot_bottom, fill_paint);
            canvas.drawRect(plot_right, plot_top, getWidth(), plot_bottom, fill_paint);
        }

        List<Double> x_ticks = ticks(range_x, renderer.getXLabels());
        List<Double> y_ticks = ticks(range_y, renderer.getYLabels());

        // series, clipped to the plot area
        canvas.save();
        canvas.clipRect(plot_left, plot_top, plot_right, plot_bottom);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            if (series.getItemCount() == 0) {
                continue;
            }
            XYSeriesRenderer series_renderer = s < renderer.getSeriesRendererCount()
                    ? renderer.getSeriesRendererAt(s) : new XYSeriesRenderer();
            // Every fill is drawn from the line down to the bottom of the plot whatever type it
            // was built with, whereas achartengine's own chart treats types such as BELOW or ABOVE
            // differently.
            for (XYSeriesRenderer.FillOutsideLine fill : series_renderer.getFillOutsideLine()) {
                // BOUNDS_ALL: the area between the whole line and the bottom of the plot
                path.reset();
                path.moveTo(toPixelX(series.getX(0)), plot_bottom);
                for (int i = 0; i < series.getItemCount(); i++) {
                    path.lineTo(toPixelX(series.getX(i)), toPixelY(series.getY(i)));
                }
                path.lineTo(toPixelX(series.getX(series.getItemCount() - 1)), plot_bottom);
                path.close();
                fill_paint.setColor(fill.getColor());
                canvas.drawPath(path, fill_paint);
            }
        }
        if (renderer.isShowGrid()) {
            line_paint.setColor(renderer.getGridColor());
            line_paint.setStrokeWidth(1f);
            line_paint.setPathEffect(null);
            for (double x : x_ticks) {
                canvas.drawLine(toPixelX(x), plot_top, toPixelX(x), plot_bottom, line_paint);
            }
            for (double y : y_ticks) {
                canvas.drawLine(plot_left, toPixelY(y), plot_right, toPixelY(y), line_paint);
            }
        }
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer series_renderer = s < renderer.getSeriesRendererCount()
                    ? renderer.getSeriesRendererAt(s) : new XYSeriesRenderer();
            path.reset();
            for (int i = 0; i < series.getItemCount(); i++) {
                float px = toPixelX(series.getX(i));
                float py = toPixelY(series.getY(i));
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            line_paint.setColor(series_renderer.getColor());
            line_paint.setStrokeWidth(series_renderer.getLineWidth());
            float[] intervals = series_renderer.getStroke().getIntervals();
            line_paint.setPathEffect(intervals == null ? null : new DashPathEffect(intervals, 0));
            canvas.drawPath(path, line_paint);
        }
        line_paint.setPathEffect(null);
        canvas.restore();

        // axes
        line_paint.setColor(renderer.getAxesColor());
        line_paint.setStrokeWidth(1f);
        canvas.drawLine(plot_left, plot_bottom, plot_right, plot_bottom, line_paint);
        canvas.drawLine(plot_left, plot_top, plot_left, plot_bottom, line_paint);

        // value labels and the x title
        text_paint.setColor(renderer.getLabelsColor());
        text_paint.setTextSize(labels_size);
        text_paint.setTextAlign(Paint.Align.CENTER);
        for (double x : x_ticks) {
            canvas.drawText(label_format.format(x), toPixelX(x), plot_bottom + labels_size * 1.1f, text_paint);
        }
        text_paint.setTextAlign(renderer.getYLabelsAlign());
        float y_label_x = plot_left - renderer.getYLabelsPadding();
        for (double y : y_ticks) {
            canvas.drawText(label_format.format(y), y_label_x, toPixelY(y) + labels_size / 3f, text_paint);
        }
        if (has_title) {
            text_paint.setTextSize(title_size);
            text_paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(renderer.getXTitle(), (plot_left + plot_right) / 2f,
                    plot_bottom + labels_size * 1.4f + title_size * 1.1f, text_paint);
        }
    }

    // Round values (1, 2 or 5 times a power of ten apart) inside the range, about count of them.
    private static List<Double> ticks(double[] range, int count) {
        List<Double> ticks = new ArrayList<>();
        if (count <= 0) {
            return ticks;
        }
        double raw = (range[1] - range[0]) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / magnitude;
        double step = (normalized < 1.5 ? 1 : normalized < 3 ? 2 : normalized < 7 ? 5 : 10) * magnitude;
        double first = Math.ceil(range[0] / step) * step;
        for (int i = 0; i <= 2 * count + 2; i++) {
            double v = first + i * step;
            if (v > range[1] + step * 1e-6) {
                break;
            }
            // avoid "-0" labels
            ticks.add(Math.abs(v) < step * 1e-6 ? 0.0 : v);
        }
        return ticks;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean pan = renderer.isPanXEnabled() || renderer.isPanYEnabled();
        boolean zoom = renderer.isZoomXEnabled() || renderer.isZoomYEnabled();
        if (!pan && !zoom) {
            return super.onTouchEvent(event);
        }
        if (zoom) {
            scale_detector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last_x = event.getX();
                last_y = event.getY();
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pan && event.getPointerCount() == 1 && !scale_detector.isInProgress()
                        && plot_right > plot_left && plot_bottom > plot_top) {
                    if (renderer.isPanXEnabled()) {
                        double per_pixel = (range_x[1] - range_x[0]) / (plot_right - plot_left);
                        setRange(range_x, range_x[0] - (event.getX() - last_x) * per_pixel,
                                range_x[1] - (event.getX() - last_x) * per_pixel, 0);
                    }
                    if (renderer.isPanYEnabled()) {
                        double per_pixel = (range_y[1] - range_y[0]) / (plot_bottom - plot_top);
                        setRange(range_y, range_y[0] + (event.getY() - last_y) * per_pixel,
                                range_y[1] + (event.getY() - last_y) * per_pixel, 2);
                    }
                    invalidate();
                }
                last_x = event.getX();
                last_y = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // continue panning from the finger that stays, without a jump
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                last_x = event.getX(remaining);
                last_y = event.getY(remaining);
                return true;
            default:
                return true;
        }
    }

    // Pinch zoom around the fingers' focus point, separately along each enabled axis.
    private void zoom(ScaleGestureDetector detector) {
        if (plot_right <= plot_left || plot_bottom <= plot_top) {
            return;
        }
        if (renderer.isZoomXEnabled() && detector.getPreviousSpanX() > 0 && detector.getCurrentSpanX() > 0) {
            double factor = detector.getPreviousSpanX() / detector.getCurrentSpanX();
            double focus = range_x[0] + (detector.getFocusX() - plot_left) / (plot_right - plot_left) * (range_x[1] - range_x[0]);
            setRange(range_x, focus - (focus - range_x[0]) * factor, focus + (range_x[1] - focus) * factor, 0);
        }
        if (renderer.isZoomYEnabled() && detector.getPreviousSpanY() > 0 && detector.getCurrentSpanY() > 0) {
            double factor = detector.getPreviousSpanY() / detector.getCurrentSpanY();
            double focus = range_y[0] + (plot_bottom - detector.getFocusY()) / (plot_bottom - plot_top) * (range_y[1] - range_y[0]);
            setRange(range_y, focus - (focus - range_y[0]) * factor, focus + (range_y[1] - focus) * factor, 2);
        }
        invalidate();
    }

    // Sets a visible range, kept inside the pan limits starting at limit_index (0 for x, 2 for y).
    private void setRange(double[] range, double min, double max, int limit_index) {
        double[] limits = renderer.getPanLimits();
        if (limits != null && limits.length >= limit_index + 2) {
            double low = limits[limit_index];
            double high = limits[limit_index + 1];
            if (max - min > high - low) {
                min = low;
                max = high;
            } else if (min < low) {
                max += low - min;
                min = low;
            } else if (max > high) {
                min -= max - high;
                max = high;
            }
        }
        if (max > min) {
            range[0] = min;
            range[1] = max;
        }
    }
}
