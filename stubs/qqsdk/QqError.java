package qqsdk;

/**
 * Stand-in for the Tencent QQ open SDK's UiError, not served: the error handed to
 * {@link QqCallback#onError}.
 */
public class QqError {
    public final int errorCode;
    public final String errorMessage;
    public final String errorDetail;

    public QqError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
