/*
 * Callback contract for friendship results, deletions and acceptances, and for blocking or
 * unblocking a user; every method except onFriendDeleted returns a boolean.
 */
package com.sysato.me.receiver;

import com.sysato.me.model.response.FriendShip;
import com.sysato.me.model.vo.UserInfo;

public interface FriendListener {
    public boolean onFriendResult(boolean accept, FriendShip friendShip);
    public void onFriendDeleted(FriendShip friendShip);
    public boolean onFriendAccepted(FriendShip friendShip);

    public boolean onUserBlocked(UserInfo userInfo);
    public boolean onUserUnblocked(UserInfo userInfo);
}
