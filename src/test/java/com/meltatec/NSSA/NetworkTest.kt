package com.meltatec.NSSA

import api.ApiClient
import api.ObservableTransformers
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.base.BaseObserver.ExceptionReason
import com.meltatec.NSSA.model.LoginModel
import com.meltatec.NSSA.networks.HashMapNull
import com.meltatec.NSSA.utlis.GsonUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.RequestWorksUtils
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.TimeUtils
import io.reactivex.Observable
import mvp.Presenter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket

/** The network layer as the screens use it: ApiClient's service, BaseObserver's routing, RequestWorksUtils' token renewal. */
class NetworkTest : AppTestBase() {
    private val api get() = ApiClient.getInstance().apiService

    /** What reached each BaseObserver callback. */
    class Outcome<T>(var ok: T? = null, var failure: String? = null, var reason: ExceptionReason? = null) {
        val error: String get() = GsonUtils.toJsonObject(failure).getString("error")
    }

    private fun <T> send(call: Observable<T>): Outcome<T> = Outcome<T>().also { out ->
        call.compose(ObservableTransformers.applySchedulers(app)).subscribe(object : BaseObserver<T>(Presenter()) {
            override fun onSuccess(t: T) { out.ok = t }
            override fun onFailure(error: String?) { out.failure = error }
            override fun onException(reason: ExceptionReason?) { out.reason = reason }
        })
    }

    private fun login(username: String, password: String = PASSWORD) = send(api.getToken("zh_CN",
        object : HashMapNull() {}.apply { put("grant_type", "password"); put("username", username); put("password", password) }))

    private fun <T> withTtl(seconds: Long, block: () -> T): T {
        val old = server.accessTtlSeconds
        server.accessTtlSeconds = seconds
        try { return block() } finally { server.accessTtlSeconds = old }
    }

    @Test
    fun tokenAndCheckTokenGiveTheExpiryTheAppJudges() {
        val token = login("local:$PHONE:86").ok!!
        assertEquals("local", token.login_type)
        assertEquals(PHONE, token.login_name)
        val exp = send(api.checkToken("zh_CN", token.access_token)).ok!!.exp
        assertFalse(TimeUtils.isExpired(exp, true))
        // StartActivity renews a token with under 6 days left and keeps a longer one
        assertTrue(TimeUtils.diffInDays(TimeUtils.toMillis(exp), TimeUtils.now()) >= 6)
        val shortLived = withTtl(3 * 24 * 3600L) { login("local:$PHONE").ok!! }
        val shortExp = send(api.checkToken("zh_CN", shortLived.access_token)).ok!!.exp
        assertTrue(TimeUtils.diffInDays(TimeUtils.toMillis(shortExp), TimeUtils.now()) < 6)
        // an expired or unknown token comes to onFailure naming invalid_token, which makes NativeApis log in again
        val expired = withTtl(-1) { login("local:$PHONE").ok!! }
        assertEquals("invalid_token", send(api.checkToken("zh_CN", expired.access_token)).error)
        assertEquals("invalid_token", send(api.checkToken("zh_CN", "no-such-token")).error)
    }

    @Test
    fun loginErrorsReachOnFailureUnderTheNamesTheLoginScreenBranchesOn() {
        assertEquals("invalid_grant", login("local:$PHONE", "wrong").error)
        assertEquals("user_not_found", login("local:19900000000").error)
        assertEquals("company_not_found", login("enterprise:nosuch:admin").error)
        assertEquals("company_unavailable", login("enterprise:stopped:admin").error)
        assertEquals("company_expired", login("enterprise:overdue:admin").error)
        val firm = login("enterprise:nssa:admin").ok!!
        assertEquals("enterprise", firm.login_type)
        assertEquals("nssa", firm.company_code)
        // no server at all: onException with a connect error, not onFailure
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("nssa.server", "http://127.0.0.1:$closedPort")
        try {
            val out = login("local:$PHONE")
            assertEquals(ExceptionReason.CONNECT_ERROR, out.reason)
            assertEquals(null, out.failure)
        } finally {
            System.setProperty("nssa.server", server.url())
        }
    }

    @Test
    fun requestWorksUtilsRenewsByRefreshTokenThenByStoredPassword() {
        fun renew(passwordLogin: Boolean): Pair<LoginModel?, String?> {
            var result: Pair<LoginModel?, String?> = null to null
            RequestWorksUtils.refreshToken(app, Presenter(), passwordLogin, object : RequestWorksUtils.LoginCallback<LoginModel> {
                override fun onSuccess(data: LoginModel) { result = data to null }
                override fun onError(message: String?) { result = null to message }
            })
            return result
        }
        val first = login("local:$PHONE").ok!!
        SpHelper.putString(PrefKeys.refreshTokenKey, first.refresh_token)
        val refreshed = renew(false).first!!
        assertNotEquals(first.access_token, refreshed.access_token)
        assertEquals(refreshed.access_token, SpHelper.getString(PrefKeys.accessTokenKey))
        assertEquals(refreshed.refresh_token, SpHelper.getString(PrefKeys.refreshTokenKey))
        // a refresh token is good once: the old one fails, then the stored local password logs in again
        SpHelper.putString(PrefKeys.refreshTokenKey, first.refresh_token)
        assertTrue(renew(false).second!!.contains("invalid_grant"))
        SpHelper.putString(PrefKeys.loginTypeKey, "local")
        SpHelper.putString(PrefKeys.userNameKey, PHONE)
        SpHelper.putString(PrefKeys.userPasswordKey, PASSWORD)
        val again = renew(true).first!!
        assertEquals(PHONE, again.login_name)
        assertEquals(again.access_token, SpHelper.getString(PrefKeys.accessTokenKey))
        // an enterprise account logs in again with its company code
        SpHelper.putString(PrefKeys.loginTypeKey, "enterprise")
        SpHelper.putString(PrefKeys.firmUserCodeKey, "nssa")
        SpHelper.putString(PrefKeys.firmUserNameKey, "admin")
        SpHelper.putString(PrefKeys.firmUserPasswordKey, PASSWORD)
        assertEquals("nssa", renew(true).first!!.company_code)
    }

    @Test
    fun uploadsNeedTheStoredTokenAndAreServedBack() {
        val bytes = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        val part = MultipartBody.Part.createFormData("multipartFile", "face.png", bytes.toRequestBody("image/png".toMediaTypeOrNull()))
        val fields = object : HashMapNull() {}.apply { put("orgId", "org1") }
        val url = ApiClient.baseUrl + "/odms/api/file/upload"
        SpHelper.putString(PrefKeys.accessTokenKey, "", true)
        assertEquals("invalid_token", send(api.uploadImage("zh_CN", url, part, fields)).error)
        SpHelper.putString(PrefKeys.accessTokenKey, login("local:$PHONE").ok!!.access_token, true)
        val answer = send(api.uploadImage("zh_CN", url, part, fields)).ok!!
        assertEquals(200, answer.code)
        val stored = OkHttpClient().newCall(Request.Builder().url(answer.datas.ossUrl!!).build()).execute().body!!.bytes()
        assertArrayEquals(bytes, stored)
        // plain-text answers (ticket query) reach the caller as sent, with the same token
        server.addTicket("org1", "T-net", "hello", null)
        assertEquals("mpmsell#200#hello", send(api.getScanResult("org1", "T-net")).ok)
    }
}
