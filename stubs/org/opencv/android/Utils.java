// Stand-in for OpenCV's Android Bitmap <-> Mat conversions, over Debian's OpenCV Java bindings.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

public class Utils {
    /** An ARGB_8888 bitmap to a CV_8UC4 RGBA Mat (alpha kept premultiplied, as OpenCV's default does). */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(pixels);
        mat.create(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, pixels.array());
    }

    /** A CV_8UC4 RGBA Mat to an ARGB_8888 bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        byte[] pixels = new byte[(int) (mat.total() * mat.channels())];
        mat.get(0, 0, pixels);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
    }
}
