/*
 * Holds the common response envelope. Deserialization fills its fields, which are only read
 * through the getters.
 */
package com.meltatec.NSSA.model;

/**
 * 服务端统一返回格式 {code, message, datas}
 */
public class BaseModels<T> {
    private int code;
    private String message;
    private T datas;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getDatas() {
        return datas;
    }
}
