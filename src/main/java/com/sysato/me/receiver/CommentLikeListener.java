/*
 * Callback contract for new comments and likes, each returning a boolean.
 */
package com.sysato.me.receiver;

import com.sysato.me.model.response.CommentObject;
import com.sysato.me.model.response.LikeObject;

public interface CommentLikeListener {
    public boolean onComment(CommentObject comment);
    public boolean onLike(LikeObject like);
}
