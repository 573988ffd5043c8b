// Stand-in for OpenCV's Android Bitmap <-> Mat conversions, over Debian's OpenCV Java bindings.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /**
     * An ARGB_8888 bitmap to a CV_8UC4 RGBA Mat (alpha kept premultiplied, as OpenCV's default does). The pixels are
     * read as ARGB ints, so the result does not depend on the platform's in-memory byte order.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        // Takes any bitmap config; OpenCV's throws unless the bitmap is ARGB_8888 or RGB_565.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int alpha = argb[i] >>> 24;
            for (int c = 0; c < 3; c++) {
                rgba[i * 4 + c] = (byte) (((argb[i] >> (16 - 8 * c)) & 0xFF) * alpha / 255);
            }
            rgba[i * 4 + 3] = (byte) alpha;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** A CV_8UC4 RGBA Mat (colours premultiplied by alpha, as OpenCV's default takes them) to an ARGB_8888 bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        // Reads any Mat as RGBA without checking type or size; OpenCV's also takes CV_8UC1 and
        // CV_8UC3 and throws on a size mismatch.
        byte[] rgba = new byte[(int) (mat.total() * mat.channels())];
        mat.get(0, 0, rgba);
        int[] argb = new int[rgba.length / 4];
        for (int i = 0; i < argb.length; i++) {
            int alpha = rgba[i * 4 + 3] & 0xFF;
            argb[i] = alpha << 24;
            for (int c = 0; c < 3; c++) {
                int value = alpha == 0 ? 0 : Math.min(255, (rgba[i * 4 + c] & 0xFF) * 255 / alpha);
                argb[i] |= value << (16 - 8 * c);
            }
        }
        bitmap.setPixels(argb, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
