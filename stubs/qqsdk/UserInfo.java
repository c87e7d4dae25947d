package qqsdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Tencent QQ open SDK's UserInfo (com.tencent.connect.UserInfo), not served:
 * answers for the signed-in token. No QQ profile service is reachable here, so the answer holds
 * only what the token itself knows.
 */
public class UserInfo {
    private final QqToken token;

    public UserInfo(Context context, QqToken token) {
        this.token = token;
    }

    public void getUserInfo(QqCallback listener) {
        if (!token.isSessionValid()) {
            listener.onError(new QqError(100030, "用户未登录", null));
            return;
        }
        try {
            JSONObject info = new JSONObject();
            info.put("ret", 0);
            info.put("msg", "");
            info.put("openid", token.openId);
            listener.onComplete(info);
        } catch (JSONException e) {
            listener.onError(new QqError(-4, e.getMessage(), null));
        }
    }
}
