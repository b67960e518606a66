// Stand-in for UMeng social SDK (com.umeng.socialize): its error type.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {

    public SocializeException(String message) {
        super(message);
    }
}
