package com.meltatec.NSSA

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Shared fixture: the backend stand-in started once, Rx run in line, screens launched through Robolectric. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        val server: BackendServer by lazy {
            BackendServer().also { it.start(0); System.setProperty("nssa.server", it.url()) }
        }
        const val PASSWORD = "Test1234"
        const val PHONE = "13800000000"
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startFixture() {
        server.url()
        // screens left open by an earlier test stay subscribed to the default EventBus: give each test its own
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setNewThreadSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setComputationSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun stopFixture() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    inline fun <reified T : Activity> launch(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent ?: Intent(app, T::class.java)).setup().get()

    /** The next activity the app asked to start, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun idle() = ShadowLooper.idleMainLooper()

    /** Every shown text under [root], in order. */
    fun texts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }
}
