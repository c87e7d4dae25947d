/*
 * Stores an enterprise account's company code, user name and password, has
 * RequestWorksUtils.refreshToken renew the login, then checks both the callback's result and the
 * stored access token.
 */
package com.meltatec.NSSA

import com.meltatec.NSSA.model.LoginModel
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.RequestWorksUtils
import com.meltatec.NSSA.utlis.SpHelper
import mvp.Presenter
import org.junit.Assert.assertEquals
import org.junit.Test

/** RequestWorksUtils' renewal by stored password for an enterprise account (the pages' token renewal tests take the local one). */
class NetworkTest : AppTestBase() {
    @Test
    fun requestWorksUtilsLogsAnEnterpriseAccountInAgainWithItsCompanyCode() {
        // Set only by onSuccess. If renewal fails it stays null, and the !! below fails the test.
        var renewed: LoginModel? = null
        SpHelper.putString(PrefKeys.loginTypeKey, "enterprise")
        SpHelper.putString(PrefKeys.firmUserCodeKey, "nssa")
        SpHelper.putString(PrefKeys.firmUserNameKey, "admin")
        SpHelper.putString(PrefKeys.firmUserPasswordKey, PASSWORD)
        RequestWorksUtils.refreshToken(app, Presenter(), true, object : RequestWorksUtils.LoginCallback<LoginModel> {
            override fun onSuccess(data: LoginModel) { renewed = data }
            override fun onError(message: String?) {}
        })
        // Each pair checks two facts at once: the company code came back as stored, and the
        // returned token was saved under accessTokenKey.
        assertEquals("nssa" to renewed!!.access_token, renewed!!.company_code to SpHelper.getString(PrefKeys.accessTokenKey))
    }
}
