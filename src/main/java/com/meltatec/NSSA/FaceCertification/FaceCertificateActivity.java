/*
 * Runs a face-photo screen: the camera preview is attached only after the permission callback
 * grants access, and the shutter button works in two taps. The first tap captures a photo and the
 * second runs Android face detection on it. When exactly one face is found, its path is stored in
 * the static ApiClient fields and the review controls appear. Upload compresses the photo with
 * Luban, repeating until it is small enough, then sends it with a language code. The click
 * handlers share the isPhotoTaken flag and the cameraPreview and cameraLayout fields, both of
 * which stay null until permission is granted.
 */
package com.meltatec.NSSA.FaceCertification;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bm.library.PhotoView;
import com.meltatec.NSSA.R;
import com.meltatec.NSSA.activity.PhotoSelectActivity;
import com.meltatec.NSSA.activity.WebViewActivity;
import com.meltatec.NSSA.base.BaseActivity;
import com.meltatec.NSSA.jswebview.JsPickFileProcess;
import com.meltatec.NSSA.model.GlideEngineModel;
import com.meltatec.NSSA.utlis.LanguageUtils;
import com.meltatec.NSSA.utlis.SpHelper;
import com.meltatec.NSSA.utlis.ToastUtils;

import java.io.File;

import camera.CameraPreview;
import camera.CameraUtils;
import imaging.BitmapUtils;
import api.ApiClient;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class FaceCertificateActivity extends BaseActivity {

    /**
     * True between a successful capture and the next shutter tap; the shutter and cancel handlers
     * branch on it.
     */
    private Boolean isPhotoTaken = false;

    public Button cancelButton, uploadButton, remakeButton;
    public ImageView switchButton, flashButton, maskImage, takePhotoButton;
    public PhotoView picImage;
    public ProgressBar uploadProgressBar;

    private CameraPreview cameraPreview;
    private FrameLayout cameraLayout;
    private Uri albumPhotoPath=Uri.parse("");

    @SuppressLint("CheckResult")
    @Override
    public void initData() {
        boolean hasCamera = CameraUtils.hasCamera(this);

        // Without a camera the method returns before any listener is attached or initCamera runs,
        // so the buttons on this screen do nothing.
        if (!hasCamera) {
            Toast.makeText(FaceCertificateActivity.this, "当前设备无法不支持相机！", Toast.LENGTH_SHORT).show();
            return;
        }
        takePhotoButton = findViewById(R.id.take_photo_button);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cameraPreview is created only in the permission callback, so taps before
                // permission is granted are ignored.
                if (cameraPreview == null) return;
                if (isPhotoTaken) {
                     String photoPath;
                    // Clears both flags before detection, so a failed decode or a failed detection
                    // leaves ApiClient.isFaceDetected false.
                    isPhotoTaken = false;
                    ApiClient.isFaceDetected=isPhotoTaken;
                    photoPath = cameraPreview.getPhotoPath();
                    Log.i("返回路径", photoPath);
                    ToastUtils.showShortToast(getResources().getString(R.string.face_dete));

                    // The photo URI is resolved to a file path and decoded at the 480 by 640 size
                    // passed here, which keeps detection on a small bitmap.
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(GlideEngineModel.getRealFilePath(FaceCertificateActivity.this, Uri.parse(photoPath)), 480, 640);

                    if (bitmap != null) {
                        // The detector is created with a maximum of 3 faces, so at most the first
                        // three slots of the ten-element array are filled.
                        FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 3);
                        FaceDetector.Face[] faces = new FaceDetector.Face[10];
                        // Only exactly one face is accepted; a photo with two people returns 2 and
                        // falls to the retake branch, as does a photo with none.
                        if (faceDetector.findFaces(bitmap, faces) == 1) {
                            ApiClient.isFaceDetected=true;
                            ApiClient.facePhotoPath=photoPath;
                            maskImage.setVisibility(View.GONE);
                            switchButton.setVisibility(View.GONE);
                            flashButton.setVisibility(View.GONE);

                            ToastUtils.showLongToast(getResources().getString(R.string.face_succe));

                            cameraLayout.setVisibility(View.GONE);
                            picImage.setVisibility(View.VISIBLE);
                            picImage.setBackgroundColor(getResources().getColor(R.color.black));
                            picImage.setImageBitmap(bitmap);

                            // Swaps the capture controls for the review controls: remake and
                            // upload replace the shutter and cancel buttons.
                            takePhotoButton.setVisibility(View.GONE);
                            cancelButton.setVisibility(View.GONE);
                            remakeButton.setVisibility(View.VISIBLE);
                            uploadButton.setVisibility(View.VISIBLE);
                        } else {
                            ApiClient.isFaceDetected=false;
                            // Restores the guide mask and the shutter icon and restarts the live
                            // preview so the user can try again at once.
                            maskImage.setImageResource(R.mipmap.im_zhiyinxian);
                            takePhotoButton.setImageResource(R.mipmap.take_button);
                            switchButton.setVisibility(View.VISIBLE);
                            maskImage.setVisibility(View.VISIBLE);
                            flashButton.setVisibility(View.VISIBLE);
                            ToastUtils.showLongToast(getResources().getString(R.string.face_nosucce));
                            cameraPreview.restartPreview();
                        }
                    }


                } else {
                    cameraPreview.takePicture(new CameraPreview.TakePictureCallback() {
                        @Override
                        public void onPhotoResult(String path) {
                            // Only the literal "true" counts as a capture; any other result leaves
                            // isPhotoTaken false, so the next tap captures again.
                            if (path.equals("true")) {
                                isPhotoTaken = true;
                                switchButton.setVisibility(View.GONE);
                                flashButton.setVisibility(View.GONE);
                                // Resource id 0 clears the mask so the captured frame is shown
                                // without the guide overlay.
                                maskImage.setImageResource(0);
                                takePhotoButton.setImageResource(R.mipmap.ic_save);
                            }
                        }
                    });
                }
            }
        });

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraPreview == null) return;
                cameraPreview.switchCamera();

            }
        });

        cancelButton = findViewById(R.id.cancle_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During review of a capture, cancel returns to the live preview. Otherwise it
                // clears ApiClient.uploadResultJson and closes the screen.
                if (isPhotoTaken) {
                    isPhotoTaken = false;
                    cameraPreview.restartPreview();
                    maskImage.setImageResource(R.mipmap.im_zhiyinxian);
                    takePhotoButton.setImageResource(R.mipmap.take_button);
                    takePhotoButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    switchButton.setVisibility(View.VISIBLE);
                    maskImage.setVisibility(View.VISIBLE);
                    flashButton.setVisibility(View.VISIBLE);
                    picImage.setVisibility(View.GONE);
                    cameraLayout.setVisibility(View.VISIBLE);
                    remakeButton.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.GONE);
                } else {
                  ApiClient.uploadResultJson="";
                   finish();
                }
            }
        });

        flashButton = findViewById(R.id.flash_button);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraPreview == null) return;
                cameraPreview.toggleFlash();
                // The icon is read from CameraPreviewMpm.isFlashOn after the toggle, so it shows
                // the new flash state.
                flashButton.setImageResource(CameraPreviewMpm.isFlashOn ? R.mipmap.flash_open : R.mipmap.flash_close);
            }
        });

        maskImage = findViewById(R.id.mask_img);
        picImage = findViewById(R.id.show);
        picImage.enable();
        uploadProgressBar = findViewById(R.id.uploadProgressBar);

        // Remake resets to capture mode like cancel and also hides the progress bar left by an
        // earlier upload.
        remakeButton = findViewById(R.id.remake);
        remakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    cameraPreview.restartPreview();
                    maskImage.setImageResource(R.mipmap.im_zhiyinxian);
                    takePhotoButton.setImageResource(R.mipmap.take_button);
                    takePhotoButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    switchButton.setVisibility(View.VISIBLE);
                    maskImage.setVisibility(View.VISIBLE);
                    flashButton.setVisibility(View.VISIBLE);
                    picImage.setVisibility(View.GONE);
                    cameraLayout.setVisibility(View.VISIBLE);
                    remakeButton.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.GONE);
                    uploadProgressBar.setVisibility(View.GONE);
                }
            }
        });

        uploadButton = findViewById(R.id.upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The bar stays visible until the upload call receives it or compression reports
                // an error.
                uploadProgressBar.setVisibility(View.VISIBLE);
                // ApiClient.facePhotoPath is set only by a detection that finds exactly one face,
                // so upload sends the last accepted photo.
                String path = GlideEngineModel.getRealFilePath(FaceCertificateActivity.this, Uri.parse(ApiClient.facePhotoPath));
                compressFromPath(path);
            }
        });


        initCamera();
    }

    @SuppressLint("CheckResult")
    private void initCamera() {
        // Request code 0 is passed to the shared permission helper; the preview is built only when
        // the callback reports true.
        new JsPickFileProcess().handlePermission(0, this, new JsPickFileProcess.PermissionCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    // cameraLayout is assigned only here, so the handlers that hide or show it
                    // expect permission to have been granted.
                    cameraLayout = findViewById(R.id.camera_preview_layout);
                    cameraPreview = new CameraPreviewMpm(FaceCertificateActivity.this);
                    //布局控件添加camerapreview
                    cameraLayout.addView((View) cameraPreview);
                }
            }
        });

    }


    @Override
    public int getLayoutId() {
        return R.layout.facecertificate;
    }

    @Override
    public void initListener() {

    }

    // 根据语言设置返回上传使用的语言代码，未指定时跟随系统语言
    private String getLanguageCode() {
        String language = SpHelper.getString("morelang");
        // For example, a stored "english" gives "en", while any other stored value on a device
        // whose language contains "zh" gives "zh_CN".
        switch (language) {
            case "chinese":
                return "zh_CN";
            case "english":
                return "en";
            default:
                return LanguageUtils.getLanguage(this).contains("zh") ? "zh_CN" : "en";
        }
    }

    // 进行图片压缩
    public void compressImage(File file) {

        // The size of this round's input is recorded before compression, so the success callback
        // can tell whether the result got smaller.
        final long inputLength = file.length();
        // Luban's ignoreBy(30) passes inputs under 30 KB through uncompressed, which is the same
        // limit the success branch checks.
        Luban.with(this)
                .load(file)
                .ignoreBy(30)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        // 返回一个压缩好的文件

                        String size = new PhotoSelectActivity().getFileSizeText(file.getPath());

                        // Recompress until the result is at most 30 KB or stops shrinking, then
                        // upload. For example, "45.2 KB" is compressed again, while "28 KB" is
                        // uploaded.
                        if (size.contains("KB")) {
                            // The length check compares against this round's input, not the
                            // original photo, so each recursive call needs its own gain to
                            // continue.
                            if (Float.valueOf(size.replace("KB", "").trim()) > 30 && file.length() < inputLength) {
                                compressImage(file);
                            } else {
                                // The upload receives the language code, the compressed file, this
                                // activity and the progress bar, which it is expected to hide.
                                WebViewActivity.Static.Companion.faceupload(getLanguageCode(), file, FaceCertificateActivity.this, uploadProgressBar);
                            }
                        } else if (size.contains("MB")) {
                            // A size reported in MB is always compressed again. A size text with
                            // neither KB nor MB matches neither branch, so no upload starts.
                            compressImage(file);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error only hides the progress bar; no retry is made and no message is
                        // shown.
                        uploadProgressBar.setVisibility(View.GONE);
                    }
                }).launch();
    }

    //传入路径直接压缩
    public void compressFromPath(String path) {
        File file = new File(path);
        // mkdir creates a single missing parent folder before the file is handed to Luban.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdir();
        }
        compressImage(file);
    }
    @Override
    public void onPause() {
        super.onPause();
        // The preview may still be null if permission was not granted, so the pause and resume
        // calls are forwarded only once it exists.
        if (cameraPreview!=null){
            cameraPreview.onPause();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (cameraPreview!=null){
            cameraPreview.onResume();
        }
    }
}
