/*
 * Runs a framework camera preview without a visible surface and draws every frame itself.
 * enableView opens the first camera facing the chosen way, picks the largest preview size within
 * the maximum frame size, and registers onPreviewFrame. Each NV21 frame is copied into a single
 * yuv Mat and handed to the listener through the frame object. The Mat the listener returns is
 * converted into cacheBitmap, with the draw element multiplied over it, and onDraw scales
 * cacheBitmap to fit the view, centred. A snapshot request is served by the next drawn frame,
 * after which drawing stops until forceRender is set again. disableView releases the camera and
 * tells the listener.
 */
package com.ixtafen.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;

import camera.CameraListener;
import camera.Frame;

/**
 * Camera preview on the framework camera API: each NV21 preview frame goes to the listener as
 * OpenCV Mats, and the Mat it returns is drawn with the draw element over it.
 */
public class JavaCameraView2 extends View implements Camera.PreviewCallback {
    /**
     * startCamera only checks for CAMERA_ID_FRONT, so any other index opens a back-facing camera.
     */
    static final int CAMERA_ID_BACK = 99;
    static final int CAMERA_ID_FRONT = 98;
    /** The camera draws into an unused texture; frames are drawn by this view. */
    private static final int MAGIC_TEXTURE_ID = 10;
    /** The first frames of a (re)started preview are shown black: a starting camera's are dark or stale. */
    private static final int BLACK_FRAMES = 1;

    /**
     * Set together with snapshotBitmap once the requested snapshot is taken; nothing in this class
     * clears it.
     */
    protected boolean snapshotComplete;
    protected Bitmap snapshotBitmap;
    /** Size of the draw element drawn in the centre, 1 = its own pixels. */
    protected float scale = 1f;
    /** Frames are drawn; a snapshot clears it, so the view keeps showing the snapshot until set again. */
    protected boolean forceRender = true;
    /**
     * Counts the frames shown black since the last startCamera, up to BLACK_FRAMES.
     */
    protected int currentBlackFrame;

    private int cameraIndex;
    /**
     * No limit by default, so the largest supported preview size is used.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;
    private CameraListener listener;
    private Camera camera;
    private SurfaceTexture surfaceTexture;
    private int frameWidth;
    private int frameHeight;
    /**
     * Holds the whole NV21 buffer: frameHeight rows of Y bytes, followed by frameHeight/2 rows of
     * interleaved V and U bytes, each row frameWidth bytes wide.
     */
    private Mat yuv;
    private final Mat rgba = new Mat();
    private final Frame frame = new Frame() {
        @Override
        public Mat rgba() {
            // Converted anew on every call into the same reused Mat, so two calls for one frame do
            // the conversion twice.
            Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            return rgba;
        }

        @Override
        public Mat gray() {
            // The Y plane alone is a grey image, so its first frameHeight rows are returned as a
            // submat view of the buffer, without copying.
            return yuv.submat(0, frameHeight, 0, frameWidth);
        }
    };
    private Bitmap cacheBitmap;
    private Bitmap drawElement;
    private boolean drawFixCenter;
    /**
     * Null until the marker is first found. After that it keeps the last pose found, so frames
     * where the marker is missed still draw the element there.
     */
    private Matrix markerMatrix;
    private final Matrix elementMatrix = new Matrix();
    private final Matrix frameToView = new Matrix();
    /** Multiply: the element's white parts leave the frame as it is, its ink darkens it. */
    private final Paint elementPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean snapshotRequested;

    public JavaCameraView2(Context context, int cameraId) {
        super(context);
        cameraIndex = cameraId;
        elementPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    }

    public JavaCameraView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        cameraIndex = CAMERA_ID_BACK;
        elementPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    }

    public void setCvCameraViewListener(CameraListener listener) {
        this.listener = listener;
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /** Takes effect at the next enableView. */
    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    /** True: the element is drawn in the frame's centre at `scale`; false: where the marker was last found. */
    public void setDrawFixCenter(boolean drawFixCenter) {
        this.drawFixCenter = drawFixCenter;
    }

    public void setDrawElement(Bitmap bitmap) {
        drawElement = bitmap;
    }

    /** The next drawn frame becomes snapshotBitmap, and snapshotComplete is set. */
    public void startSnapshot() {
        snapshotRequested = true;
    }

    /**
     * A miss leaves the last pose as it is. The matrix is copied in, so the caller may go on
     * reusing its own.
     */
    void updateMatrixIfFound(Matrix matrix, boolean found) {
        if (found) {
            if (markerMatrix == null) {
                markerMatrix = new Matrix();
            }
            markerMatrix.set(matrix);
        }
    }

    public void enableView() {
        // Does nothing while a camera is open, so repeated calls don't reopen it.
        if (camera == null) {
            startCamera();
        }
    }

    public void disableView() {
        if (camera != null) {
            // The preview is stopped and the callback removed before release, so no frame is
            // delivered for a camera that is being released.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            surfaceTexture.release();
            if (listener != null) {
                listener.onCameraViewStopped();
            }
        }
    }

    private void startCamera() {
        int facing = cameraIndex == CAMERA_ID_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops at the first matching camera. If none faces the wanted way, camera stays
        // null and the view stays idle.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                camera = Camera.open(id);
            }
        }
        if (camera == null) {
            return;
        }

        Camera.Parameters params = camera.getParameters();
        Camera.Size size = null;
        // Keeps the largest area within the limits. For example, with a maximum of 1280x720 and
        // sizes 1920x1080, 1280x720 and 640x480, the size 1280x720 wins. If no size fits, the
        // camera keeps its current size.
        for (Camera.Size s : params.getSupportedPreviewSizes()) {
            if (s.width <= maxWidth && s.height <= maxHeight
                    && (size == null || s.width * s.height > size.width * size.height)) {
                size = s;
            }
        }
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
        }
        params.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(params);
        // The size is read back from the camera rather than taken from size, so it is right even
        // when no size fitted.
        frameWidth = camera.getParameters().getPreviewSize().width;
        frameHeight = camera.getParameters().getPreviewSize().height;
        // For a 640x480 preview this is 720 rows of 640 bytes, which is 460800 bytes, the length
        // of one NV21 frame.
        yuv = new Mat(frameHeight + frameHeight / 2, frameWidth, CvType.CV_8UC1);

        try {
            surfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
        // Reset so that each start or restart shows BLACK_FRAMES black frames first.
        currentBlackFrame = 0;
        if (listener != null) {
            listener.onCameraViewStarted(frameWidth, frameHeight);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Overwrites the single yuv buffer in place, so Mats handed out for the previous frame now
        // see this frame's data.
        yuv.put(0, 0, data);
        // Without a listener the frame is shown in colour as it comes. A listener that returns
        // null skips drawing this frame.
        Mat drawn = listener != null ? listener.onCameraFrame(frame) : frame.rgba();
        // With forceRender false (after a snapshot), frames still reach the listener, but the view
        // keeps showing the snapshot.
        if (drawn != null && forceRender) {
            drawFrame(drawn);
        }
    }

    private void drawFrame(Mat mat) {
        // Recreated only when the size of the returned Mat changes, for example when the listener
        // returns a cropped Mat.
        if (cacheBitmap == null || cacheBitmap.getWidth() != mat.cols() || cacheBitmap.getHeight() != mat.rows()) {
            cacheBitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        }
        // With BLACK_FRAMES at 1, only the first frame after a start is erased to black. No
        // element is drawn on it and no snapshot is taken from it.
        if (currentBlackFrame < BLACK_FRAMES) {
            currentBlackFrame++;
            cacheBitmap.eraseColor(Color.BLACK);
        } else {
            Utils.matToBitmap(mat, cacheBitmap);
            drawElement(new Canvas(cacheBitmap));
            if (snapshotRequested) {
                snapshotRequested = false;
                // The snapshot is a copy, so later frames written into cacheBitmap leave it
                // unchanged.
                snapshotBitmap = cacheBitmap.copy(Bitmap.Config.ARGB_8888, false);
                snapshotComplete = true;
                forceRender = false;
            }
        }
        invalidate();
    }

    private void drawElement(Canvas canvas) {
        if (drawElement == null) {
            return;
        }
        if (drawFixCenter) {
            elementMatrix.setScale(scale, scale);
            // Centres the scaled element. For example, a 200x100 element at scale 2 on a 640x480
            // frame is placed at (120, 140).
            elementMatrix.postTranslate((canvas.getWidth() - drawElement.getWidth() * scale) / 2,
                    (canvas.getHeight() - drawElement.getHeight() * scale) / 2);
        } else if (markerMatrix != null) {
            elementMatrix.set(markerMatrix);
        } else {
            // The element is not centred and no marker has been found yet, so nothing is drawn.
            return;
        }
        canvas.drawBitmap(drawElement, elementMatrix, elementPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cacheBitmap == null) {
            return;
        }
        // CENTER keeps the frame's aspect ratio. A 640x480 frame in a 1080x1080 view is drawn at
        // 1080x810, with 135 px bars above and below.
        frameToView.setRectToRect(new RectF(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(cacheBitmap, frameToView, null);
    }
}
