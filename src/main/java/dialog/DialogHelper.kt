/*
 * Builds a two-button AlertDialog that back presses and outside taps cannot close, so it closes
 * only through a button. Each button closes it and calls the matching callback.
 * showSpannableDialog also lets links inside the message react to taps.
 */
package dialog

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * 两个按钮的提示框；确认、取消都先关闭对话框再回调
 */
class DialogHelper {

    interface DialogCallback {
        fun onConfirm()
        fun onCancel()
    }

    /** 内容中的链接（ClickableSpan）可点击 */
    fun showSpannableDialog(activity: Activity, title: String, message: SpannableStringBuilder,
                            confirmText: String, cancelText: String, callback: DialogCallback) {
        val dialog = build(activity, title, message, confirmText, cancelText, callback).show()
        // Set after show(), because the message TextView exists only then; without a movement
        // method, ClickableSpans are drawn but ignore taps.
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }

    fun showConfirmDialog(activity: Activity, title: String, message: String,
                          confirmText: String, cancelText: String, callback: DialogCallback) {
        build(activity, title, message, confirmText, cancelText, callback).show()
    }

    private fun build(activity: Activity, title: String, message: CharSequence,
                      confirmText: String, cancelText: String, callback: DialogCallback): AlertDialog.Builder {
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(confirmText) { _, _ -> callback.onConfirm() }
            .setNegativeButton(cancelText) { _, _ -> callback.onCancel() }
    }
}
