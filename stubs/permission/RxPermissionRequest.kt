// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2.RxPermissions), not served: asks the
// runtime permissions through a headless Fragment and gives one combined PermissionResult.
package permission

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable

class RxPermissionRequest(private val activity: FragmentActivity) {

    /**
     * Unlike RxPermissions' request, which emits one Boolean, this emits one combined result, as
     * RxPermissions' requestEachCombined does; a reply whose request code is no longer pending
     * leaves the Observable without any emission.
     */
    fun request(vararg permissions: String): Observable<PermissionResult> {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return Observable.just(PermissionResult(true, false))
        }
        return Observable.create { emitter ->
            fragment().ask(arrayOf(*permissions)) { result ->
                emitter.onNext(result)
                emitter.onComplete()
            }
        }
    }

    private fun fragment(): PermissionFragment {
        val manager = activity.supportFragmentManager
        val found = manager.findFragmentByTag(TAG)
        if (found is PermissionFragment) return found
        val created = PermissionFragment()
        manager.beginTransaction().add(created, TAG).commitNow()
        return created
    }

    /** Holds the pending requests until the system answers in onRequestPermissionsResult. */
    class PermissionFragment : Fragment() {
        private val pending = HashMap<Int, (PermissionResult) -> Unit>()
        private var nextCode = 1

        fun ask(permissions: Array<String>, hook: (PermissionResult) -> Unit) {
            val code = nextCode++ and 0xff
            pending[code] = hook
            requestPermissions(permissions, code)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            val hook = pending.remove(requestCode) ?: return
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            val denied = !granted && permissions.indices.any {
                grantResults.getOrNull(it) != PackageManager.PERMISSION_GRANTED &&
                    shouldShowRequestPermissionRationale(permissions[it])
            }
            hook(PermissionResult(granted, denied))
        }
    }

    companion object {
        private const val TAG = "permission.RxPermissionRequest"
    }
}
