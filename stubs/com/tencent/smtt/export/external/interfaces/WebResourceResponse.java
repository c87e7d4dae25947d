// Stand-in for the Tencent X5 browser's WebResourceResponse (com.tencent.smtt.export.external.interfaces),
// not served: the system engine's response, keeping its status code even when it has no reason phrase.
package com.tencent.smtt.export.external.interfaces;

import java.io.InputStream;
import java.util.Map;

public class WebResourceResponse extends android.webkit.WebResourceResponse {
    private final int statusCode;

    public WebResourceResponse(String mimeType, String encoding, int statusCode, Map<String, String> responseHeaders,
                               InputStream data) {
        super(mimeType, encoding, data);
        this.statusCode = statusCode;
        setResponseHeaders(responseHeaders);
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }
}
