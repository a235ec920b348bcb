package com.ralbelor.api.models;

import android.text.TextUtils;

/**
 * The server's reply envelope: "success", the payload in "data", and on failure "error" and/or
 * "message". The registration calls also carry "organization" and "user".
 * Java (not Kotlin) so that Kotlin callers can write both it.isOk and it.isOk().
 */
public class ApiResponse<T> {

    public boolean success;
    public T data;
    public String error;
    public String message;
    public Organization organization;
    public User user;

    public boolean isOk() {
        return success;
    }

    public T getData() {
        return data;
    }

    /**
     * The error text, else the message, else "".
     */
    public String getErrorMessage() {
        if (!TextUtils.isEmpty(error)) {
            return error;
        }
        return message != null ? message : "";
    }
}
