/*
 * Gives every answer a meta block that callers never see as null, because getMeta creates an empty
 * Meta when the server sent none. Subclasses add their own data field beside it.
 */
package com.sysato.me.model.response.base;

/**
 * Every answer of the server carries a meta block with its code; the subclasses read "data".
 */
public class BaseResponse {

    private Meta meta;

    public Meta getMeta() {
        if (meta == null) {
            // An empty Meta has code 0, so isSuccessed is false for an answer with no meta.
            meta = new Meta();
        }
        return meta;
    }

    public static class Meta {

        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        /**
         * The codes of success are those of HTTP (2xx).
         */
        public boolean isSuccessed() {
            // For example, 200 and 204 pass, while 199, 300 and 0 fail.
            return code >= 200 && code < 300;
        }
    }
}
