/*
 * Opens a web chat page for a visitor. request builds the chat address from the access id, the
 * client id and an otherParams JSON object that carries the nickname, then passes that address
 * under the webUrl key to WebViewActivity.
 */
package access

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.utlis.ActivityJumpUtils
import org.json.JSONObject

/**
 * 七陌(7moor)在线客服：以访客身份打开客服网页聊天（accessId 为接入号，clientId 为访客标识，
 * userName 作为访客昵称），页面在 WebViewActivity 中打开。
 */
class AccessRequest(private val context: Context) {

    fun request(accessId: String, userName: String, clientId: String) {
        // appendQueryParameter percent-encodes each value, so the braces and quotes of the
        // otherParams JSON arrive encoded in the query string.
        val url = Uri.parse(CHAT_URL).buildUpon()
            .appendQueryParameter("accessId", accessId)
            .appendQueryParameter("clientId", clientId)
            .appendQueryParameter("otherParams", JSONObject().put("nickName", userName).toString())
            .build()
        val bundle = Bundle()
        bundle.putString("webUrl", url.toString())
        ActivityJumpUtils.jump(context, WebViewActivity::class.java, bundle)
    }

    companion object {
        private const val CHAT_URL = "https://webchat.7moor.com/wapchat.html"
    }
}
