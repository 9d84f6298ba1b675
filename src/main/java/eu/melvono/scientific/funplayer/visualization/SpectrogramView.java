package eu.melvono.scientific.funplayer.visualization;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

/**
 * Scrolling spectrogram: time runs along x (newest spectrum at the right edge), frequency along y
 * (0 Hz at the bottom, half the sampling rate at the top). Every call of addNewAudioSpectrum adds
 * one column; each bin is coloured by its level in dB with the colour map below.
 * <p>
 * The colour scale is relative: its top follows the loudest bin seen, decaying slowly, and it
 * spans DYNAMIC_RANGE_DB below that. Quieter bins, including -Infinity for empty bins, get the
 * lowest colour. Must be used from the main thread.
 */
public class SpectrogramView extends View {

    // number of spectra kept on screen
    private static final int HISTORY_LENGTH = 256;
    // level span of the colour map in dB
    private static final float DYNAMIC_RANGE_DB = 80.0f;
    // fall of the colour scale's top per spectrum in dB, so it recovers after a loud passage
    private static final float PEAK_DECAY_DB = 0.2f;
    // number of entries of the colour map
    private static final int N_COLORS = 256;
    // frequency labels are drawn at these fractions of half the sampling rate
    private static final float[] LABEL_FRACTIONS = {0.0f, 0.25f, 0.5f, 0.75f};

    private final SpectrogramColor[] colorMap;
    private final Paint bitmapPaint;
    private final Paint labelPaint;
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();

    private Bitmap spectrogramBitmap = null;    // HISTORY_LENGTH columns x number of bins rows
    private int[] columnPixels = null;
    private int nextColumn = 0;                 // ring position of the next column to write
    private float referenceLevelDB = Float.NaN; // top of the colour scale
    private int samplingRate = 0;

    public SpectrogramView(Context context, AttributeSet attrs) {
        super(context, attrs);

        colorMap = createColorMap();

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(false);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics()));
        labelPaint.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
    }

    /**
     * Sets the sampling rate in Hz, used for the frequency labels of the y axis. Values of 0 or
     * below hide the labels.
     */
    public void setSamplingRate(int samplingRate) {
        if (this.samplingRate != samplingRate) {
            this.samplingRate = samplingRate;
            invalidate();
        }
    }

    /**
     * Adds one spectrum as the newest column. dB[k] is the level of bin k, from 0 Hz up to just
     * below half the sampling rate. A spectrum with a different number of bins than the previous
     * one clears the history.
     */
    public void addNewAudioSpectrum(float[] dB) {
        if (dB == null || dB.length == 0) {
            return;
        }
        int nBins = dB.length;
        if (spectrogramBitmap == null || spectrogramBitmap.getHeight() != nBins) {
            spectrogramBitmap = Bitmap.createBitmap(HISTORY_LENGTH, nBins, Bitmap.Config.ARGB_8888);
            spectrogramBitmap.eraseColor(colorMap[0].getRGB());
            columnPixels = new int[nBins];
            nextColumn = 0;
            referenceLevelDB = Float.NaN;
        }

        // follow the loudest finite bin, letting the scale fall slowly when the music gets quieter
        float framePeak = Float.NEGATIVE_INFINITY;
        for (float level : dB) {
            if (level > framePeak && !Float.isInfinite(level)) {
                framePeak = level;
            }
        }
        if (!Float.isInfinite(framePeak)) {
            if (Float.isNaN(referenceLevelDB) || framePeak > referenceLevelDB - PEAK_DECAY_DB) {
                referenceLevelDB = framePeak;
            } else {
                referenceLevelDB -= PEAK_DECAY_DB;
            }
        }

        float floorDB = referenceLevelDB - DYNAMIC_RANGE_DB;
        for (int row = 0; row < nBins; row++) {
            // row 0 is the top of the bitmap, i.e. the highest bin
            float level = dB[nBins - 1 - row];
            columnPixels[row] = colorForLevel(level, floorDB).getRGB();
        }
        spectrogramBitmap.setPixels(columnPixels, 0, 1, nextColumn, 0, 1, nBins);
        nextColumn = (nextColumn + 1) % HISTORY_LENGTH;

        invalidate();
    }

    private SpectrogramColor colorForLevel(float level, float floorDB) {
        // NaN levels, levels without a reference and levels below the floor get the lowest colour
        if (Float.isNaN(level) || Float.isNaN(floorDB) || !(level > floorDB)) {
            return colorMap[0];
        }
        int index = (int) ((level - floorDB) / DYNAMIC_RANGE_DB * (N_COLORS - 1));
        if (index >= N_COLORS) {
            index = N_COLORS - 1;
        }
        return colorMap[index];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        canvas.drawColor(colorMap[0].getRGB());

        if (spectrogramBitmap != null) {
            int nBins = spectrogramBitmap.getHeight();
            float columnWidth = (float) width / HISTORY_LENGTH;

            // oldest columns (from nextColumn to the end of the ring) on the left ...
            int olderColumns = HISTORY_LENGTH - nextColumn;
            srcRect.set(nextColumn, 0, HISTORY_LENGTH, nBins);
            dstRect.set(0, 0, olderColumns * columnWidth, height);
            canvas.drawBitmap(spectrogramBitmap, srcRect, dstRect, bitmapPaint);

            // ... newest columns (from the start of the ring to nextColumn) on the right
            if (nextColumn > 0) {
                srcRect.set(0, 0, nextColumn, nBins);
                dstRect.set(olderColumns * columnWidth, 0, width, height);
                canvas.drawBitmap(spectrogramBitmap, srcRect, dstRect, bitmapPaint);
            }
        }

        if (samplingRate > 0) {
            // kHz labels at the left edge, e.g. 0, 5.5, 11, 16.5 kHz for 44100 Hz
            float nyquist = samplingRate / 2.0f;
            float padding = labelPaint.getTextSize() / 4;
            for (float fraction : LABEL_FRACTIONS) {
                float frequency_kHz = fraction * nyquist / 1000.0f;
                float y = height * (1.0f - fraction) - padding;
                String label = String.format(Locale.US, "%.1f kHz", frequency_kHz);
                canvas.drawText(label, padding, y, labelPaint);
            }
        }
    }

    /**
     * 256 colours from black over blue, cyan, green, yellow and red to white, for levels from the
     * floor of the scale to its top.
     */
    private static SpectrogramColor[] createColorMap() {
        int[][] keys = {
                {0, 0, 0},
                {0, 0, 160},
                {0, 160, 255},
                {0, 255, 100},
                {255, 255, 0},
                {255, 0, 0},
                {255, 255, 255}
        };
        SpectrogramColor[] map = new SpectrogramColor[N_COLORS];
        int segments = keys.length - 1;
        for (int i = 0; i < N_COLORS; i++) {
            float position = (float) i / (N_COLORS - 1) * segments;
            int segment = Math.min((int) position, segments - 1);
            float t = position - segment;
            int[] from = keys[segment];
            int[] to = keys[segment + 1];
            int red = Math.round(from[0] + t * (to[0] - from[0]));
            int green = Math.round(from[1] + t * (to[1] - from[1]));
            int blue = Math.round(from[2] + t * (to[2] - from[2]));
            map[i] = new SpectrogramColor(red, green, blue, 255);
        }
        return map;
    }
}
