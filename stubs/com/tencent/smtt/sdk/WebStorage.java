// Stand-in for the Tencent X5 browser's WebStorage (com.tencent.smtt.sdk), not served: hands on to the
// system engine's web storage.
package com.tencent.smtt.sdk;

public class WebStorage {
    private static final WebStorage INSTANCE = new WebStorage();

    public static WebStorage getInstance() {
        return INSTANCE;
    }

    /** Clears the pages' databases and local storage. */
    public void deleteAllData() {
        android.webkit.WebStorage.getInstance().deleteAllData();
    }
}
