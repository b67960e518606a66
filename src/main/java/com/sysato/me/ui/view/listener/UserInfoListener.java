/*
 * Receives the updated UserInfo when user information changes.
 */
package com.sysato.me.ui.view.listener;

import com.sysato.me.model.vo.UserInfo;

public interface UserInfoListener {

    public void onUserInfoUpdated(UserInfo userInfo);
}
