/*
 * An RxJava observer that passes each emitted value to onSuccess and sorts errors into server
 * failures or exception reasons, which subclasses override. When built with a CompositeDisposable,
 * it adds its subscription there so the owner can dispose it; the no-argument form keeps nothing.
 */
package com.meltatec.NSSA.base;

import com.google.gson.JsonParseException;

import org.json.JSONException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.ParseException;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * 请求结果的统一处理：成功走onSuccess，服务端返回错误码走onFailure(错误内容)，
 * 网络或解析异常走onException（默认交给onFailure("")）
 */
public class BaseObserver<T> implements Observer<T> {

    private final CompositeDisposable presenter;

    public BaseObserver(CompositeDisposable presenter) {
        this.presenter = presenter;
    }

    public BaseObserver() {
        this(null);
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (presenter != null) {
            presenter.add(d);
        }
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        // HTTP errors are checked first. The error body text goes to onFailure, or the exception
        // message when the body is missing or cannot be read.
        if (e instanceof HttpException) {
            String error = e.getMessage();
            try {
                ResponseBody body = ((HttpException) e).response().errorBody();
                if (body != null) {
                    error = body.string();
                }
            } catch (IOException ignored) {
            }
            onFailure(error);
        } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
            onException(ExceptionReason.CONNECT_ERROR);
        } else if (e instanceof InterruptedIOException) {
            // InterruptedIOException also covers socket timeouts, so both connect and read
            // timeouts arrive here.
            onException(ExceptionReason.CONNECT_TIMEOUT);
        } else if (e instanceof JsonParseException || e instanceof JSONException || e instanceof ParseException) {
            onException(ExceptionReason.PARSE_ERROR);
        } else {
            onException(ExceptionReason.UNKNOWN_ERROR);
        }
    }

    @Override
    public void onComplete() {
    }

    public void onSuccess(T t) {
    }

    /**
     * @param error 服务端返回的错误内容
     */
    public void onFailure(String error) {
    }

    /**
     * The default discards the reason and calls onFailure with an empty string, so a subclass that
     * overrides only onFailure sees network and parse errors as empty text.
     */
    public void onException(ExceptionReason reason) {
        onFailure("");
    }

    public enum ExceptionReason {
        CONNECT_ERROR("连接错误"),
        CONNECT_TIMEOUT("连接超时"),
        PARSE_ERROR("解析数据失败"),
        UNKNOWN_ERROR("未知错误");

        private final String text;

        ExceptionReason(String text) {
            this.text = text;
        }

        /**
         * Returns the display text given to the constant instead of its name.
         */
        @Override
        public String toString() {
            return text;
        }
    }
}
