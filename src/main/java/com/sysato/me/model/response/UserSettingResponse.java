/*
 * Wraps a UserSetting as the data of a BaseResponse, with a plain getter and setter.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class UserSettingResponse extends BaseResponse {

    private UserSetting data;

    public UserSetting getData() {
        return data;
    }

    public void setData(UserSetting data) {
        this.data = data;
    }

}
