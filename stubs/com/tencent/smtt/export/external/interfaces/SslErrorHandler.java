// Stand-in for the Tencent X5 browser's SslErrorHandler (com.tencent.smtt.export.external.interfaces),
// not served: cancels the load like the system handler.
package com.tencent.smtt.export.external.interfaces;

public interface SslErrorHandler {
    void cancel();
}
