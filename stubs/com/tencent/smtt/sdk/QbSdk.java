// Stand-in for the Tencent X5 browser's QbSdk (com.tencent.smtt.sdk), not served: there is no X5 core to
// download or load, so the pages run in the system engine and the callback says so.
package com.tencent.smtt.sdk;

import android.content.Context;

import java.util.Map;

public class QbSdk {
    public static void setDownloadWithoutWifi(boolean enabled) {
    }

    public static void initTbsSettings(Map<String, Object> map) {
    }

    /** Reports the core as ready and the X5 view as not loaded (false: the system WebView is used). */
    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5);
    }
}
