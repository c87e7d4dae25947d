package com.meltatec.NSSA.jswebview

import access.AccessRequest
import android.net.Uri
import android.util.Log
import com.meltatec.NSSA.activity.HomeActivity
import com.meltatec.NSSA.model.WebModel

class AccessParamsCallback(
    private val webModel: WebModel,
    private val nativeApis: NativeApis
) : (Boolean) -> Unit {
    /**
     * Only a true result does anything. False is ignored.
     */
    override fun invoke(granted: Boolean) {
        if (granted == true) {
            val uri = Uri.parse(webModel.params.url)
            val parameterNames = uri.queryParameterNames
            val accessId = uri.getQueryParameter("accessId") ?: ""
            // A missing accessId, otherParams or clientId is taken as empty.
            val otherParams = uri.getQueryParameter("otherParams") ?: ""
            val clientId = uri.getQueryParameter("clientId") ?: ""
            // Example: {"key": "abc"} loses its braces, quotes and whitespace to become key:abc,
            // and detail[1] is abc. Without a colon the value is empty.
            val content = otherParams.replace("{", "")
            val value2 = content.replace("}", "")
            val value3 = value2.replace("\"", "")

            val regex = Regex("\\s") // 匹配任何空格字符，包括空格、制表符、换行符等
            val details = regex.replace(value3, "").trim()

            val detail = details.split(":") + ""
            Log.i("", "$accessId$clientId${detail[1]}")
            val context = nativeApis.context!!
            AccessRequest(context).request(
                accessId,
                detail[1],
                clientId
            )
        }}
}
