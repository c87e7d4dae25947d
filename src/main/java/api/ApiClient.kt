/*
 * Builds one shared Retrofit service whose root address comes from the nssa.server system
 * property. That property is read again on each getter access, and trailing slashes are removed.
 * The OkHttp client adds a Bearer token, read from stored preferences on each request, to calls
 * aimed at that root that have no Authorization header yet. String bodies and results pass through
 * as raw text before Gson handles other types. The companion also holds plain mutable fields for
 * app-wide state.
 */
package api

import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * 网络请求入口。所有地址都由系统属性 nssa.server 得出(如 http://127.0.0.1:8080)，
 * 未设置时为默认服务器。
 */
class ApiClient private constructor(private val root: String) {

    val apiService: ApiService

    init {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                // 请求本服务器时带上登录后的token
                val token = if (request.url.toString().startsWith(root) && request.header("Authorization") == null)
                    SpHelper.getString(PrefKeys.accessTokenKey) else ""
                // When the token is empty, as it is for other hosts or for requests that already
                // carry Authorization, the request goes out unchanged; otherwise the header is set
                // to "Bearer " followed by the token.
                if (token.isEmpty()) chain.proceed(request)
                else chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
            }
            .build()
        apiService = Retrofit.Builder()
            .baseUrl("$root/")
            .client(client)
            .addConverterFactory(StringConverterFactory)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /** 返回值或表单项为String时按原文处理 */
    private object StringConverterFactory : Converter.Factory() {
        /**
         * Returning null for any type other than String lets Retrofit move on to the next factory.
         */
        override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? =
            if (type == String::class.java) Converter<ResponseBody, String> { it.string() } else null

        override fun requestBodyConverter(type: Type, parameterAnnotations: Array<out Annotation>,
                                          methodAnnotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, RequestBody>? =
            if (type == String::class.java) Converter<String, RequestBody> { it.toRequestBody("text/plain; charset=utf-8".toMediaType()) } else null
    }

    companion object {
        private const val DEFAULT_SERVER = "https://pm-test.app.example"

        /** 服务器根地址，来自系统属性 nssa.server */
        @JvmStatic
        val server: String
            get() = (System.getProperty("nssa.server") ?: DEFAULT_SERVER).trimEnd('/')

        /** 接口地址 */
        val baseUrl: String get() = server
        /** H5页面地址(协议、隐私政策、首页) */
        val webBaseUrl: String get() = "$server/wap"
        val webHomeUrl: String get() = "$server/wap"
        /** 首页H5 */
        val HOME_HOST_URL: String get() = "$server/wap/#/"
        /** 选择组织H5 */
        val defaultUrl: String get() = "$server/org/#/"
        /** 账号登录后打开的H5 */
        val loginWebUrl: String get() = "$server/org/#/"
        /** 完善账号信息、验证手机号H5 */
        val accountCompleteUrl: String get() = "$server/usercenter/#/completeAccount"
        val phoneVerifyUrl: String get() = "$server/usercenter/#/verifyPhone"
        /** 国家区号 */
        val CRY_CODE_URL: String get() = "$server/usercenter/common/countryCode"
        /** 停机维护配置 */
        val configBaseUrl: String get() = "$server/api"

        /** 停机维护中为1 */
        @JvmField var maintenanceState = 0
        /** 环境 dev/test/prod */
        @JvmField var envName = ""
        /** 外部唤起时待打开的地址 */
        @JvmField var pendingUrl = ""
        /** "home"/"login" */
        @JvmField var pageState = ""
        /** H5切换了语言时为1，languageCode为 zh/en/system */
        @JvmField var languageMode = 0
        @JvmField var languageCode = ""
        /** 待打开的第三方应用包名 */
        @JvmField var packageName = ""
        /** 返回上一页时要执行的js */
        @JvmField var callLastViewFlag = 0
        @JvmField var callLastViewJs = ""
        /** 人脸认证回调js方法名和上传结果 */
        @JvmField var faceCallback = ""
        @JvmField var uploadResultJson = ""
        /** 裁剪上传后的回调js方法名 */
        @JvmField var pendingCallback = ""
        @JvmField var uploadTag = ""
        /** 图片上传地址 */
        @JvmField var uploadImgUrl = ""
        @JvmField var imageCount = ""
        @JvmField var cropMode = ""
        /** 扫码打开的页面需带token加载时为1 */
        @JvmField var loadWithToken = 0
        /** 请求进行中 */
        @JvmField var requestState = 0
        @JvmField var retryCount = 0
        /** 右上角按钮文字 */
        @JvmField var rightButtonText = ""
        @JvmField var isFaceDetected = false
        @JvmField var facePhotoPath = ""

        private var instance: ApiClient? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): ApiClient {
            if (instance == null) instance = ApiClient(server)
            return instance!!
        }
    }
}
