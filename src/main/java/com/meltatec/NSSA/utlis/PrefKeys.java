/*
 * Holds the names of the shared-preference keys the app reads and writes, plus a few fixed values
 * kept alongside them. Every field is public static and not final. Any code can therefore reassign
 * one, and every later reader then sees the new string.
 */
package com.meltatec.NSSA.utlis;

public class PrefKeys {
    public static String accessTokenKey = "access_token";
    public static String agreeAgreementKey = "is_agree_agreement";
    public static String appGaodeKey = "appGaodeKey";
    /**
     * This is not a key but a platform code value kept together with the key names.
     */
    public static String appPlatformCode = "AND_MPM_NSSA";
    public static String appTypeCodeKey = "appTypeCode";
    public static String callbackKey = "callback";
    public static String countryCodeKey = "country__code";
    /**
     * Evaluated once, when PrefKeys is first initialized, by passing the "info_url" key and a
     * fallback address to SpHelper.getString. It is not re-read afterwards, so later writes under
     * that key leave this field unchanged.
     */
    public static String defaultInfoUrl = SpHelper.getString("info_url", "https://info.example/album");
    public static String downTimeEnvKey = "downTimeEnv";
    public static String expiresInKey = "expires_in";
    public static String expireTimeKey = "expire_time";
    public static String firmUserCodeKey = "firmUserCode";
    public static String firmUserNameKey = "firmUserName";
    public static String firmUserPasswordKey = "firmUserPassword";
    public static String homeTitleKey = "hometitle";
    /**
     * Same key string that defaultInfoUrl is loaded from.
     */
    public static String infoUrlKey = "info_url";
    public static String isFirmUserPasswordCheckKey = "isFirmUserPasswordCheck";
    public static String isLoginKey = "isLogin";
    public static String isTitleVisibleKey = "isTitleVisible";
    public static String isUserPasswordCheckKey = "isUserPasswordCheck";
    public static String locationModelKey = "locationModel";
    public static String loginModelKey = "loginMoel";
    public static String loginTypeKey = "login_type";
    public static String memberIdKey = "memberId";
    public static String memberNameKey = "memberName";
    public static String memberNoKey = "memberNo";
    public static String messageTitleKey = "messagetitle";
    public static String mobileNumberSelectionKey = "MOBILE_NUMBER_SELECTION";
    public static String myTitleKey = "mytitle";
    public static String nowVersionNameKey = "now_version_name";
    public static String orgIdViewKey = "orgid_view";
    public static String organizationNameKey = "organizationName";
    public static String orgTypeValueKey = "orgTypeValue";
    public static String qrCodeResultKey = "qrCodeResult";
    public static String qrcodePostfixKey = "qrcode_postfix";
    public static String refreshTokenKey = "refresh_token";
    /**
     * This is not a key but user-facing retry text.
     */
    public static String retryMessage = "please retry...";
    public static String saveUrlCacheKey = "save_url_cache";
    public static String saveUrlCacheValueKey = "save_url_cache_value";
    public static String startIsFirstKey = "startIsFirst";
    public static String unitIdsKey = "unitIds";
    public static String unitNamesKey = "unitNames";
    public static String upgradeCheckKey = "upgradeCheck";
    public static String upgradeLaterKey = "upgradeLater";
    public static String userIdKey = "user_id";
    public static String userNameKey = "userName";
    public static String userPasswordKey = "userPassword";
    public static String wapHomeKey = "wap_home";
    public static String wapMessageKey = "wap_message";
    public static String wapMyKey = "wap_my";
    public static String webUrlKey = "webUrl";
}
