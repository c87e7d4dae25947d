/*
 * Sends a share request through the qqsdk client and reports the outcome with short toasts. Each
 * shareToQq call rebuilds the client and listener, stores them in the static fields, and fills a
 * Bundle according to shareType and whether a target link is given. It then hands the Bundle and
 * the listener to the client.
 */
package com.meltatec.NSSA.utlis;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.meltatec.NSSA.R;

import java.util.ArrayList;

import qqsdk.QqCallback;
import qqsdk.QqClient;
import qqsdk.QqError;

public class QqShareUtils {
    public static QqClient tencent;
    /**
     * Overwritten by every shareToQq call, so only the latest client and listener are kept.
     */
    public static QqShareListener shareListener;

    /**
     * Maps cancel, completion and error to one string-resource toast each, and warnings produce
     * nothing.
     */
    public static class QqShareListener implements QqCallback {
        @Override
        public void onWarning(int code) {
        }

        public QqShareListener(Context context, String appName) {
        }

        @Override
        public void onCancel() {
            ToastUtils.showShortToastRes(R.string.share_cancel);
        }

        @Override
        public void onComplete(Object response) {
            ToastUtils.showShortToastRes(R.string.share_finish);
        }

        @Override
        public void onError(QqError error) {
            ToastUtils.showShortToastRes(R.string.share_fail);
        }
    }

    /**
     * context must be an Activity, since every path casts it to one before sharing and a
     * ClassCastException results otherwise.
     */
    public static void shareToQq(Context context, String tag, String targetUrl, String title, String summary, String imageUrl, int shareType) {
        tencent = QqClient.create("YOUR_QQ_APP_ID", context);
        shareListener = new QqShareListener(context, AppInfoUtils.getAppName());
        Bundle bundle = new Bundle();
        if (shareType == 0) {
            // Image-only share with req_type 5: the imageUrl string is handed to ImageSaver, and
            // the local path it returns is sent in place of a link.
            if (targetUrl == null) {
                bundle.putString("imageLocalUrl", ImageSaver.Companion.saveBase64ImageAndGetPath(imageUrl, context));
                bundle.putString("appName", AppInfoUtils.getAppName());
                bundle.putInt("req_type", 5);
                tencent.share((Activity) context, bundle, shareListener);
                return;
            }
            bundle.putInt("req_type", 1);
            bundle.putString("title", title);
            bundle.putString("summary", summary);
            bundle.putString("targetUrl", targetUrl);
            bundle.putString("imageUrl", imageUrl);
            bundle.putString("appName", AppInfoUtils.getAppName());
            tencent.share((Activity) context, bundle, shareListener);
            return;
        }
        // Any shareType other than 0 sends a one-element image list through shareWithImageList and
        // leaves out appName.
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(imageUrl);
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", summary);
        bundle.putString("targetUrl", targetUrl);
        bundle.putStringArrayList("imageUrl", imageUrls);
        tencent.shareWithImageList((Activity) context, bundle, shareListener);
    }
}
