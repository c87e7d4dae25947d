/*
 * Adds four buttons to the uCrop crop screen that switch the crop frame's aspect ratio. onCreate
 * inflates a separate layout and attaches it inside the parent's ucrop_photobox. Each click passes
 * a ratio to setAspectRatio, which reaches the parent's private crop view by reflection and refits
 * the image to the new frame.
 */
package com.meltatec.NSSA.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.meltatec.NSSA.R;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.CropImageView;
import com.yalantis.ucrop.view.GestureCropImageView;

import java.lang.reflect.Field;
import java.util.Objects;

public class MyUCropActivity extends UCropActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate has to run first, because its content view supplies toolbar and
        // ucrop_photobox, which are used below.
        super.onCreate(savedInstanceState);

        // 加载外部布局
        View view = LayoutInflater.from(this).inflate(R.layout.activity_my_ucrop, null, false);
        // 将布局加入到UCropActivity
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the inflated view below toolbar and against the right edge of the photo box.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ((RelativeLayout) findViewById(R.id.ucrop_photobox)).addView(view, layoutParams);

        Button radio1 = (Button) view.findViewById(R.id.btn_32);
        Button radio2 = (Button) view.findViewById(R.id.btn_23);
        Button radio3 = (Button) view.findViewById(R.id.btn_33);
        Button radio4 = (Button) view.findViewById(R.id.btn_24);
        view.findViewById(R.id.btn_32).setOnClickListener(this);
        view.findViewById(R.id.btn_23).setOnClickListener(this);
        view.findViewById(R.id.btn_33).setOnClickListener(this);
        view.findViewById(R.id.btn_24).setOnClickListener(this);
    }

    /**
     * 点击事件
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_32:   // 裁剪类型选择自由
                setAspectRatio(0);
                break;
            case R.id.btn_23:   // 裁剪类型选择1/1
                setAspectRatio(1f);
                break;
            case R.id.btn_33:   // 裁剪类型选择3/4
                // 3/4f is float division and gives 0.75; 4/3f below gives about 1.333.
                setAspectRatio(3/4f);
                break;
            case R.id.btn_24:   // 裁剪类型选择4/3
                setAspectRatio(4/3f);
                break;
        }
    }

    /**
     * 设置裁剪类型
     */
    public void setAspectRatio(float aspectRatio) {
        try {
            // getSuperclass() gives UCropActivity only while this class extends it directly. The
            // private field is found by its name "mGestureCropImageView"; if it is missing,
            // NoSuchFieldException is thrown, the catch below only prints it, and the ratio stays
            // as it was.
            Class<?> uCropActivityClass = getClass().getSuperclass();
            Objects.requireNonNull(uCropActivityClass);
            @SuppressLint("SoonBlockedPrivateApi") Field declaredField = uCropActivityClass.getDeclaredField("mGestureCropImageView");
            declaredField.setAccessible(true);
            CropImageView mGestureCropImageView = (GestureCropImageView) declaredField.get(this);
            mGestureCropImageView.setTargetAspectRatio(aspectRatio);
            // After the target ratio changes, the image is refit so that it fills the new crop
            // bounds.
            mGestureCropImageView.setImageToWrapCropBounds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
