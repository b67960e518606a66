/*
 * Serializable record of one bound third-party account. It holds only its type string, which the
 * constructor sets and nothing changes afterward.
 */
package com.sysato.me.model.response;

import java.io.Serializable;

/**
 * One third-party account bound to the user: type "0" is WeChat and "1" is QQ.
 */
public class BindAccountInfo implements Serializable {

    private static final long serialVersionUID = 6902718834610722517L;

    private String type;

    public BindAccountInfo(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
