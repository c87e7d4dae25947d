/*
 * Stand-in for the luozm slider captcha view (com.luozm.captcha:captcha), not served: a picture with a gap and a slider;
 * the user drags the piece to the gap. Only the members the app's callers use, plus dragTo/getGapFraction for tests.
 */
package com.luozm.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Random;

public class Captcha extends LinearLayout {

    public interface CaptchaListener {
        /** The piece was dropped on the gap; time is the drag's length in ms. */
        String onAccess(long time);

        /** A miss; failCount is the misses so far (below the maximum). */
        String onFailed(int failCount);

        /** The miss that reached the maximum. */
        String onMaxFailed();
    }

    private static final int STEPS = 1000;
    /** How far from the gap (as a share of the track) the piece may land and still pass. */
    private static final float TOLERANCE = 0.03f;

    private final PuzzleView puzzle;
    private final SeekBar slider;
    private final Random random = new Random();
    private CaptchaListener listener;
    private Bitmap bitmap;
    private int bitmapRes;
    private int maxFailedCount = 3;
    private int failCount;
    private float gapX;
    private float gapY;
    private long dragStart;

    public Captcha(Context context) {
        this(context, null);
    }

    public Captcha(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        puzzle = new PuzzleView(context);
        addView(puzzle, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (160 * getResources().getDisplayMetrics().density)));
        slider = new SeekBar(context);
        slider.setMax(STEPS);
        addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                puzzle.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragStart = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                check();
            }
        });
        int src = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        if (src != 0) {
            setBitmap(src);
        } else {
            newGap();
        }
    }

    public void setCaptchaListener(CaptchaListener listener) {
        this.listener = listener;
    }

    public int getMaxFailedCount() {
        return maxFailedCount;
    }

    public void setMaxFailedCount(int maxFailedCount) {
        this.maxFailedCount = maxFailedCount;
    }

    /** The picture's resource id (Kotlin's captCha.bitmap = id needs the getter). */
    public int getBitmap() {
        return bitmapRes;
    }

    /** A new picture, with the gap in a new place. */
    public void setBitmap(int resId) {
        bitmapRes = resId;
        bitmap = BitmapFactory.decodeResource(getResources(), resId);
        reset(false);
    }

    /** Puts the piece back at the start with a new gap; clearFailed also forgets the misses. */
    public void reset(boolean clearFailed) {
        if (clearFailed) {
            failCount = 0;
        }
        slider.setProgress(0);
        newGap();
    }

    /** Moves the slider to position (0..1 of the track) and lets go, as a drag does. */
    public void dragTo(float position) {
        dragStart = System.currentTimeMillis();
        slider.setProgress(Math.round(position * STEPS));
        check();
    }

    /** Where the gap is, 0..1 of the track. */
    public float getGapFraction() {
        return gapX;
    }

    private void newGap() {
        gapX = 0.3f + random.nextFloat() * 0.6f;
        gapY = 0.15f + random.nextFloat() * 0.5f;
        puzzle.invalidate();
    }

    private void check() {
        if (listener == null) {
            return;
        }
        float position = slider.getProgress() / (float) STEPS;
        if (Math.abs(position - gapX) <= TOLERANCE) {
            listener.onAccess(System.currentTimeMillis() - dragStart);
        } else {
            failCount++;
            if (failCount >= maxFailedCount) {
                listener.onMaxFailed();
            } else {
                listener.onFailed(failCount);
            }
        }
    }

    /** Draws the picture, the gap (dark) and the piece (outlined) at the slider's place. */
    private class PuzzleView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PuzzleView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            int size = Math.min(w, h) / 4;
            Rect whole = new Rect(0, 0, w, h);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, whole, null);
            } else {
                canvas.drawColor(Color.LTGRAY);
            }
            int track = w - size;
            int top = (int) (gapY * h);
            Rect gap = new Rect((int) (gapX * track), top, (int) (gapX * track) + size, top + size);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            canvas.drawRect(gap, paint);
            int left = (int) (slider.getProgress() / (float) STEPS * track);
            Rect piece = new Rect(left, top, left + size, top + size);
            if (bitmap != null) {
                Rect from = new Rect(gap.left * bitmap.getWidth() / Math.max(w, 1), gap.top * bitmap.getHeight() / Math.max(h, 1),
                        gap.right * bitmap.getWidth() / Math.max(w, 1), gap.bottom * bitmap.getHeight() / Math.max(h, 1));
                canvas.drawBitmap(bitmap, from, piece, null);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
            canvas.drawRect(piece, paint);
        }
    }
}
