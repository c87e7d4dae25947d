package qqsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Stand-in for the Tencent QQ open SDK's Tencent client, not served: a plain sign-in/share
 * service. There is no QQ app here, so a share is handed on to Android's own share sheet, and a
 * sign-in result is read from the activity result the way the SDK returns it ("key_response").
 */
public class QqClient {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_OLD_SHARE = 10102;
    private static boolean permissionGranted;

    private final QqToken token;

    private QqClient(String appId) {
        token = new QqToken(appId);
    }

    public static QqClient create(String appId, Context context) {
        return new QqClient(appId);
    }

    /** The user has agreed to the privacy policy, so the SDK may run. */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public void setAccessToken(String accessToken, String expiresInSeconds) {
        token.accessToken = accessToken;
        token.expireTimeMillis = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000L;
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }

    public QqToken getQQToken() {
        return token;
    }

    /** Hands a sign-in or share result back to the listener; true when the request code is the SDK's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, QqCallback listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_OLD_SHARE) {
            return false;
        }
        String response = data == null ? null : data.getStringExtra("key_response");
        if (resultCode == Activity.RESULT_CANCELED || response == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new QqError(-4, "服务器返回数据格式有误!", response));
        }
        return true;
    }

    /** Shares a link (title, summary, targetUrl) or a local image (imageLocalUrl). */
    public void share(Activity activity, Bundle params, QqCallback listener) {
        Intent send = new Intent(Intent.ACTION_SEND);
        String imageLocalUrl = params.getString("imageLocalUrl");
        if (imageLocalUrl != null) {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageLocalUrl)));
        } else {
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, params.getString("title"));
            send.putExtra(Intent.EXTRA_TEXT, join(params.getString("summary"), params.getString("targetUrl")));
        }
        start(activity, send, listener);
    }

    /** Shares a link with a list of images (the Qzone form). */
    public void shareWithImageList(Activity activity, Bundle params, QqCallback listener) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, params.getString("title"));
        String text = join(params.getString("summary"), params.getString("targetUrl"));
        ArrayList<String> images = params.getStringArrayList("imageUrl");
        if (images != null) {
            for (String image : images) {
                text = join(text, image);
            }
        }
        send.putExtra(Intent.EXTRA_TEXT, text);
        start(activity, send, listener);
    }

    private static void start(Activity activity, Intent send, QqCallback listener) {
        if (!permissionGranted) {
            listener.onError(new QqError(-1, "未同意隐私政策", null));
            return;
        }
        try {
            activity.startActivity(Intent.createChooser(send, null));
            listener.onComplete(new JSONObject());
        } catch (ActivityNotFoundException e) {
            listener.onError(new QqError(-6, "没有可用的分享应用", e.getMessage()));
        }
    }

    private static String join(String a, String b) {
        if (a == null || a.isEmpty()) return b == null ? "" : b;
        if (b == null || b.isEmpty()) return a;
        return a + "\n" + b;
    }
}
