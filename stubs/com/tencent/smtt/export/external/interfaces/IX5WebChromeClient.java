// Stand-in for the Tencent X5 browser's IX5WebChromeClient (com.tencent.smtt.export.external.interfaces),
// not served: only its full-screen callback.
package com.tencent.smtt.export.external.interfaces;

public interface IX5WebChromeClient {
    interface CustomViewCallback {
        void onCustomViewHidden();
    }
}
