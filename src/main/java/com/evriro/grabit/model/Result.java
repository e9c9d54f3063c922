package com.evriro.grabit.model;

/**
 * Outcome of one step: code 200 means success, msg carries the error text and data the value.
 * ok and error are generic so that new Result<>().ok(path) fits any Result<T> return type.
 */
public class Result<T> {
    private int code;
    private String msg;
    private T data;

    public <E> Result<E> ok() {
        return ok(null);
    }

    public <E> Result<E> ok(E data) {
        Result<E> result = new Result<>();
        result.code = 200;
        result.msg = "success";
        result.data = data;
        return result;
    }

    public <E> Result<E> error(String msg) {
        Result<E> result = new Result<>();
        result.code = 500;
        result.msg = msg;
        return result;
    }

    public boolean success() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
