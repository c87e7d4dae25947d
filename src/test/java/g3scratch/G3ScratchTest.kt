package g3scratch

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.meltatec.NSSA.R
import com.meltatec.NSSA.activity.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class G3ScratchTest {
    private fun idle() { for (i in 0..50) { Thread.sleep(40); shadowOf(Looper.getMainLooper()).idle() } }

    @Test
    fun flow() {
        val server = BackendServer(); server.start(0); System.setProperty("nssa.server", server.url())
        val sa = Robolectric.buildActivity(ShowAgreementActivity::class.java).setup().get()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        println("DIALOG: " + dlg.findViewById<TextView>(android.R.id.message)!!.text)
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val startIntent = shadowOf(sa).nextStartedActivity
        println("NEXT: " + startIntent.component)
        val st = Robolectric.buildActivity(StartActivity::class.java, startIntent).setup().get()
        idle()
        val g = shadowOf(st).nextStartedActivity
        println("NEXT: " + g.component)
        val guide = Robolectric.buildActivity(GuideActivity::class.java, g).setup().get()
        guide.pageViews[0].findViewById<android.view.View>(R.id.stb_skip1).performClick()
        val l = shadowOf(guide).nextStartedActivity
        println("NEXT: " + l.component)
        val login = Robolectric.buildActivity(LoginActivity::class.java, l).setup().get()
        idle()
        println("countries: " + login.countryCodes)
        login.findViewById<TextView>(R.id.iv_user).text = "13800000000"
        login.findViewById<TextView>(R.id.et_password).text = "Test1234"
        login.findViewById<android.view.View>(R.id.tv_login_agree_select).performClick()
        login.findViewById<android.view.View>(R.id.stb_login).performClick()
        idle()
        val so = shadowOf(login).nextStartedActivity
        println("NEXT: " + so?.component + " " + so?.extras?.getString("webUrl"))
        login.findViewById<android.view.View>(R.id.tv_account_switch).performClick()
        println("enterprise shown: " + login.findViewById<android.view.View>(R.id.et_login_enterprise_code).visibility)
        server.stop()
    }
}
