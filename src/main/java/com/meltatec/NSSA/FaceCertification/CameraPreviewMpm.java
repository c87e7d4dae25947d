/*
 * Shows a live camera preview on its own surface and takes still pictures, starting with the front
 * camera. A camera is opened only when the surface is valid and none is open, and it is released
 * on surface destruction, on pause and before switching, so at most one Camera is held. Each
 * picture is decoded, turned by the sensor orientation, scaled to a longer side of at most 480
 * pixels and saved to a cache folder. The callback then receives the text "true" or "false", and
 * the path comes from getPhotoPath.
 */
package com.meltatec.NSSA.FaceCertification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.meltatec.NSSA.FaceCertification.base.AspectRatio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import camera.CameraPreview;

/**
 * 人脸认证的相机预览：默认前置摄像头，拍照后照片转正、缩小（长边不超过 480 像素）存为 JPEG。
 */
@SuppressWarnings("deprecation")
public class CameraPreviewMpm extends SurfaceView implements CameraPreview, SurfaceHolder.Callback {
    /**
     * This field is static, so every instance shares one torch choice. toggleFlash flips it even
     * while no camera is open but applies it only to an open camera.
     */
    public static boolean isFlashOn = false;

    private static final int MAX_SIDE = 480;
    private Camera camera;
    private int cameraId;
    private String photoPath = "";

    public CameraPreviewMpm(Context context) {
        super(context);
        cameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        getHolder().addCallback(this);
    }

    /**
     * Returns the first camera id with the wanted facing, or falls back to id 0 when none matches.
     */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    private void openCamera() {
        // Returns early when a camera is already open or the surface is not ready yet;
        // surfaceCreated calls this again later.
        if (camera != null || getHolder().getSurface() == null || !getHolder().getSurface().isValid()) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // A front camera's preview is mirrored, so its display angle inverts the sensor
            // orientation: a sensor angle of 270 gives (360-270)%360 = 90. A back camera uses the
            // sensor angle directly.
            camera.setDisplayOrientation(front ? (360 - info.orientation) % 360 : info.orientation);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            AspectRatio ratio = AspectRatio.of(4, 3);
            // Picks the widest supported 4:3 preview size; when no size is 4:3, the camera keeps
            // its default preview size.
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (ratio.matches(new Size(size.width, size.height)) && (best == null || size.width > best.width)) {
                    best = size;
                }
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("CameraPreviewMpm", "camera open failed", e);
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void takePicture(final TakePictureCallback callback) {
        if (camera == null) {
            callback.onPhotoResult("false");
            return;
        }
        // The preview stops after a capture, and restartPreview starts it again.
        camera.takePicture(null, null, (data, cam) -> callback.onPhotoResult(savePhoto(data) ? "true" : "false"));
    }

    /** Turns the JPEG upright, scales it down and writes it to the cache; its path is then getPhotoPath(). */
    private boolean savePhoto(byte[] data) {
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // The scale never enlarges: a 1920x1080 image gives 480/1920 = 0.25, while a 400x300 image
        // stays at 1.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postRotate(info.orientation);
        matrix.postScale(scale, scale);
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File dir = new File(getContext().getCacheDir(), "face");
        dir.mkdirs();
        File file = new File(dir, "face_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            upright.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // photoPath changes only after a successful write, so a failed save leaves the
            // previous path in place.
            photoPath = file.getAbsolutePath();
            return true;
        } catch (IOException e) {
            Log.e("CameraPreviewMpm", "photo save failed", e);
            return false;
        }
    }

    @Override
    public String getPhotoPath() {
        return photoPath;
    }

    @Override
    public void restartPreview() {
        if (camera != null) {
            camera.startPreview();
        } else {
            openCamera();
        }
    }

    @Override
    public void switchCamera() {
        if (Camera.getNumberOfCameras() < 2) {
            return;
        }
        // Steps to the next camera id and wraps back to 0 after the last, so with 2 cameras id 1
        // becomes 0.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        releaseCamera();
        openCamera();
    }

    @Override
    public void toggleFlash() {
        isFlashOn = !isFlashOn;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(isFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void onPause() {
        releaseCamera();
    }

    @Override
    public void onResume() {
        openCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }
}
