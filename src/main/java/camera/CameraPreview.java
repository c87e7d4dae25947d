package camera;

/**
 * A live camera preview that takes pictures (the view itself is the implementation, e.g. CameraPreviewMpm).
 */
public interface CameraPreview {
    interface TakePictureCallback {
        /** "true" when the picture was taken and saved (its file is getPhotoPath()), "false" otherwise. */
        void onPhotoResult(String path);
    }

    void takePicture(TakePictureCallback callback);

    String getPhotoPath();

    void restartPreview();

    void switchCamera();

    void toggleFlash();

    void onPause();

    void onResume();
}
