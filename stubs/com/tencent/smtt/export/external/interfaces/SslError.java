// Stand-in for the Tencent X5 browser's SslError (com.tencent.smtt.export.external.interfaces), not served.
package com.tencent.smtt.export.external.interfaces;

public interface SslError {
}
