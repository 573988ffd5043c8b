/*
 * Loads the native ar library when the class initializes and exposes its frame calls, plus
 * conversion of a marker transform into a Matrix.
 */
package com.ixtafen.ar;

import android.graphics.Matrix;

public class AR {
    static {
        System.loadLibrary("ar");
    }

    private static final Matrix MATRIX = new Matrix();

    public static Matrix calculateMatrix(Marker marker) {
        // The same static Matrix is overwritten on every call, so use it before calling again.
        Matrix matrix = MATRIX;
        matrix.setValues(marker.transform);
        return matrix;
    }

    public static native void dispose();
    public static native void setCamera(boolean front);
    public static native boolean onFrame(long gray, long render, long template, Marker marker);
}
