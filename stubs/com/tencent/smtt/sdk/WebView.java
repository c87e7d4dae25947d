// Stand-in for the Tencent X5 browser's WebView (com.tencent.smtt.sdk, TBS SDK), not served: the system
// android.webkit.WebView under the X5 names the app uses, so pages load in the system engine.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;

public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Crash details of the X5 core; the system engine keeps none. */
    public static String getCrashExtraMessage(Context context) {
        return "";
    }

    @Override
    public HitTestResult getHitTestResult() {
        android.webkit.WebView.HitTestResult r = super.getHitTestResult();
        HitTestResult result = new HitTestResult();
        if (r != null) {
            result.setType(r.getType());
            result.setExtra(r.getExtra());
        }
        return result;
    }

    public static class HitTestResult extends android.webkit.WebView.HitTestResult {
        public static final int IMAGE_TYPE = android.webkit.WebView.HitTestResult.IMAGE_TYPE;
        public static final int SRC_IMAGE_ANCHOR_TYPE = android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
    }

    /** Hands the WebView that opens a popup (onCreateWindow) on to the engine's transport. */
    public static class WebViewTransport {
        private final android.os.Message message;
        private final android.webkit.WebView.WebViewTransport target;
        private WebView webView;

        WebViewTransport(android.os.Message message) {
            this.message = message;
            this.target = (android.webkit.WebView.WebViewTransport) message.obj;
        }

        /** Gives the engine its own transport back, now holding the new WebView. */
        public synchronized void setWebView(WebView webView) {
            this.webView = webView;
            target.setWebView(webView);
            message.obj = target;
        }

        public synchronized WebView getWebView() {
            return webView;
        }
    }
}
