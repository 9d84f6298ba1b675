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
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

// Class to draw the magnitude spectrum of the current audio block
//  x axis: frequency in Hz from 0 to half the sampling rate
//  y axis: level in dB

public class SpectrumPlotGenerator {

    // Default y range in dB. The spectra come from short samples (up to 32767) scaled by 1/N_fft,
    // so a full scale sine gives about 84 dB and silence drops far below 0 dB.
    private static final double DEFAULT_MIN_Y_VALUE = 0.0;
    private static final double DEFAULT_MAX_Y_VALUE = 100.0;

    private Activity calling_activity;

    public SpectrumPlotGenerator(Activity calling_activity) {
        this.calling_activity = calling_activity;
    }

    /**
     * Draws the spectrum as a line over frequency. Bin k of the N bins lies at
     * k * (samplingRate / 2) / N Hz, e.g. bin 256 of 512 at 44100 Hz is 11025 Hz.
     *
     * @param spectrumDb    level of each bin in dB; -Infinity or NaN (empty bins) is drawn at
     *                      the bottom of the plot
     * @param samplingRate  sampling rate in Hz
     * @param min_y_value   lower end of the y axis in dB, or null for 0 dB
     * @param max_y_value   upper end of the y axis in dB, or null for 100 dB
     * @return the chart view, or null if there is nothing to draw
     */
    public GraphicalView generateViewFromSpectrum(float[] spectrumDb, int samplingRate, Double min_y_value, Double max_y_value) {
        if (spectrumDb == null || spectrumDb.length == 0 || samplingRate <= 0) {
            return null;
        }
        double y_min = (min_y_value != null) ? min_y_value : DEFAULT_MIN_Y_VALUE;
        double y_max = (max_y_value != null) ? max_y_value : DEFAULT_MAX_Y_VALUE;
        if (y_max <= y_min) {
            y_min = DEFAULT_MIN_Y_VALUE;
            y_max = DEFAULT_MAX_Y_VALUE;
        }

        // Upper limit of the x axis: the Nyquist frequency
        double max_x_value = samplingRate / 2.0;
        double bin_width = max_x_value / spectrumDb.length;

        // Create the data series = the spectrum
        XYSeries spectrum = new XYSeries("Audio Spectrum");
        for (int k = 0; k < spectrumDb.length; k++) {
            double level = spectrumDb[k];
            // Values below the axis are pulled up to it so the filled area stays in the plot.
            if (Double.isNaN(level) || level < y_min) {
                level = y_min;
            }
            spectrum.add(k * bin_width, level);
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(spectrum);

        // Define the data series renderer
        XYSeriesRenderer spectrum_renderer = new XYSeriesRenderer();
        spectrum_renderer.setLineWidth(2);
        spectrum_renderer.setColor(ContextCompat.getColor(calling_activity, R.color.fun_player_blue));
        spectrum_renderer.setDisplayBoundingPoints(true);
        XYSeriesRenderer.FillOutsideLine fillOutsideLine = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fillOutsideLine.setColor(ContextCompat.getColor(calling_activity, R.color.super_light_gray));
        spectrum_renderer.addFillOutsideLine(fillOutsideLine);

        // Create chart rendering for the whole chart
        XYMultipleSeriesRenderer chart_renderer = new XYMultipleSeriesRenderer();
        chart_renderer.addSeriesRenderer(spectrum_renderer);
        // Make the margins transparent
        chart_renderer.setMarginsColor(Color.argb(0, 255, 0, 0));
        // Set Y axis min and max
        chart_renderer.setYAxisMax(y_max);
        chart_renderer.setYAxisMin(y_min);

        // Force the resolution of the plot (X and Y limits)
        chart_renderer.setXAxisMin(0);
        chart_renderer.setXAxisMax(max_x_value);

        chart_renderer.setShowGrid(true);   // enable grid

        // Add some margin
        int x_margin = 20;
        int y_margin = 20;

        // 13 sp converted to pixels for this display, so the labels follow the user's text size
        // setting.
        float axis_text_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, calling_activity.getResources().getDisplayMetrics());

        chart_renderer.setXTitle("Frequency [Hz]");
        chart_renderer.setLabelsTextSize(axis_text_size); // set text size of axis description values
        chart_renderer.setAxisTitleTextSize(axis_text_size);
        // Unlike the filter plots the level is a real quantity, so about 5 dB labels are shown.
        // Left aligned at the y axis, they are written into the plot area.
        chart_renderer.setYLabelsAlign(Paint.Align.LEFT);
        chart_renderer.setYLabels(5);
        chart_renderer.setYLabelsPadding(0);
        chart_renderer.setMargins(new int[]{y_margin * 2, x_margin, x_margin, y_margin * 2 + 5});       // {top, left, bottom, right}
        chart_renderer.setShowLegend(false);
        chart_renderer.setZoomEnabled(true, false); // enable zooming only in x direction
        chart_renderer.setPanEnabled(true, false);  // enable panning only in x direction
        chart_renderer.setPanLimits(new double[]{-1, max_x_value + 1, y_min, y_max});

        // Create the line chart view
        return ChartFactory.getLineChartView(calling_activity, dataset, chart_renderer);
    }
}
