/*
 * Wraps a PublishInfo as chat message content, built either from an object or from a JSON string.
 * It turns the publish type into a short localized label for display and can hand back the share
 * JSON of the wrapped info.
 */
package com.sysato.me.chat.message;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.PublishInfo;

import java.io.Serializable;

public class PublishContent implements MessageContent, Serializable {

    private static final long serialVersionUID = 4563810461507772960L;

    private PublishInfo publishInfo;

    public PublishContent(PublishInfo publishInfo) {
        this.publishInfo = publishInfo;
    }

    public PublishContent(String publishJsonStr) {
        this.publishInfo = PublishInfo.publishInfoFromPublishJsonStr(publishJsonStr);
    }

    public PublishInfo getPublishInfo() {
        return publishInfo;
    }

    @Override
    public String getDisplayText(Context context, boolean forSummary) {

        // With no info, both methods fall back: display text is empty here, and getShareObjJsonStr
        // returns null.
        if (publishInfo == null) {
            return "";
        }

        String resStr = "";
        int type = publishInfo.getType();
        int resId = -1;

        // Only types 2, 3 and 4 have a label; any other type leaves resId at -1, so the method
        // returns "". forSummary has no effect on the result.
        switch (type) {
            case 2:
                resId = R.string.msg_thread_share_blog;
                break;
            case 3:
                resId = R.string.msg_thread_share_vote;
                break;
            case 4:
                resId = R.string.msg_thread_share_activity;
                break;
            default:
                break;
        }

        if (resId != -1) {
            resStr = context.getString(resId);
        }

        return resStr;
    }

    public String getShareObjJsonStr() {
        return publishInfo != null ? publishInfo.toShareObjJsonStr() : null;
    }

}
