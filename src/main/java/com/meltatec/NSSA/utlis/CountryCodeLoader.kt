/*
 * Fetches the country code list asynchronously and appends each entry to the caller's lists. The
 * lists fill only when the response arrives, after load has already returned.
 */
package com.meltatec.NSSA.utlis

import android.content.Context
import api.ApiClient
import api.ObservableTransformers
import com.meltatec.NSSA.base.BaseObserver
import mvp.Presenter

/**
 * 区号选择页的列表：读取服务端的国家区号列表（与LoginActivity相同），填入区号、国家名称和手机号长度
 */
object CountryCodeLoader {
    /**
     * The lists stay index-aligned: item i of codes, names and phoneLengths all come from list
     * entry i. Pass null for phoneLengths to skip lengths; existing contents are kept and appended
     * to.
     */
    fun load(context: Context, presenter: Presenter, codes: ArrayList<String>, names: ArrayList<String>, phoneLengths: ArrayList<Int>? = null) {
        ApiClient.getInstance().apiService.getCountryCode(ApiClient.CRY_CODE_URL)
            .compose(ObservableTransformers.applySchedulers(context))
            .subscribe(object : BaseObserver<String>(presenter) {
                override fun onSuccess(response: String) {
                    // resultData is itself a JSON string, so it is parsed a second time before
                    // list is read.
                    val list = GsonUtils.toJsonObject(GsonUtils.toJsonObject(response).getString("resultData")).getJSONArray("list")
                    for (i in 0 until list.length()) {
                        codes.add(list.getJSONObject(i).getString("countryCode"))
                        names.add(list.getJSONObject(i).getString("countryName"))
                        phoneLengths?.add(list.getJSONObject(i).getInt("phoneLength"))
                    }
                }
            })
    }
}
