// Stand-in for the Tencent X5 browser's WebViewClient (com.tencent.smtt.sdk), not served: the system
// client, handing each event on to the X5-typed method the app overrides.
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

public class WebViewClient extends android.webkit.WebViewClient {

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return null;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    // The system engine's calls, handed on.

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        return shouldOverrideUrlLoading((WebView) view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
        return shouldOverrideUrlLoading((WebView) view, request(request));
    }

    @Override
    public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view,
                                                                    android.webkit.WebResourceRequest request) {
        return shouldInterceptRequest((WebView) view, request(request));
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        onPageStarted((WebView) view, url, favicon);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        onPageFinished((WebView) view, url);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        onReceivedError((WebView) view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpError(android.webkit.WebView view, android.webkit.WebResourceRequest request,
                                    android.webkit.WebResourceResponse response) {
        // The copy shares the system response's data stream rather than reading it.
        onReceivedHttpError((WebView) view, request(request), new WebResourceResponse(response.getMimeType(),
                response.getEncoding(), response.getStatusCode(), response.getResponseHeaders(), response.getData()));
    }

    @Override
    public void onReceivedSslError(android.webkit.WebView view, final android.webkit.SslErrorHandler handler,
                                   android.net.http.SslError error) {
        // The SslError handed on is empty, so the app's override cannot read the error's type,
        // certificate or URL as it can with the X5 SslError.
        onReceivedSslError((WebView) view, handler::cancel, new SslError() {
        });
    }

    /**
     * The wrapped request keeps only the URL. Its method, headers and main-frame flag, which the
     * X5 WebResourceRequest exposes, are dropped.
     */
    private static WebResourceRequest request(final android.webkit.WebResourceRequest request) {
        final Uri url = request.getUrl();
        return () -> url;
    }
}
