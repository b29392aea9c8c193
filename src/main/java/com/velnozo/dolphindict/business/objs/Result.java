/*
 * Holds one decoded API reply, and Gson fills its fields directly. parse keeps the payload's type
 * through TypeToken, while isOk(String) reads only code and leaves data untyped.
 */
package com.velnozo.dolphindict.business.objs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * The API's reply: code 0 means success, msg carries the server's message, data the payload.
 */
public class Result<T> {
    /**
     * A reply without "code" leaves it at 0, so that reply counts as ok.
     */
    private int code;
    private String msg;
    private T data;

    public Result() {
    }

    public Result(T data) {
        this.data = data;
    }

    public boolean isOk() {
        return code == 0;
    }

    /**
     * False for an error reply and for text that is no Result at all.
     */
    public static boolean isOk(String json) {
        try {
            // Gson gives null for empty text, and calling isOk on null lands in the catch, so ""
            // yields false.
            return new Gson().fromJson(json, Result.class).isOk();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses a reply whose data is of the given type.
     */
    public static <T> Result<T> parse(String json, Type dataType) {
        return new Gson().fromJson(json, TypeToken.getParameterized(Result.class, dataType).getType());
    }

    /**
     * Returns this when ok, otherwise throws an Exception carrying the server's message.
     */
    public Result<T> orThrow() throws Exception {
        if (!isOk()) {
            // msg is null when the reply had none, and the exception then has no message.
            throw new Exception(msg);
        }
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
