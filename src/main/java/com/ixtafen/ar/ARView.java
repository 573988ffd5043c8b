/*
 * Camera view that runs native marker tracking on every frame once a draw element is set, and
 * reports results through Callback. onCameraFrame hands the gray frame, the rgba output and the
 * element Mat to AR.onFrame, then scales the returned transform about the marker center.
 * onTargetFound fires only when the found state flips, or once after startNewPreview. A 4-second
 * timer fires onMarkNotDetect; it starts with the camera and whenever tracking is lost, and a
 * detection cancels it. A LifecycleOwner context drives enableView, disableView and native
 * disposal.
 */
package com.ixtafen.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

import camera.CameraListener;
import camera.Frame;

public class ARView extends JavaCameraView2 implements LifecycleObserver, CameraListener {
    static {
        if (!OpenCVLoader.initDebug()) {
            throw new RuntimeException("cv load failed");
        }
    }

    private Marker marker = new Marker();
    private Mat drawMat = new Mat();
    private Callback callback;
    private boolean frontCamera;
    private boolean found;
    /**
     * Stays false until setDrawElement fills drawMat, so AR.onFrame never gets an empty element.
     */
    private boolean ready;
    private boolean enableAR = true;
    /**
     * Set by startNewPreview so the next processed frame reports its found state even when
     * unchanged.
     */
    private boolean forceCallback;
    private Runnable markNotDetectRunnable;
    private Matrix scaleMatrix = new Matrix();
    private float scaleFactor = 1f;

    public interface Callback {
        void onTargetFound(boolean found);
        void onMarkNotDetect();

        void onSnapshotComplete(Bitmap bitmap);
    }

    public ARView(Context context, int cameraId) {
        super(context, cameraId);
        init(context);
    }

    public ARView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void cancelNotFound() {
        if (markNotDetectRunnable != null) {
            removeCallbacks(markNotDetectRunnable);
            markNotDetectRunnable = null;
        }
    }

    private void init(Context context) {
        if (context instanceof LifecycleOwner) {
            registerLifeCycle((LifecycleOwner) context);
        }
        if (context instanceof Callback) {
            callback = (Callback) context;
        }
        setCvCameraViewListener(this);
        setMaxFrameSize(640, 480);
    }

    /**
     * Replaces any pending runnable so only one timer is outstanding; run() clears the field,
     * which makes a later cancelNotFound a no-op.
     */
    private void triggerNotFoundDelay() {
        cancelNotFound();
        markNotDetectRunnable = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onMarkNotDetect();
                }
                markNotDetectRunnable = null;
            }
        };

        postDelayed(markNotDetectRunnable, 4000);
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void destroy() {
        AR.dispose();
    }

    public void enableAR(boolean enableAR) {
        this.enableAR = enableAR;
        setDrawFixCenter(!enableAR);
    }

    public boolean isEnableAR() {
        return enableAR;
    }

    public boolean isFound() {
        return found;
    }

    @Override
    public Mat onCameraFrame(Frame frame) {
        Mat renderMat = frame.rgba();
        if (ready && enableAR) {
            long gray = frame.gray().nativeObj;
            long rgba = renderMat.nativeObj;
            long draw = drawMat.nativeObj;
            boolean found = AR.onFrame(gray, rgba, draw, marker);

            Matrix matrix = AR.calculateMatrix(marker);
            scaleMatrix.reset();
            // Scales about the marker center: with factor 2 and center (100,50), point (110,50)
            // maps to (120,50).
            scaleMatrix.postScale(scaleFactor, scaleFactor, marker.center[0], marker.center[1]);
            matrix.postConcat(scaleMatrix);

            updateMatrixIfFound(matrix, found);

            // A detection cancels the pending not-detected timer, and a loss restarts the 4-second
            // wait.
            if (found != this.found || forceCallback) {
                forceCallback = false;
                this.found = found;

                if (callback != null) {
                    callback.onTargetFound(found);
                    if (found) {
                        cancelNotFound();
                    } else {
                        triggerNotFoundDelay();
                    }
                }
            }

        }

        if (snapshotComplete) {
            snapshotComplete = false;
            if (callback != null) {
                callback.onSnapshotComplete(snapshotBitmap);
                // Sets the field directly, without calling enableAR(), so after a snapshot
                // tracking stops until startNewPreview or enableAR(true).
                enableAR = false;
            }
        }

        return renderMat;
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        triggerNotFoundDelay();
    }

    @Override
    public void onCameraViewStopped() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void pause() {
        disableView();
    }

    public void registerLifeCycle(LifecycleOwner owner) {
        owner.getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void resume() {
        enableView();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setDrawElement(Bitmap bitmap) {
        super.setDrawElement(bitmap);
        Utils.bitmapToMat(bitmap, drawMat);
        ready = true;
    }

    /**
     * Stores the factor both in the inherited scale and locally, where onCameraFrame uses it for
     * the marker matrix.
     */
    public void setScaleFactor(float scaleFactor) {
        this.scale = scaleFactor;
        this.scaleFactor = scaleFactor;
    }

    public void startNewPreview() {
        forceRender = true;
        currentBlackFrame = 0;
        enableAR(true);
        forceCallback = true;
    }

    @Override
    public void startSnapshot() {
        super.startSnapshot();
    }

    /**
     * Disables the view first so the camera restarts on the new index; the flipped flag is also
     * passed to the native side.
     */
    public void switchCamera() {
        disableView();
        setCameraIndex(frontCamera ? CAMERA_ID_BACK : CAMERA_ID_FRONT);
        AR.setCamera(frontCamera = !frontCamera);
        enableView();
    }


    public void toggleAR() {
        enableAR(!enableAR);
    }

}
