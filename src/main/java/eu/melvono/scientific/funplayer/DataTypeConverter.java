/*
 * Every method writes into the single short_array field and returns that same array object, so the
 * next call on the same instance overwrites a result the caller still holds. A new array is
 * allocated only when the needed shape differs from the stored one. Rows come from the input,
 * except in monoFloat2Short, and the column count can be capped by requested_columns.
 */
package eu.melvono.scientific.funplayer;

// Converts double/float sample arrays to short arrays, reusing the output buffer.
// double2short:
// (a) Returns NULL pointer when input pointer is NULL,
// (b) Rounded to closest integer value

public class DataTypeConverter {

    /**
     * Shared by all conversion methods: a double call and a float call with the same shape return
     * the same array object.
     */
    private short[][] short_array = null;

    public short[][] double2short(double[][] double_array) {

        if (double_array == null) return null;

        else {
            int rows = double_array.length;
            // The column count comes from row 0 only, so every row must be at least that long; an
            // input with no rows throws ArrayIndexOutOfBoundsException here.
            int columns = double_array[0].length;

            // Example: two calls with 2×1024 input reuse one 2×1024 buffer, and a following 2×512
            // call replaces it with a new one.
            if (short_array == null || (short_array.length != rows || (short_array[0].length != columns))) {
                short_array = new short[rows][columns];
            }
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    // Math.round(double) gives a long, so 2.5 becomes 3 and -2.5 becomes -2. The
                    // short cast keeps only the low 16 bits, so values outside -32768..32767 wrap,
                    // for example 40000.0 becomes -25536.
                    short_array[i][j] = (short) Math.round(double_array[i][j]);
                }
            }
            return short_array;
        }
    }


    public short[][] double2short(double[][] double_array, int requested_columns) {

        if (double_array == null) return null;

        else {

            int rows = double_array.length;
            int columns = requested_columns;

            // requested_columns can only shorten rows: with rows of 1024 samples, a request of 512
            // gives 512 columns, while 2048 is capped to 1024.
            if (requested_columns > double_array[0].length)
                columns = double_array[0].length;

            if (short_array == null || (short_array.length != rows || (short_array[0].length != columns))) {
                short_array = new short[rows][columns];
            }
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    short_array[i][j] = (short) Math.round(double_array[i][j]);
                }
            }
            return short_array;
        }
    }


    public short[][] float2short(float[][] float_array) {

        if (float_array == null) return null;

        else {
            int rows = float_array.length;
            int columns = float_array[0].length;

            if (short_array == null || short_array.length != rows || short_array[0].length != columns) {
                short_array = new short[rows][columns];
            }
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    // Math.round(float) returns an int before the short cast, with the same
                    // half-up rounding and 16-bit wrap as the double versions.
                    short_array[i][j] = (short) Math.round(float_array[i][j]);
                }
            }
            return short_array;
        }
    }


    public short[][] float2short(float[][] float_array, int requested_columns) {

        if (float_array == null) return null;

        else {

            int rows = float_array.length;
            int columns = requested_columns;

            if (requested_columns > float_array[0].length)
                columns = float_array[0].length;

            if (short_array == null || short_array.length != rows || (short_array[0].length != columns)) {
                short_array = new short[rows][columns];
            }
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    short_array[i][j] = (short) Math.round(float_array[i][j]);
                }
            }
            return short_array;
        }
    }

    /**
     * The single input row is copied into each of the rows output rows, so every row holds the
     * same rounded samples; the row count comes from the caller, not from the input.
     */
    public short[][] monoFloat2Short(float[] mono_float_array, int requested_columns, int rows) {

        if (mono_float_array == null) return null;

        else {

            int columns = requested_columns;

            if (requested_columns > mono_float_array.length)
                columns = mono_float_array.length;

            if (short_array == null || short_array.length != rows || (short_array[0].length != columns)) {
                short_array = new short[rows][columns];
            }
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    short_array[i][j] = (short) Math.round(mono_float_array[j]);
                }
            }
            return short_array;
        }
    }


}
