/*
 * Wraps one integer status code and answers exact-equality checks against 501, 502 and 503; any
 * other code, such as 504, makes all three false.
 */
package com.sysato.me.receiver;

public class StatusCodeChecker {

    private int statusCode;

    public StatusCodeChecker(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isStatus502() {
        return (statusCode == 502);
    }

    public boolean isStatus501() {
        return (statusCode == 501);
    }

    public boolean isStatus503() {
        return (statusCode == 503);
    }

}
