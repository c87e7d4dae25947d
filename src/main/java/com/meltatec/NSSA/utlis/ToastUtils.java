/*
 * Shows toasts from any thread by posting to the main looper. The latest toast is kept in
 * currentToast and cancelled before the next one is shown, so only one stays on screen. The other
 * methods only choose a duration, format the text or substitute "null" before reaching showToast.
 */
package com.meltatec.NSSA.utlis;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.meltatec.NSSA.MyApplication;

public final class ToastUtils {
    /**
     * Replaced on the main thread by the runnable that showToast posts.
     */
    public static Toast currentToast;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Toast getCurrentToast() {
        return currentToast;
    }

    public static Toast setCurrentToast(Toast toast) {
        currentToast = toast;
        return toast;
    }

    public static void cancelToast() {
        Toast toast = currentToast;
        if (toast != null) {
            toast.cancel();
        }
    }

    public static void showToastRes(int resId, int duration) {
        try {
            showToast(MyApplication.Companion.getContext().getResources().getText(resId), duration);
        } catch (Exception e) {
            // Resource lookup failed: show the raw id instead
            showToast(String.valueOf(resId), duration);
        }
    }

    /**
     * Returns at once, and the toast appears when the main thread runs the posted task. Calls made
     * in a row run in order, and each one cancels the toast before it.
     */
    public static void showToast(final CharSequence charSequence, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            @SuppressLint("ShowToast")
            public void run() {
                ToastUtils.cancelToast();
                ToastUtils.setCurrentToast(Toast.makeText(MyApplication.Companion.getContext(), charSequence, duration));
                ToastUtils.getCurrentToast().show();
            }
        });
    }

    /**
     * A null format shows the text "null" instead of failing.
     */
    public static void showFormattedToast(String format, int duration, Object... args) {
        if (format != null) {
            // String.format throws IllegalFormatException when args do not fit the format, e.g.
            // "%d" given a String, and nothing here catches it.
            String formatted = String.format(format, args);
            if (formatted != null) {
                format = formatted;
            } else {
                format = "null";
            }
        } else {
            format = "null";
        }
        showToast(format, duration);
    }

    public static void showLongToast(CharSequence charSequence) {
        if (charSequence == null) {
            charSequence = "null";
        }
        showToast(charSequence, Toast.LENGTH_LONG);
    }

    public static void showLongFormattedToast(String format, Object... args) {
        showFormattedToast(format, Toast.LENGTH_LONG, args);
    }

    public static void showShortToastRes(int resId) {
        showToastRes(resId, Toast.LENGTH_SHORT);
    }

    public static void showShortToast(CharSequence charSequence) {
        if (charSequence == null) {
            charSequence = "null";
        }
        showToast(charSequence, Toast.LENGTH_SHORT);
    }

    public static void showShortFormattedToast(String format, Object... args) {
        showFormattedToast(format, Toast.LENGTH_SHORT, args);
    }
}
