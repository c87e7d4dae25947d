package api;

import com.meltatec.NSSA.model.BaseModels;
import com.meltatec.NSSA.model.ChackTokenModel;
import com.meltatec.NSSA.model.IsLoginModel;
import com.meltatec.NSSA.model.LoginModel;
import com.meltatec.NSSA.model.PictureModel;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * 服务端接口，基础地址见 ApiClient
 */
public interface ApiService {

    /** 获取token：grant_type=password(username,password) 或 refresh_token(refresh_token) */
    @FormUrlEncoded
    @POST("oauth/token")
    Observable<LoginModel> getToken(@Header("lang") String lang, @FieldMap Map<String, String> params);

    /** 校验token，返回过期时间exp */
    @GET("oauth/check_token")
    Observable<ChackTokenModel> checkToken(@Header("lang") String lang, @Query("token") String token);

    /** 登录前校验账号(username,password) */
    @FormUrlEncoded
    @POST("usercenter/authenticate/isOneLogin")
    Observable<BaseModels<IsLoginModel>> isOneLogin(@Header("lang") String lang, @FieldMap Map<String, String> params);

    /** 国家区号列表 */
    @GET
    Observable<String> getCountryCode(@Url String url);

    /** 微信用户信息 */
    @GET
    Observable<String> getWeiXinUserInfo(@Url String url, @QueryMap Map<String, String> params);

    /** 完整地址的GET请求 */
    @GET
    Observable<BaseModels<Object>> getByUrl(@Url String url);

    /** 完整地址的POST请求，json请求体 */
    @POST
    Observable<BaseModels<Object>> postJson(@Header("lang") String lang, @Url String url, @Body RequestBody body);

    /** 校验当前密码(password,userId)，表单提交，密码不出现在地址里 */
    @FormUrlEncoded
    @POST("odms/api/account/checkpassword")
    Observable<BaseModels<Object>> checkPassword(@FieldMap Map<String, String> params);

    /** 找回密码发送验证码(areaCode,phone,type) */
    @FormUrlEncoded
    @POST
    Observable<BaseModels<Object>> postPhoneCode(@Url String url, @Header("lang") String lang, @FieldMap Map<String, String> params);

    /** 找回密码(phone,areaCode,phoneCode,newPwd) */
    @FormUrlEncoded
    @POST
    Observable<BaseModels<Object>> postForgotPassword(@Url String url, @Header("lang") String lang, @FieldMap Map<String, String> params);

    /** 修改密码发送验证码 */
    @GET("usercenter/authenticate/modifyPassword/phonecode")
    Observable<BaseModels<Object>> sendSms(@Header("lang") String lang, @Query("phone") String phone);

    /** 修改密码(phone,phoneCode,newPwd) */
    @POST("usercenter/authenticate/modifyPassword")
    Observable<BaseModels<Object>> resetPassword(@Header("lang") String lang, @Body Map<String, String> body);

    /** 扫码登录确认，data为扫到的内容 */
    @FormUrlEncoded
    @POST("usercenter/authenticate/fastLogin/confirm")
    Observable<BaseModels<Object>> postFastLoginConfirm(@Field("data") String data);

    /** 扫码查询票据，返回 mpmsell#状态码#内容 或跳转地址 */
    @GET("odms/api/ticket/query")
    Observable<String> getScanResult(@Query("orgId") String orgId, @Query("code") String code);

    /** 上传图片，文件字段multipartFile */
    @Multipart
    @POST
    Observable<BaseModels<PictureModel>> uploadImage(@Header("lang") String lang, @Url String url,
                                                     @Part MultipartBody.Part file, @PartMap Map<String, String> params);
}
