// Stand-in for uCrop's com.yalantis.ucrop.view.CropImageView, not served: holds the target aspect ratio (0 = the image's
// own ratio, as in uCrop), draws the centred crop box over the image and cuts that box out of the bitmap.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

public class CropImageView extends AppCompatImageView {
    public static final float SOURCE_IMAGE_ASPECT_RATIO = 0f;

    private float targetAspectRatio = SOURCE_IMAGE_ASPECT_RATIO;
    private final Paint framePaint = new Paint();

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3f);
    }

    public void setTargetAspectRatio(float targetAspectRatio) {
        this.targetAspectRatio = targetAspectRatio;
    }

    /** Fits the crop box to the current ratio and redraws it. */
    public void setImageToWrapCropBounds() {
        invalidate();
    }

    private Bitmap bitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The largest centred box of the target ratio inside a width x height image. */
    Rect cropRect(int width, int height) {
        float ratio = targetAspectRatio > 0 ? targetAspectRatio : (float) width / height;
        int w = width;
        int h = Math.round(w / ratio);
        if (h > height) {
            h = height;
            w = Math.round(h * ratio);
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    public Bitmap crop() {
        Bitmap source = bitmap();
        if (source == null) {
            throw new IllegalStateException("no image to crop");
        }
        Rect box = cropRect(source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(source, box.left, box.top, box.width(), box.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap source = bitmap();
        if (source == null) {
            return;
        }
        Rect box = cropRect(source.getWidth(), source.getHeight());
        RectF shown = new RectF(box);
        getImageMatrix().mapRect(shown);
        shown.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(shown, framePaint);
    }
}
