package qqsdk;

/**
 * Stand-in for the Tencent QQ open SDK's IUiListener, not served: the result callback of a QQ
 * sign-in, user-info or share request.
 */
public interface QqCallback {
    void onComplete(Object response);

    void onError(QqError error);

    void onCancel();

    void onWarning(int code);
}
