package eu.melvono.scientific.funplayer.visualization;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;

import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.dsp.FIRFilter;
import eu.melvono.scientific.funplayer.dsp.FIRFilterType;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

// Class to draw a plot of a given filter
//  In general this is a multi filter type capable plot generator
//  which can create different plots depending on the supplied Filter Parameters

public class FilterPlotGenerator {

    private Activity calling_activity;

    public FilterPlotGenerator(Activity calling_activity) {
        this.calling_activity = calling_activity;
    }

    /**
     * Draws the filter's shape as a line on a fixed 0..100 y scale. Passed parts sit at level 95
     * and blocked parts at 5. A vertical line marks the centre or cutoff frequency.
     */
    public GraphicalView generateViewForFIRFilter(FIRFilter filterParams){
        XYSeries freq_backdrop;
        XYSeries center;

        //  Define default values lower and upper frequency
        //  this is needed to draw the 'frame' of the graph
        //  since the graph should look the same on different
        //  devices.
        int lower_frequency = 0;
        int upper_frequency = 10000;

        List<Integer> frequencies = filterParams.getFilterFrequencies();

        FIRFilterType filterType = filterParams.getFilterType();
        double center_frequency;
        double max_y_value = 95.0;
        double min_y_value = 5.0;

        // Upper limit of the x axis
        double max_x_value = 10000.0;

        double frequency_check;

        if (filterType == FIRFilterType.BAND_STOP_FILTER){
            lower_frequency = frequencies.get(0);
            upper_frequency = frequencies.get(1);
            // The centre is the geometric mean of the band edges, e.g. edges 1000 and 4000 give
            // sqrt(4,000,000) = 2000 Hz.
            center_frequency = Math.sqrt(lower_frequency * upper_frequency);

            // If the upper frequency lies in the top 5% of the default x range,
            // extend the x axis beyond it (for visual reasons)
            frequency_check = 0.95 * 10000.0;
            // Threshold is 9500 Hz. An edge at 9800 Hz stretches the axis to 10800 Hz so the edge
            // is not drawn on the plot border.
            if (upper_frequency > frequency_check){
                max_x_value = upper_frequency + 1000;
            }
        }else if (filterType == FIRFilterType.BAND_PASS_FILTER){
            lower_frequency = frequencies.get(0);
            upper_frequency = frequencies.get(1);
            center_frequency = Math.sqrt(lower_frequency * upper_frequency);
            // If the upper frequency lies in the top 5% of the default x range,
            // extend the x axis beyond it (for visual reasons)
            frequency_check = 0.95 * 10000.0;
            if (upper_frequency > frequency_check){
                max_x_value = upper_frequency + 1000;
            }

            // Swapping the two levels turns the band-stop shape upside down: low outside the band,
            // high inside it.
            double temp = max_y_value;
            max_y_value = min_y_value;
            min_y_value = temp;
        }else if (filterType == FIRFilterType.LOW_PASS_FILTER){
            lower_frequency = frequencies.get(0);
            // Here frequencies[0] is the cutoff. The axis is fixed at 15000 Hz whatever the cutoff
            // is.
            center_frequency = lower_frequency;
            upper_frequency = 15000;
            max_x_value = 15000.0;
        }else if (filterType == FIRFilterType.HIGH_PASS_FILTER){
            upper_frequency = frequencies.get(0);
            center_frequency = upper_frequency;
            lower_frequency = 0;
            // If the cutoff frequency lies in the top 5% of the default x range,
            // extend the x axis beyond it (for visual reasons)
            frequency_check = 0.95 * 10000.0;
            if (upper_frequency > frequency_check){
                max_x_value = upper_frequency + 1000;
            }
        }else {
            // Any other type reads no frequencies and puts the centre line at 0 Hz.
            center_frequency = 0.0;
        }

        // Create first data series = the graph backdrop
        freq_backdrop = new XYSeries("Audio Spectrum");
        // High-pass starts low at 0 Hz, so the high segment before the lower edge is left out.
        if (filterType != FIRFilterType.HIGH_PASS_FILTER){
            freq_backdrop.add(0, max_y_value);
            freq_backdrop.add(lower_frequency, max_y_value);
        }
        freq_backdrop.add(lower_frequency, min_y_value);
        freq_backdrop.add(upper_frequency, min_y_value);
        // Low-pass stays low up to the axis end, so there is no rising edge after the upper
        // frequency.
        if (filterType != FIRFilterType.LOW_PASS_FILTER){
            Log.d("FilterPlotGenerator", "Filter max: " + upper_frequency);
            // Going 1 Hz right of the edge gives an almost vertical rise while x keeps increasing.
            freq_backdrop.add(upper_frequency + 1, max_y_value);
            freq_backdrop.add(max_x_value, max_y_value);
        }

        //  Create second data series, to mark the center frequency
        center = new XYSeries("");
        center.add(center_frequency, min_y_value);
        center.add(center_frequency, max_y_value);

        // Add both series to data set
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(freq_backdrop);
        dataset.addSeries(center);

        // Define the first data series renderer
        XYSeriesRenderer freq_backdrop_renderer = new XYSeriesRenderer();
        freq_backdrop_renderer.setLineWidth(2);
        freq_backdrop_renderer.setColor(ContextCompat.getColor(calling_activity, R.color.dark_gray_body));
        freq_backdrop_renderer.setDisplayBoundingPoints(true);
        XYSeriesRenderer.FillOutsideLine fillOutsideLine = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fillOutsideLine.setColor(ContextCompat.getColor(calling_activity, R.color.super_light_gray));
        freq_backdrop_renderer.addFillOutsideLine(fillOutsideLine);

        // define the second data series renderer
        XYSeriesRenderer center_renderer = new XYSeriesRenderer();
        center_renderer.setLineWidth(4);
        center_renderer.setColor(ContextCompat.getColor(calling_activity, R.color.fun_player_blue));
        center_renderer.setStroke(BasicStroke.SOLID);

        // define a dashed renderer (not added to the chart)
        XYSeriesRenderer future_renderer = new XYSeriesRenderer();
        future_renderer.setLineWidth(3);
        future_renderer.setColor(ContextCompat.getColor(calling_activity, R.color.dark_gray_body));
        future_renderer.setStroke(BasicStroke.DASHED);

        // Create chart rendering for the whole chart
        XYMultipleSeriesRenderer chart_renderer = new XYMultipleSeriesRenderer();
        // Add both series renderers to the multidata series renderer
        chart_renderer.addSeriesRenderer(freq_backdrop_renderer);
        chart_renderer.addSeriesRenderer(center_renderer);
        // Make the margins transparent
        chart_renderer.setMarginsColor(Color.argb(0, 255, 0, 0));
        // Set Y axis min and max
        chart_renderer.setYAxisMax(100);
        chart_renderer.setYAxisMin(0);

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
        chart_renderer.setYLabelsAlign(Paint.Align.LEFT);
        chart_renderer.setYLabels(0);
        chart_renderer.setYLabelsPadding(0);
        // Gives 40, 20, 20 and 45 pixels.
        chart_renderer.setMargins(new int[]{y_margin * 2, x_margin, x_margin, y_margin * 2 + 5});       // {top, left, bottom, right}
        chart_renderer.setShowLegend(false);
        chart_renderer.setZoomEnabled(true, false); // enable zooming only in x direction
        chart_renderer.setPanEnabled(true, false);  // enable panning only in x direction
        // Panning is limited to 1 Hz past each end of the x axis and to 0..100 on y.
        chart_renderer.setPanLimits(new double[]{-1, max_x_value + 1, 0, 100});

        // Create the line chart view
        return ChartFactory.getLineChartView(calling_activity, dataset, chart_renderer);


    }


}
