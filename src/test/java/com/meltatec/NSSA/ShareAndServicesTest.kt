package com.meltatec.NSSA

import android.Manifest
import android.app.Dialog
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Vibrator
import android.provider.CalendarContract
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.GridView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.meltatec.NSSA.activity.LoginActivity
import com.meltatec.NSSA.activity.OpenClickActivity
import com.meltatec.NSSA.activity.SelectOrganizationActivity
import com.meltatec.NSSA.activity.StartActivity
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.utlis.ActivityStack
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.UpdateChecker
import com.meltatec.NSSA.view.X5WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import qqsdk.QqClient

/** Share, push, update check, SDK set-up, calendar, speech, vibration and badge, each from where the app starts it. */
class ShareAndServicesTest : AppTestBase() {

    /**
     * Runs after each test so that a version record set by an upgrade test (2.0.0 or 3.0.0) does
     * not carry into later tests.
     */
    @After
    fun resetVersion() = server.setVersion("1", "group_9", "1.0.0", "0")

    /**
     * The push alias is read from the "jpush_standin" preferences file; null means no alias is
     * set.
     */
    private fun alias(): String? = app.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE).getString("alias", null)

    private fun page(): Pair<WebViewActivity, X5WebView> {
        val a = launch<WebViewActivity>(Intent(app, WebViewActivity::class.java).putExtra("webUrl", server.url() + "/page"))
        return a to a.findViewById(R.id.webView)
    }

    /** Calls app.postMessage(json) on the page bridge, as the page's script does. */
    private fun post(web: X5WebView, json: String) {
        // Fetches the object the page registered under the name "app" and invokes its
        // postMessage(String) by reflection, since its class is not referenced here. idle() then
        // runs whatever the call posted to the main looper.
        val bridge = shadowOf(web).getJavascriptInterface("app")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, json)
        idle()
    }

    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Waits for a share's worker thread to post its toast. */
    private fun awaitToast(): String? {
        // Polls up to 100 times with 50 ms sleeps, about five seconds in all. Each pass drains the
        // main looper so a toast posted from a worker thread becomes visible; returns null if none
        // appears.
        for (i in 0 until 100) {
            idle()
            ShadowToast.getTextOfLatestToast()?.let { return it.toString() }
            Thread.sleep(50)
        }
        return null
    }

    /**
     * Ticks the agreement box before filling in phone and password, then taps login and idles so
     * the login response and the activities it starts get processed.
     */
    private fun login(): LoginActivity {
        val login = launch<LoginActivity>()
        login.findViewById<View>(R.id.tv_login_agree_select).performClick()
        login.findViewById<TextView>(R.id.iv_user).text = PHONE
        login.findViewById<TextView>(R.id.et_password).text = PASSWORD
        login.findViewById<View>(R.id.stb_login).performClick()
        idle()
        return login
    }

    @Test
    fun updateCheckOnLoginOffersNewerVersionAndLaterSilencesItForADay() {
        // The server now offers 2.0.0 with "0" as the last argument. The dialog must therefore
        // offer the upgrade with a visible Later button, and Later must close it.
        server.setVersion("1", "group_9", "2.0.0", "0")
        val login = launch<LoginActivity>()
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        val later = dialog.findViewById<View>(R.id.upgrade_later)
        assertEquals(View.VISIBLE, later.visibility)
        later.performClick()
        assertFalse(dialog.isShowing)
        // the next check (5 minutes on) finds the same version but stays silent for the day
        SpHelper.putString(PrefKeys.upgradeCheckKey, "0")
        // Clearing the recorded dialogs makes latestDialog() see only what this second
        // checkUpgrade shows.
        ShadowDialog.reset()
        UpdateChecker.checkUpgrade(login)
        assertNull(latestDialog())
    }

    @Test
    fun forcedUpgradeHasNoLaterAndUpgradeOpensMarket() {
        // Unlike the previous test, the last argument is a version (2.0.0). This makes the dialog
        // hide Later; Upgrade opens the market page and leaves the dialog showing.
        server.setVersion("1", "group_9", "3.0.0", "2.0.0")
        launch<LoginActivity>()
        val dialog = latestDialog()!!
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.upgrade_later).visibility)
        dialog.findViewById<View>(R.id.upgrade_now).performClick()
        assertEquals("market://details?id=" + app.packageName, nextStarted()!!.dataString)
        assertTrue(dialog.isShowing)
        // Dismissed by hand because upgrading does not close it.
        dialog.dismiss()
    }

    @Test
    fun pushAliasSetAtLoginAndRemovedAtPageLogout() {
        // Login must set the push alias to the user id it stored.
        login()
        val userId = SpHelper.getString(PrefKeys.userIdKey)
        assertTrue(userId.isNotEmpty())
        assertEquals(userId, alias())
        while (nextStarted() != null);
        val (_, web) = page()
        // A logout message from the page must clear the alias and return to LoginActivity.
        post(web, """{"func":"logout","params":{}}""")
        assertNull(alias())
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun closingTheLoneOrganisationPageLogsOutAndKeepsTheUsersPage() {
        login()
        val userId = SpHelper.getString(PrefKeys.userIdKey)
        // Takes the last SelectOrganizationActivity intent that login started and relaunches it,
        // so the page opens exactly as login opened it.
        val select = generateSequence { nextStarted() }.last { it.component?.className == SelectOrganizationActivity::class.java.name }
        ActivityStack.getInstance().activities?.clear() // the finished login page is gone on a device
        val org = launch<SelectOrganizationActivity>(select)
        // The cached page path is set just before closing. After logout it must sit under the user
        // id as its key, so the user's page is kept for their next login.
        SpHelper.putString(PrefKeys.saveUrlCacheValueKey, "/#/org/42")
        // webviewClosed on the only page left logs out: the alias is cleared, isLogin is false,
        // the web URL is emptied and LoginActivity starts.
        post(org.findViewById(R.id.webView), """{"func":"webviewClosed","params":{}}""")
        assertNull(alias())
        assertFalse(SpHelper.getBoolean(PrefKeys.isLoginKey, true))
        assertEquals("", SpHelper.getString(PrefKeys.webUrlKey))
        assertEquals("/#/org/42", SpHelper.getString(userId))
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun notificationTapGoesToOpenClick() {
        // The opened-notification broadcast is limited to the app's package so only its own
        // receiver gets it; EXTRA_EXTRA carries the URL to open.
        app.sendBroadcast(Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.packageName)
            .putExtra(JPushInterface.EXTRA_MSG_ID, "m1").putExtra(JPushInterface.EXTRA_EXTRA, "https://h5.example/notice?id=7"))
        idle()
        assertEquals(OpenClickActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun signedInStartSetsUpThePushChannel() {
        // Not first start and logged in, so StartActivity takes the signed-in path, which must
        // leave exactly one notification channel with the push channel name.
        SpHelper.putBoolean(PrefKeys.startIsFirstKey, false)
        SpHelper.putBoolean(PrefKeys.isLoginKey, true)
        launch<StartActivity>()
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(app.getString(R.string.push_channel_name), nm.notificationChannels.single().name)
    }

    @Test
    fun systemShareToQqHandsTheLinkOnAndAnswersTrue() {
        QqClient.setIsPermissionGranted(true) // done by HomeActivity once the user has agreed
        val (a, web) = page()
        // The message names onShare as its callback; after the first target is picked, the page is
        // answered with onShare("true").
        post(web, """{"func":"systemShare","callback":"onShare","params":{"title":"T","desc":"D","icon":"https://h5.example/i.png","url":"https://h5.example/a"}}""")
        val grid = latestDialog()!!.findViewById<GridView>(R.id.share_gride)
        // A link share offers four targets. The first opens a system chooser whose wrapped SEND
        // intent carries desc and url joined by a newline.
        assertEquals(4, grid.adapter.count)
        grid.performItemClick(null, 0, 0)
        val chooser = shadowOf(a).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("D\nhttps://h5.example/a", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("onShare(\"true\")", shadowOf(web).lastEvaluatedJavascript)
    }

    /** A page sharing an image leaves out the link: the sheet offers QQ and WeChat friends only. */
    @Test
    fun systemShareOfAnImageOffersFriendsOnly() {
        val (_, web) = page()
        post(web, """{"func":"systemShare","callback":"onShare","params":{"title":"T","icon":"data:image/png;base64,iVBORw0KGgo="}}""")
        assertEquals(2, latestDialog()!!.findViewById<GridView>(R.id.share_gride).adapter.count)
    }

    /** The WeChat app cannot be installed here: the share runs up to the SDK's is-installed check. */
    @Test
    fun shareMiniProgramGoesToWeChat() {
        val (_, web) = page()
        post(web, """{"func":"shareMiniProgram","callback":"onShare","params":{"title":"T","desc":"D","icon":"","url":"https://h5.example/a","userName":"gh_1","path":"/p"}}""")
        val grid = latestDialog()!!.findViewById<GridView>(R.id.share_gride)
        // A mini-program share offers a single target.
        assertEquals(1, grid.adapter.count)
        grid.performItemClick(null, 0, 0)
        assertEquals("onShare(\"true\")", shadowOf(web).lastEvaluatedJavascript)
        // The page is answered true before the worker thread posts its toast, so the toast is
        // awaited rather than read at once.
        assertEquals("您还没有安装微信", awaitToast())
    }

    /** Android's calendar provider in small form: rows kept per table, queries answer every calendar. */
    class FakeCalendarProvider : ContentProvider() {
        /**
         * Rows are kept per URI path, such as /events. Each insert returns the row's 1-based
         * position as its id, so the first event and the first reminder both get id 1.
         */
        val rows = HashMap<String, MutableList<ContentValues>>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val table = rows.getOrPut(uri.path!!) { mutableListOf() }
            table.add(ContentValues(values))
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), table.size.toLong())
        }
        /**
         * Returns one _id per row stored under that path, numbered from 1. Projection, selection
         * and order are ignored, so any calendar query finds every inserted calendar.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_id")).apply { rows[uri.path]?.indices?.forEach { addRow(arrayOf(it + 1)) } }
        override fun getType(uri: Uri) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun setAlarmClockWritesEventAndReminderToTheCalendar() {
        // Registers the fake under the calendar authority so the app's ContentResolver calls land
        // in it. Both calendar permissions are granted first.
        val calendar = Robolectric.setupContentProvider(FakeCalendarProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val (_, web) = page()
        post(web, """{"func":"setAlarmClock","params":{"taskTheme":"例会","taskRemark":"周报","taskPlace":"301"}}""")
        val event = calendar.rows["/events"]!!.first()
        assertEquals("例会", event.getAsString(CalendarContract.Events.TITLE))
        assertEquals("301", event.getAsString(CalendarContract.Events.EVENT_LOCATION))
        // Calendar id 1 and reminder event id 1 follow from the fake's 1-based ids; exactly one
        // row under /calendars must have been written.
        assertEquals(1L, event.getAsLong(CalendarContract.Events.CALENDAR_ID))
        assertEquals(1L, calendar.rows["/reminders"]!!.first().getAsLong(CalendarContract.Reminders.EVENT_ID))
        assertEquals(1, calendar.rows["/calendars"]!!.size)
        assertEquals("日程写入成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun textToSpeechSpeaksThePageTextInTheVoiceAsked() {
        val (a, web) = page()
        val tts = a.getTextToSpeech()!!
        // The init callback is fired by hand with SUCCESS, so the engine counts as ready before
        // the page asks it to speak.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        post(web, """{"func":"TextToSpeech","params":{"gender":"male","text":"请签到"}}""")
        assertEquals("请签到", shadowOf(tts).lastSpokenText)
        // Pitch is read by reflection from TextToSpeech's private mParams bundle. The male request
        // must leave a lower pitch than the female one.
        val pitch = { (TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }.get(tts) as android.os.Bundle)
            .getInt(TextToSpeech.Engine.KEY_PARAM_PITCH) }
        val male = pitch()
        post(web, """{"func":"TextToSpeech","params":{"gender":"female","text":"请签到"}}""")
        assertTrue(male < pitch())
    }

    @Test
    fun vibratePlaysThePatternOnce() {
        val (_, web) = page()
        post(web, """{"func":"vibrate","params":{}}""")
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // Pattern 500, 1000, 500, 1000 ms with repeat -1, which plays the pattern once without
        // looping.
        assertEquals(listOf(500L, 1000L, 500L, 1000L), vibrator.pattern.toList())
        assertEquals(-1, vibrator.repeat)
    }

    @Test
    fun setBadgeNumShowsTheBadgeAndEachPushAddsOne() {
        val (_, web) = page()
        post(web, """{"func":"setBadgeNum","params":{"badgeNum":"5"}}""")
        // One received-notification broadcast follows setting the badge to 5; the
        // BADGE_COUNT_UPDATE broadcasts must carry 5 and then 6.
        app.sendBroadcast(Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(app.packageName))
        idle()
        val badges = shadowOf(app).broadcastIntents.filter { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(listOf(5, 6), badges.map { it.getIntExtra("badge_count", -1) })
    }
}
