package com.ixtafen.ar;

/**
 * Where the native tracker last saw the marker; it fills these fields through JNI.
 */
public class Marker {
    /** 3x3 matrix, row by row, from the template's pixels to the frame's (Matrix.setValues order). */
    public float[] transform = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    /** Marker centre in frame pixels (x, y). */
    public float[] center = new float[2];
}
