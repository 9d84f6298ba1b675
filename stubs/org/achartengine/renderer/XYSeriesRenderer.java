// Stand-in for the achartengine chart library, which no registry serves: only the members FunPlayer
// calls, plus the read access the stand-in chart view needs.

package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * How one series is drawn: colour, line width, stroke pattern and area fills.
 */
public class XYSeriesRenderer {

    /**
     * An area filled between the series line and the chart. BOUNDS_ALL fills from the line down
     * to the bottom of the plot area over the whole series.
     */
    public static class FillOutsideLine {

        public enum Type {
            BOUNDS_ALL
        }

        private int color = Color.argb(125, 0, 0, 200);

        public FillOutsideLine(Type type) {
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    private int color = Color.BLUE;
    private float line_width = 1f;
    private BasicStroke stroke = BasicStroke.SOLID;
    private final List<FillOutsideLine> fills = new ArrayList<>();

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float line_width) {
        this.line_width = line_width;
    }

    public float getLineWidth() {
        return line_width;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = (stroke == null) ? BasicStroke.SOLID : stroke;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    /**
     * Nothing to do: the stand-in chart always draws every point and clips to the plot area, so
     * lines run on to the border as if the bounding points were displayed.
     */
    public void setDisplayBoundingPoints(boolean display) {
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fills.add(fill);
    }

    public FillOutsideLine[] getFillOutsideLine() {
        return fills.toArray(new FillOutsideLine[0]);
    }
}
