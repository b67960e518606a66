/*
 * Plain holder for two nullable integers, type and action, which can be read through the public
 * fields and written through the setters.
 */
package com.sysato.me.model.response;

public class ServerPushBody {

    public Integer type;
    public Integer action;

    public void setType(Integer type) {
        this.type = type;
    }

    public void setAction(Integer action) {
        this.action = action;
    }
}
