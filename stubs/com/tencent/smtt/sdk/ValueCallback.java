// Stand-in for the Tencent X5 browser's ValueCallback (com.tencent.smtt.sdk), not served: the system one.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
