/*
 * Presents a shared user card as a chat target backed by a stored UserInfo snapshot.
 */
package com.sysato.me.chat.message;

import com.sysato.me.data.friend.FriendManager;
import com.sysato.me.model.vo.UserInfo;

public class UserCardContent extends ChatTarget {

    private UserInfo user;

    public UserCardContent(UserInfo user1) {
        this.user = user1;
    }

    @Override
    public long getId() {
        return user.getUserId();
    }

    @Override
    public String getName() {

        // The name comes from FriendManager's current record for the same user id when one exists,
        // else from the snapshot; id and thumbnail always use the snapshot.
        UserInfo user2 = FriendManager.getInstance().getUserInfo(user.getUserId());
        if (user2 != null) {
            return user2.getDisplayName();
        }

        return user.getDisplayName();
    }

    @Override
    public String getThumbnailUrl() {
        return user.getThumbnailUrl();
    }

    @Override
    public Object getSource() {
        return user;
    }

}
