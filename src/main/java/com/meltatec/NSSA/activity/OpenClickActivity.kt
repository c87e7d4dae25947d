/*
 * Handles a tap on a push notification by reading the message JSON from the intent's data URI or
 * from its "JMessageExtra" extra, showing its fields in a plain TextView, and routing onward. When
 * the extras text contains "http", WebViewActivity opens with that text plus token and user
 * parameters; otherwise NoLayoutActivity or HomeActivity opens. isAppInForeground picks between
 * the routes by looking for a running task of this package. After routing the activity finishes
 * itself, but it stays open when no content was found or the JSON does not parse.
 */
package com.meltatec.NSSA.activity

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper

import org.json.JSONException
import org.json.JSONObject

class OpenClickActivity : AppCompatActivity() {
    val TAG = "OpenClickActivity"
    var messageView: TextView? = null
    /**
     * JSON field names in the payload; a missing field reads as "" through optString or as 0
     * through optInt.
     */
    private val msgIdKey = "msg_id"
    private val romTypeKey = "rom_type"
    private val titleKey = "n_title"
    private val contentKey = "n_content"
    private val extrasKey = "n_extras"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messageView = TextView(this)
        setContentView(messageView)
        handleIntent()
    }

    fun isAppInForeground(context: Context): Boolean{
        var activityManager : ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager;
        // Looks at up to 50 tasks and returns true for the first whose base or top activity is in
        // this package.
        var list = activityManager.getRunningTasks(50)
        for (element in list) {
            // A task that this screen started itself does not mean the app is running
            if (element.baseActivity!!.className == OpenClickActivity::class.java.name) continue
            if(element.baseActivity!!.getPackageName() == context.getPackageName()
                || element.topActivity!!.getPackageName() == context.getPackageName()) {
                return true
            }
        }
        return false
    }

    private fun handleIntent() {
        Log.d(TAG, "用户点击打开了通知")
        // The data URI is preferred; the extra is read only when the URI is absent or empty.
        var msgContent : String? = if (intent.data != null) {
            intent.data.toString()
        } else {
            null
        }
        if (TextUtils.isEmpty(msgContent) && intent.extras != null) {
            msgContent = intent.extras!!.getString("JMessageExtra")
        }
        Log.w(TAG, "msg content is $msgContent")

        // With nothing to parse the method returns before finish, so this screen stays open with
        // an empty TextView.
        if (TextUtils.isEmpty(msgContent)) {
            return
        }

        try {
            val jsonObject = JSONObject(msgContent!!)
            val msgId: String = jsonObject.optString(msgIdKey)
            // A missing rom_type gives 0, which getPlatformName maps to its default name.
            val romType: Byte = jsonObject.optInt(romTypeKey).toByte()
            val title: String = jsonObject.optString(titleKey)
            val content: String = jsonObject.optString(contentKey)
            val extrasStr: String = jsonObject.optString(extrasKey)
            val platformName = getPlatformName(romType)

            messageView!!.text =
                "msgId:$msgId" + "\n" + "title:$title" + "\n" + "content:$content" + "\n" + "extras:$extrasStr" + "\n" + "platform:$platformName"

            // The text only has to contain "http" somewhere. Parameters are appended with "&", so
            // extras "U?id=1" become "U?id=1&access_token=T&user_id=I&closeWb=1&hideHeader=1".
            if (extrasStr.contains("http")) {
                val webViewIntent = Intent(this, WebViewActivity::class.java)
                webViewIntent.putExtra("webUrl", StringBuilder(extrasStr)
                    .append("&access_token=").append(SpHelper.getString(PrefKeys.accessTokenKey))
                    .append("&user_id=").append(SpHelper.getString(PrefKeys.userIdKey))
                        .append("&closeWb=1").append("&hideHeader=1").toString())
                // In the foreground only the web page opens; otherwise HomeActivity is started
                // beneath it, so going back from the page lands on HomeActivity.
                if (isAppInForeground(this)) {
                    webViewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(webViewIntent)
                } else {
                    val homeIntent = Intent(this, HomeActivity::class.java)
                    homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivities(arrayOf(homeIntent, webViewIntent))
                }
            } else {
                if (isAppInForeground(this)) {
                    val newTopIntent = Intent(this, NoLayoutActivity::class.java)
                    newTopIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(newTopIntent)
                } else {
                    val newTopIntent = Intent(this, HomeActivity::class.java)
                    // RESET_TASK_IF_NEEDED is added only on this background, non-web path.
                    newTopIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    startActivities(arrayOf(newTopIntent))
                }
            }
            finish()
        } catch (e: JSONException) {
            // On a parse error finish is never reached, and the screen stays open with an empty
            // TextView.
            Log.w(TAG, "parse notification error")
        }
    }

    /**
     * Codes 0 to 5 and 8 map to fixed names; any other value, including 6 and 7, keeps the same
     * default as 0.
     */
    private fun getPlatformName(platform: Byte): String {
        var name = "jpush"
        if (platform.toInt() == 0) {
            name = "jpush"
        } else if (platform.toInt() == 1) {
            name = "xiaomi"
        } else if (platform.toInt() == 2) {
            name = "huawei"
        } else if (platform.toInt() == 3) {
            name = "meizu"
        } else if (platform.toInt() == 4) {
            name = "oppo"
        } else if (platform.toInt() == 5) {
            name = "vivo"
        } else if (platform.toInt() == 8) {
            name = "fcm"
        }
        return name
    }
}
