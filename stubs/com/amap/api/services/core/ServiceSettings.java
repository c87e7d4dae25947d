// Stand-in for AMap search (com.amap.api.services.core.ServiceSettings), not served: privacy consent and key settings.
package com.amap.api.services.core;

import android.content.Context;

public class ServiceSettings {
    private static final ServiceSettings INSTANCE = new ServiceSettings();
    private static boolean privacyShown;
    private static boolean privacyAgreed;
    private String apiKey;

    public static ServiceSettings getInstance() {
        return INSTANCE;
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public void setApiKey(String key) {
        apiKey = key;
    }
}
