// Stand-in for the achartengine chart library, which no registry serves: only the members FunPlayer
// calls, plus the read access the stand-in chart view needs.

package org.achartengine.renderer;

/**
 * Line pattern of a series: solid, or dashed with 10 px on and 10 px off.
 */
public class BasicStroke {

    public static final BasicStroke SOLID = new BasicStroke(null);
    public static final BasicStroke DASHED = new BasicStroke(new float[]{10, 10});

    private final float[] intervals;

    private BasicStroke(float[] intervals) {
        this.intervals = intervals;
    }

    /**
     * On/off lengths in pixels for a dash pattern, or null for a solid line.
     */
    public float[] getIntervals() {
        return intervals == null ? null : intervals.clone();
    }
}
