/*
 * Callbacks of a camera view: started with the preview size, stopped, and called once per frame.
 */
package camera;

import org.opencv.core.Mat;

/**
 * Receives the frames of a camera view; the returned Mat (RGBA) is what the view draws.
 */
public interface CameraListener {
    void onCameraViewStarted(int width, int height);

    void onCameraViewStopped();

    Mat onCameraFrame(Frame frame);
}
