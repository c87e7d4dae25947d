/*
 * Carries one message from a page to native code: func names the action, callback names what to
 * call back, and params holds the arguments. Every field has a default (an empty string, 0 or
 * null), so a new instance is complete before any value is assigned.
 */
package com.meltatec.NSSA.model

/**
 * H5调用原生时传入的消息 {func, callback, params{...}}
 */
class WebModel {
    var func: String = ""
    var callback: String = ""
    /**
     * Starts as an empty ParamsBean, so params is never null on a newly constructed WebModel.
     */
    var params: ParamsBean = ParamsBean()

    /**
     * One flat set of arguments shared by every func value, rather than a separate type per
     * action.
     */
    class ParamsBean {
        var imageBtn: String = ""
        var show: String = ""
        var titles: String = ""
        var images: String = ""
        var webString1: String = ""
        var text: String = ""
        var callNowViewJS: String = ""
        var callLastViewJS: String = ""
        var gender: String = ""
        var packageName: String = ""
        var url: String = ""
        var mode: String = ""
        var key: String = ""
        var value: String = ""
        var refreshIdentifier: String = ""
        var navBarHidden: Int = 0
        // titleRGB and bgRGB are nullable, so null means the value was not supplied, which is
        // distinct from an empty string.
        var titleRGB: String? = null
        var bgRGB: String? = null
        var needExitBtn: String = ""
        var title: String = ""
        var num: Int = 0
        var username: String = ""
        var password: String = ""
        var companyCode: String = ""
        var taskTheme: String = ""
        var taskRemark: String = ""
        var taskPlace: String = ""
        var desc: String = ""
        var icon: String = ""
        var userName: String = ""
        var path: String = ""
        var badgeNum: String = ""
        var className: String = ""
        var lang: String = ""
        var type: String = ""
        var imgCount: String = ""
        var uploadImgUrl: String = ""
        var orgId: String = ""
        var memberId: String = ""
        var appCode: String = ""
        var homeName: String = ""
        var messageName: String = ""
        var myName: String = ""
        var homeURL: String = ""
        var messageURL: String = ""
        var myURL: String = ""
        // The colour components are nullable Ints, so a missing component reads as null rather
        // than 0.
        var rValue: Int? = null
        var gValue: Int? = null
        var bValue: Int? = null
    }

    companion object {
        /** 最近一次收到的原始消息 */
        @JvmField
        var paramsString: String = ""
    }
}
