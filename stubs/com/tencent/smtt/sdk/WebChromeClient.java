// Stand-in for the Tencent X5 browser's WebChromeClient (com.tencent.smtt.sdk), not served: the system
// chrome client, handing each event on to the X5-typed method the app overrides.
package com.tencent.smtt.sdk;

import android.net.Uri;
import android.os.Message;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;

public class WebChromeClient extends android.webkit.WebChromeClient {

    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }

    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
    }

    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return false;
    }

    /** The file input of old engines; nothing is picked unless the app overrides it. */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMsg.onReceiveValue(null);
    }

    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        return false;
    }

    public abstract static class FileChooserParams {
    }

    // The system engine's calls, handed on.

    @Override
    public void onProgressChanged(android.webkit.WebView view, int newProgress) {
        onProgressChanged((WebView) view, newProgress);
    }

    @Override
    public void onReceivedTitle(android.webkit.WebView view, String title) {
        onReceivedTitle((WebView) view, title);
    }

    @Override
    public void onShowCustomView(View view, final android.webkit.WebChromeClient.CustomViewCallback callback) {
        onShowCustomView(view, (IX5WebChromeClient.CustomViewCallback) callback::onCustomViewHidden);
    }

    @Override
    public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        resultMsg.obj = new WebView.WebViewTransport(resultMsg);
        return onCreateWindow((WebView) view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public boolean onShowFileChooser(android.webkit.WebView view, final android.webkit.ValueCallback<Uri[]> callback,
                                     android.webkit.WebChromeClient.FileChooserParams params) {
        return onShowFileChooser((WebView) view, callback::onReceiveValue, new FileChooserParams() {
        });
    }
}
