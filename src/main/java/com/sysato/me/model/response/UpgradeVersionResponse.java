/*
 * Holds an UpgradeVersion as data. Note that it is read through getVersionInfo, not through a
 * getData accessor.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class UpgradeVersionResponse extends BaseResponse {

    private UpgradeVersion data;

    public UpgradeVersion getVersionInfo() {
        return data;
    }

    public void setData(UpgradeVersion data) {
        this.data = data;
    }

}
