package g4scratch

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.luozm.captcha.Captcha
import com.meltatec.NSSA.R
import com.meltatec.NSSA.activity.*
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class G4ScratchTest {
    private fun idle() { for (i in 0..50) { Thread.sleep(40); shadowOf(Looper.getMainLooper()).idle() } }

    @Test
    fun flow() {
        val server = BackendServer(); server.start(0); System.setProperty("nssa.server", server.url())
        // reset password
        val rp = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        rp.findViewById<TextView>(R.id.et_phone).text = "123"
        rp.findViewById<View>(R.id.stb_send_sms).performClick()
        println("TOAST bad phone: " + ShadowToast.getTextOfLatestToast())
        rp.findViewById<TextView>(R.id.et_phone).text = "13800000000"
        println("PHONE formatted: " + rp.findViewById<TextView>(R.id.et_phone).text)
        rp.findViewById<View>(R.id.stb_send_sms).performClick()
        val d = ShadowDialog.getLatestDialog()
        val c = d.findViewById<Captcha>(R.id.captCha)
        c.dragTo(if (c.gapFraction > 0.5f) 0.1f else 0.95f)
        println("TOAST miss: " + ShadowToast.getTextOfLatestToast())
        c.dragTo(c.gapFraction)
        println("dialog showing: " + d.isShowing)
        idle()
        println("TOAST sms: " + ShadowToast.getTextOfLatestToast() + " btn=" + rp.findViewById<TextView>(R.id.stb_send_sms).text)
        val code = server.lastSms("13800000000")
        rp.findViewById<TextView>(R.id.et_sms_code).text = code
        rp.findViewById<TextView>(R.id.et_set_new_password).text = "abcdef"
        rp.findViewById<View>(R.id.stb_login).performClick()
        println("TOAST invalid pw: " + ShadowToast.getTextOfLatestToast() + " enabled=" + rp.findViewById<View>(R.id.stb_login).isEnabled)
        rp.findViewById<TextView>(R.id.et_set_new_password).text = "New12345"
        rp.findViewById<View>(R.id.stb_login).performClick()
        idle()
        println("TOAST reset: " + ShadowToast.getTextOfLatestToast() + " finishing=" + rp.isFinishing)
        // country picker
        val b = Bundle(); b.putStringArrayList("countryCodeSum", arrayListOf("86", "60")); b.putStringArrayList("countryNameSum", arrayListOf("中国", "Malaysia"))
        val ms = Robolectric.buildActivity(MobileNumberSelectionActivity::class.java, Intent().putExtras(b)).setup().get()
        val rv = ms.findViewById<RecyclerView>(R.id.recycleView_CountryCode)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        println("PICKED: " + SpHelper.getString(PrefKeys.mobileNumberSelectionKey) + " finishing=" + ms.isFinishing)
        // validate password and change phone screens start
        Robolectric.buildActivity(ValidatePasswordActivity::class.java).setup()
        val cp = Robolectric.buildActivity(ChangePhoneActivity::class.java).setup().get()
        idle()
        println("CP area: " + cp.findViewById<TextView>(R.id.select_phone_number).text)
        val vc = Robolectric.buildActivity(VerificationCodeAndPasswordActivity::class.java, Intent().putExtra("areaCode", "86").putExtra("phoneNo", "13700000000")).setup().get()
        Robolectric.buildActivity(MoreLanguageActivity::class.java).setup()
        server.stop()
    }
}
