/*
 * Holds a color's red, green, blue and alpha channels alongside their packed ARGB integer,
 * computed once at construction.
 */
package eu.melvono.scientific.funplayer.visualization;

public class SpectrogramColor {

    private final int RED;
    private final int GREEN;
    private final int BLUE;
    private final int ALPHA;

    // packed ARGB value
    private final int VALUE;

    SpectrogramColor(int red, int green, int blue, int alpha) {
        RED = red;
        GREEN = green;
        BLUE = blue;
        ALPHA = alpha;

        // Each channel is masked to its low 8 bits before shifting, so red 300 packs as 44. Alpha
        // lands in the top byte.
        VALUE = ((0xff & alpha) << 24) | ((0xff & red) << 16)| ((0xff & green) << 8) | (0xff & blue);
    }

    int getRed() {
        return RED;
    }

    int getGreen() {
        return GREEN;
    }

    int getBlue() {
        return BLUE;
    }

    int getAlpha() {
        return ALPHA;
    }

    int getRGB() { return VALUE;}
}
