// Stand-in for the Tencent X5 browser's WebResourceRequest (com.tencent.smtt.export.external.interfaces),
// not served: the request of the system engine.
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

public interface WebResourceRequest {
    Uri getUrl();
}
