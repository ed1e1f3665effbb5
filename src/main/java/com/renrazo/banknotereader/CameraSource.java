/*
 * Opens the first camera facing the requested way and sets its preview size, frame rate, NV21
 * format and optional focus and flash modes. It then shows the preview on a surface and passes
 * frames to a detector on a worker thread. The preview callback and the worker share pendingFrame
 * and frameThread under lock. A newer frame replaces an untaken one, so the detector lags by at
 * most one frame. stop retires the worker by nulling frameThread and joins it, so start can run
 * again, and release stops before releasing the detector.
 */
package com.renrazo.banknotereader;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Shows the camera preview on a surface and hands each preview frame to a detector, on a thread
 * of its own and one frame at a time.
 */
public class CameraSource
{
    private final Context context;
    private final Detector<?> detector;
    /**
     * Defaults to the back camera. The requested size and rate below are targets: start picks the
     * closest values the camera supports.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    /**
     * Both modes stay null unless the Builder sets them, and null leaves the camera's own setting
     * in place.
     */
    private String flashMode;
    private String focusMode;

    /**
     * Guards camera, frameThread and pendingFrame, which the caller's thread, the preview callback
     * and the worker all touch.
     */
    private final Object lock = new Object();
    private Camera camera;
    /**
     * The worker's identity: a thread keeps working only while it is still the value here, so
     * nulling or replacing it retires the old thread.
     */
    private Thread frameThread;
    // The newest frame that the detector has not taken yet; a newer frame replaces it.
    private byte[] pendingFrame;

    /**
     * Reached only through Builder.
     */
    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Every setter writes straight into the one CameraSource that build returns, so calling a
     * setter after build still changes that source before its next start.
     */
    public static class Builder
    {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    /**
     * Throws IOException when no camera has the requested facing or the camera cannot be opened.
     */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (lock) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraId = -1;
            // The loop stops at the first match, so info still holds that camera's data when the
            // rotation is computed below.
            for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    cameraId = i;
                }
            }
            if (cameraId < 0) {
                throw new IOException("No camera with facing " + facing);
            }
            try {
                // Camera.open reports a busy or missing camera as a RuntimeException; wrapping it
                // gives callers one exception type.
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                throw new IOException(e);
            }

            Camera.Parameters parameters = camera.getParameters();
            // The current preview size is the fallback when the supported list is empty.
            Camera.Size size = parameters.getPreviewSize();
            int bestDistance = Integer.MAX_VALUE;
            for (Camera.Size candidate : parameters.getSupportedPreviewSizes()) {
                // Closeness is the sum of width and height differences. For 1024x768, 1280x720
                // scores 304 and 800x600 scores 392, so 1280x720 wins. Ties keep the earlier size
                // because the test is strict.
                int distance = Math.abs(candidate.width - requestedWidth)
                        + Math.abs(candidate.height - requestedHeight);
                if (distance < bestDistance) {
                    size = candidate;
                    bestDistance = distance;
                }
            }
            parameters.setPreviewSize(size.width, size.height);
            List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
            if (fpsRanges != null && !fpsRanges.isEmpty()) {
                // Camera fps ranges are in thousandths of a frame per second, so 30.0 becomes
                // 30000. Then [30000,30000] scores 0 and beats [15000,30000], which scores 15000.
                int fps = (int) (requestedFps * 1000.0f);
                int[] bestRange = fpsRanges.get(0);
                for (int[] range : fpsRanges) {
                    if (Math.abs(range[0] - fps) + Math.abs(range[1] - fps)
                            < Math.abs(bestRange[0] - fps) + Math.abs(bestRange[1] - fps)) {
                        bestRange = range;
                    }
                }
                parameters.setPreviewFpsRange(bestRange[0], bestRange[1]);
            }
            // Must match the NV21 format that processFrames declares to the detector.
            parameters.setPreviewFormat(ImageFormat.NV21);
            // Null or unsupported modes are skipped, so setParameters gets no value the camera
            // rejects.
            if (isSupported(focusMode, parameters.getSupportedFocusModes())) {
                parameters.setFocusMode(focusMode);
            }
            if (isSupported(flashMode, parameters.getSupportedFlashModes())) {
                parameters.setFlashMode(flashMode);
            }
            camera.setParameters(parameters);

            // The frame is rotated by the camera's mounting and the display's rotation.
            WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // getRotation returns 0 to 3 quarter turns, so this gives 0, 90, 180 or 270.
            int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
            int angle;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // A front camera mirrors its image. With orientation 270 and display at 90, angle
                // is 0 and the display orientation is 0.
                angle = (info.orientation + degrees) % 360;
                camera.setDisplayOrientation((360 - angle) % 360);
            } else {
                // For a back camera with orientation 90 and display at 0, angle is 90.
                angle = (info.orientation - degrees + 360) % 360;
                camera.setDisplayOrientation(angle);
            }

            final int width = size.width;
            final int height = size.height;
            // Quarter turns, 0 to 3, as the detector's Frame rotation expects.
            final int rotation = angle / 90;
            // Each start makes a new thread, so a thread from an earlier start cannot match
            // frameThread.
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    processFrames(width, height, rotation);
                }
            });
            frameThread = thread;
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    synchronized (lock) {
                        // Frames that arrive after stop, or for a retired thread, are dropped.
                        if (frameThread == thread) {
                            pendingFrame = data;
                            lock.notifyAll();
                        }
                    }
                }
            });
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // The worker starts last, once the callback and preview are in place.
            thread.start();
        }
    }

    /**
     * False on a null mode and on a null list, which means the camera reports no such modes.
     */
    private static boolean isSupported(String mode, List<String> supportedModes) {
        return mode != null && supportedModes != null && supportedModes.contains(mode);
    }

    /**
     * Frame ids restart at 0 for each worker. The thread exits when it is retired or interrupted.
     */
    private void processFrames(int width, int height, int rotation) {
        int frameId = 0;
        while (true) {
            byte[] data;
            synchronized (lock) {
                // A loop, not an if, because wait can return without a notify.
                while (pendingFrame == null && frameThread == Thread.currentThread()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Checked again even when a frame is pending, so a retired thread never hands on a
                // frame after stop.
                if (frameThread != Thread.currentThread()) {
                    return;
                }
                data = pendingFrame;
                // Clearing marks the frame as taken, so the next wait blocks until a new frame
                // arrives.
                pendingFrame = null;
            }
            // Runs outside the lock, so the callback can store the next frame and stop is not
            // blocked while the detector works. The timestamp is when the frame is handed over.
            detector.receiveFrame(new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                    .setId(frameId++)
                    .setTimestampMillis(SystemClock.elapsedRealtime())
                    .setRotation(rotation)
                    .build());
        }
    }

    /**
     * With nothing started, camera and frameThread are null and stop only clears fields.
     */
    public void stop() {
        Thread thread;
        synchronized (lock) {
            thread = frameThread;
            frameThread = null;
            pendingFrame = null;
            // Wakes a waiting worker so it sees frameThread is null and returns.
            lock.notifyAll();
            if (camera != null) {
                // The callback is cleared before release, so no frame is delivered for a released
                // camera.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
        // Waits for the frame that the detector is reading, so that release() doesn't cut it short.
        if (thread != null) {
            try {
                // The join happens outside the lock because the worker needs the lock to see it is
                // retired; joining inside would deadlock.
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Stopping first means no frame is inside receiveFrame when the detector is released.
     */
    public void release() {
        stop();
        detector.release();
    }
}
