/*
 * Obtains login tokens from the server, using either a password grant built from stored
 * credentials or a refresh grant built from the stored refresh token. refreshToken picks the
 * request language, defers building the request into an Observable chain and applies the shared
 * schedulers. The result goes to an observer that saves both tokens to preferences and then calls
 * the caller's callback.
 */
package com.meltatec.NSSA.utlis

import android.content.Context
import api.ApiClient
import api.ObservableTransformers
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.LoginModel
import com.meltatec.NSSA.networks.HashMapNull
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import kotlin.jvm.internal.Ref

object RequestWorksUtils {

    interface LoginCallback<T> {
        fun onSuccess(data: T)
        fun onError(message: String?)
    }

    /**
     * The callback must be non-null, because every override dereferences it with !!.
     */
    private class LoginCallbackObserver(
        compositeDisposable: CompositeDisposable?,
        private val callback: LoginCallback<LoginModel>?
    ) : BaseObserver<LoginModel>(compositeDisposable) {
        override fun onFailure(error: String?) {
            callback!!.onError(error)
        }

        override fun onException(reason: BaseObserver.ExceptionReason?) {
            callback!!.onError(reason?.toString())
        }

        /**
         * The tokens are written before the callback runs, so the callback can already read them
         * from preferences.
         */
        override fun onSuccess(response: LoginModel) {
            SpHelper.putString(PrefKeys.refreshTokenKey, response.refresh_token)
            SpHelper.putString(PrefKeys.accessTokenKey, response.access_token)
            callback!!.onSuccess(response)
        }
    }

    private class RefreshTokenParams : HashMapNull() {}

    private fun buildTokenRequest(
        isPasswordLogin: Boolean,
        lang: Ref.ObjectRef<String>,
        params: RefreshTokenParams
    ): Observable<LoginModel> {
        // A login type of "local" builds the username "local:<name>". Any other value uses the
        // firm credentials as "enterprise:<code>:<name>".
        return if (isPasswordLogin) {
            if (SpHelper.getString(PrefKeys.loginTypeKey) == "local") {
                params["grant_type"] = "password"
                params["password"] = SpHelper.getString(PrefKeys.userPasswordKey)
                params["username"] = "local:" + SpHelper.getString(PrefKeys.userNameKey)
            } else {
                params["grant_type"] = "password"
                params["password"] = SpHelper.getString(PrefKeys.firmUserPasswordKey)
                params["username"] = "enterprise:" + SpHelper.getString(PrefKeys.firmUserCodeKey) + ":" + SpHelper.getString(PrefKeys.firmUserNameKey)
            }
            ApiClient.getInstance().apiService.getToken(lang.element, params)
        } else {
            params["grant_type"] = "refresh_token"
            params["refresh_token"] = SpHelper.getString(PrefKeys.refreshTokenKey)
            ApiClient.getInstance().apiService.getToken(lang.element, params)
        }
    }

    fun refreshToken(
        context: Context,
        compositeDisposable: CompositeDisposable,
        isPasswordLogin: Boolean,
        callback: LoginCallback<LoginModel>?
    ) {
        val lang = Ref.ObjectRef<String>().apply { element = "zh_CN" }
        // Unrecognised values keep the zh_CN default. "system" or empty follows the device
        // language, mapping any language containing "zh" to zh_CN and all others to en.
        when (SpHelper.getString("morelang")) {
            "chinese" -> lang.element = "zh_CN"
            "english" -> lang.element = "en"
            "system", "" -> {
                val systemLanguage = LanguageUtils.getLanguage(context)
                lang.element = if (systemLanguage.contains("zh")) "zh_CN" else "en"
            }
        }

        // Building the params inside concatMap means preferences are read only when the chain is
        // subscribed.
        Observable.just(RefreshTokenParams())
            .concatMap { params -> buildTokenRequest(isPasswordLogin, lang, params) }
            .compose(ObservableTransformers.applySchedulers(context))
            .subscribe(LoginCallbackObserver(compositeDisposable, callback))
    }
}
