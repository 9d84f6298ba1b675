/*
 * Loads an image file as a Bitmap reduced for display. A first decode reads only the dimensions,
 * calculateInSampleSize picks a power-of-two reduction from them, and a second decode loads the
 * pixels at that reduction.
 */
package eu.melvono.scientific.funplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MP3TagTools {

    public Bitmap getAlbumArtwork(String abspath, int image_size) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(abspath, options);

        options.inSampleSize = calculateInSampleSize(options, image_size, image_size);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(abspath, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // The factor stays 1 when the image is no larger than requested. Example: 1000×800 with
        // 200 requested gives halves of 500×400. The loop doubles the factor at 1 and at 2, then
        // stops at 4 because 500/4=125 is below 200. The decoded image is about 250×200, still at
        // least 200 on each side.
        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize >= reqHeight) && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
