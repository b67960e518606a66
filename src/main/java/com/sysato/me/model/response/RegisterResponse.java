/*
 * Carries the RegisterUserInfo that comes back from registration, as the data field of a
 * BaseResponse.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class RegisterResponse extends BaseResponse {

    private RegisterUserInfo data;

    public RegisterUserInfo getData() {
        return data;
    }

    public void setData(RegisterUserInfo data) {
        this.data = data;
    }

}
