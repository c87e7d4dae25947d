/*
 * Shows at most one process-wide loading dialog. show does nothing for a null context or while the
 * held dialog is still showing. Otherwise it builds a spinner dialog with a transparent window
 * background and holds it until hide dismisses and forgets it.
 */
package loading

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/**
 * H5 页面请求的加载框（loadingH5Show / loadingH5Hide），同一时间只显示一个。
 */
class LoadingHelper private constructor() {
    private var dialog: Dialog? = null

    fun show(context: Context?) {
        if (context == null || dialog?.isShowing == true) return
        val loading = Dialog(context)
        loading.setContentView(ProgressBar(context))
        loading.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        loading.show()
        dialog = loading
    }

    fun hide() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        private val instance = LoadingHelper()

        @JvmStatic
        fun getInstance(): LoadingHelper = instance
    }
}
