package qqsdk;

/**
 * Stand-in for the Tencent QQ open SDK's QQToken, not served: the app id plus the signed-in
 * user's access token and open id.
 */
public class QqToken {
    final String appId;
    String accessToken;
    long expireTimeMillis;
    String openId;

    QqToken(String appId) {
        this.appId = appId;
    }

    boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expireTimeMillis;
    }
}
