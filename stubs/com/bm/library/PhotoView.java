// Stand-in for PhotoView (com.bm.library.PhotoView, com.bm.photoview:library), not served: an ImageView that, once
// enable() is called, zooms with a pinch (1x to 4x).
package com.bm.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Only a pinch scales this stub, and it scales the whole view with setScaleX/Y, clamped to 1x to
 * 4x. The library's PhotoView also pans a zoomed image and zooms on a double tap, which nothing
 * here does.
 */
public class PhotoView extends AppCompatImageView {
    private boolean enabled;
    private float scale = 1f;
    private final ScaleGestureDetector detector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                scale = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    /** Turns on pinch zoom. */
    public void enable() {
        enabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enabled) {
            detector.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
