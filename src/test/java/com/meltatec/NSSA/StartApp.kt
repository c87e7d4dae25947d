package com.meltatec.NSSA

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.meltatec.NSSA.activity.GuideActivity
import com.meltatec.NSSA.activity.ShowAgreementActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app as Android would (MyApplication, then the launcher) on the backend stand-in, agrees to the consent dialog,
 * follows each activity the app itself starts (tapping "skip" on the guide), and writes what every step shows (PNG and visible texts) to target/screens/.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTestBase() {
    private val dir = File("target/screens").apply { mkdirs() }
    private var step = 0

    @Test
    fun run() {
        launch<ShowAgreementActivity>()
        val consent = ShadowDialog.getLatestDialog() as AlertDialog
        shot("consent", consent.window!!.decorView)
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        var next: Intent? = nextStarted()
        while (next != null && step < 8) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(cls, next).setup().get()
            idle()
            shot(cls.simpleName, activity.window.decorView)
            (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing && it.ownerActivity == activity }
                ?.let { shot(cls.simpleName + "-dialog", it.window!!.decorView) }
            next = nextStarted()
            if (next == null && activity is GuideActivity) {
                activity.findViewById<View>(R.id.stb_skip1).performClick() // a person taps "skip" on the guide
                next = nextStarted()
            }
        }
    }

    private fun shot(name: String, view: View) {
        val file = File(dir, "%02d-%s".format(++step, name))
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("$file.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("$file.txt").writeText(texts(view).joinToString("\n"))
        println("screen ${file.name}: " + texts(view))
    }
}
