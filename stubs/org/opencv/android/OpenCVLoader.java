// Stand-in for OpenCV's Android loader: loads Debian's OpenCV Java library (libopencv-java / libopencv406-jni).
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
