/*
 * Gives a frame's image as an RGBA or grayscale OpenCV Mat.
 */
package camera;

import org.opencv.core.Mat;

/**
 * One camera preview frame, valid only during CameraListener.onCameraFrame.
 */
public interface Frame {
    Mat rgba();

    Mat gray();
}
