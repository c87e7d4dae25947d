/*
 * Shows a title and a description in a dialog stretched to full width at the top of the screen.
 * newInstance puts both strings in the arguments Bundle and onCreateView reads them back, so they
 * survive the system recreating the fragment. An instance made with the plain constructor has no
 * arguments and shows empty text views.
 */
package dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.meltatec.NSSA.R

/**
 * 权限申请说明：系统权限弹窗出现时，在屏幕顶部说明申请该权限的用途。
 */
class PermissionTipsDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_permission_tips, container, false)
        view.findViewById<TextView>(R.id.tv_permission_title).text = arguments?.getString(KEY_TITLE)
        view.findViewById<TextView>(R.id.tv_permission_desc).text = arguments?.getString(KEY_DESC)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Sized in onStart, when the dialog's window exists: full width, with the height wrapping
        // the content.
        dialog?.window?.run {
            setGravity(Gravity.TOP)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_DESC = "desc"

        @JvmStatic
        fun newInstance(title: String, desc: String): PermissionTipsDialogFragment {
            val fragment = PermissionTipsDialogFragment()
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_DESC, desc)
            fragment.arguments = args
            return fragment
        }
    }
}
