/*
 * Shows a downtime notice whose time text comes from intent extras and whose language follows a
 * stored preference, blocks leaving with Back, and logs the user out from its OK button. initData
 * copies the four extras into the fields, then picks the Chinese pair (times, date) or the English
 * pair (enTimes, enDate) for the two text views. onClick first sends a push alias action and then,
 * unless LoginActivity is already on top, clears the stored login and web state before jumping to
 * login.
 */
package com.meltatec.NSSA.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.utlis.ActivityJumpUtils
import com.meltatec.NSSA.utlis.ActivityStack
import com.meltatec.NSSA.utlis.AppInfoUtils
import com.meltatec.NSSA.utlis.LanguageUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.tencent.smtt.sdk.WebStorage
import api.ApiClient
import push.PushManager
import java.util.Random

class DownTimeActvity : BaseActivity() {

    /**
     * times and date hold the Chinese pair, enTimes and enDate the English pair; each stays empty
     * unless initData finds its extra.
     */
    var times = ""
    var date = ""
    var enTimes = ""
    var enDate = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_down_time
    }

    override fun initListener() {

    }

    fun onClick(view: View?) {
        // Random sequence number passed with the push action; any Int, negatives included, can
        // come out.
        val sequence: Int = Random().nextInt()
        // Builds an alias action with code 3 carrying the stored user id and hands it to the push
        // manager before any local state is cleared.
        PushManager.PushMessage().also {
            it.isAliasAction = true
            it.action = 3
            it.alias = SpHelper.getString(PrefKeys.userIdKey)
        }.let { PushManager.getInstance().handleAction(this, sequence, it) }
        // When LoginActivity is already on top, only the push action runs and no state is cleared.
        if (AppInfoUtils.isTopActivity(this, "com.meltatec.NSSA.activity.LoginActivity")) {

        } else {

            // Clears the login flag, resets the page state to home, empties the saved URL cache
            // keys and the web URL, and deletes all web storage, so the next login starts without
            // the previous session's pages.
            SpHelper.putBoolean(PrefKeys.isLoginKey, false)
            ApiClient.pageState = "home"
            SpHelper.putString(PrefKeys.saveUrlCacheKey, "")
            SpHelper.putString(PrefKeys.saveUrlCacheValueKey, "")
            SpHelper.putString(PrefKeys.webUrlKey, "")
            WebStorage.getInstance().deleteAllData()
            // Other activities are finished before the jump, so LoginActivity opens over this
            // screen alone.
            ActivityStack.getInstance().finishAllExceptTop()
            ActivityJumpUtils.jump(this, LoginActivity::class.java)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        if (intent != null && intent.extras != null) {
            val bundle = intent.extras!!
            // Keys not listed below are ignored.
            for (key in bundle.keySet()) {
                when (key) {
                    "times" -> {

                        // The string template turns a null value into the text "null", so a key
                        // present without a string value shows "null" rather than an empty string.
                        times = "${bundle.getString("times")}";
                    };
                    "date" -> {

                        date = "${bundle.getString("date")}";
                    };

                    "entimes" -> {
                        enTimes = "${bundle.getString("entimes")}"
                    }
                    "endate" -> {
                        enDate = "${bundle.getString("endate")}"
                    }
                    "error" -> {
                        bundle.getString("error")
                    }

                    else ->{

                    }
                }
            }
        }
        findViewById<Button>(R.id.okBtn).setOnClickListener { onClick(it) }
        var languageTag = SpHelper.getString("morelang")

        // Values other than the four handled leave both text views as the layout defines them.
        when (languageTag) {
            "chinese" -> {
                // The bold tag wraps the time between the two fixed resource parts, e.g. times
                // "10:00" renders contentOne, then bold "10:00 ", then contentTwo.
                findViewById<TextView>(R.id.contentTv).setText(
                    Html.fromHtml(
                        resources.getString(R.string.system_contentOne) + "<b>" + times + " </b>" + resources.getString(
                            R.string.system_contentTwo
                        )
                    )
                )
                findViewById<TextView>(R.id.timeTv).setText(date)
            }
            "english" -> {
                // The English variant also puts a space before the time inside the bold tag.
                findViewById<TextView>(R.id.contentTv).setText(
                    Html.fromHtml(
                        resources.getString(R.string.system_contentOne) + "<b> " +enTimes+ " </b>" + resources.getString(
                            R.string.system_contentTwo
                        )
                    )
                )
                findViewById<TextView>(R.id.timeTv).setText(enDate)
            }
            "system", "" -> {

                var language = LanguageUtils.getLanguage(this)

                // Any system language tag containing "zh" selects the Chinese pair; every other
                // language uses the English pair.
                if (language.contains("zh")) {

                    findViewById<TextView>(R.id.contentTv).setText(
                        Html.fromHtml(
                            resources.getString(R.string.system_contentOne) + "<b>" + times + " </b>" + resources.getString(
                                R.string.system_contentTwo
                            )
                        )
                    )
                    findViewById<TextView>(R.id.timeTv).setText(date)
                } else {
                    findViewById<TextView>(R.id.contentTv).setText(
                        Html.fromHtml(
                            resources.getString(R.string.system_contentOne) + "<b> " +enTimes+ " </b>" + resources.getString(
                                R.string.system_contentTwo
                            )
                        )
                    )
                    findViewById<TextView>(R.id.timeTv).setText(enDate)
                }
            }
        }
    }

    /**屏蔽返回键 */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back finishes every activity in the stack and is consumed by returning true; other keys
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityStack.getInstance().finishAll()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 23 the light status bar flag makes the status bar icons dark so they stay
        // visible on the white bar; older versions only get the white color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.setStatusBarColor(Color.WHITE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            window.setStatusBarColor(Color.WHITE);
        }

    }
}
