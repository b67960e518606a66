/*
 * Base content for messages that carry a WZMediaFile, extended by the image and voice message
 * classes. Its display text is chosen from the media's type code, not from the subclass.
 */
package com.sysato.me.chat.message;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.WZMediaFile;

import java.io.Serializable;

public class MediaMessage implements MessageContent, Serializable {

    private static final long serialVersionUID = -3885727145922468441L;

    protected WZMediaFile media;

    public MediaMessage(WZMediaFile media) {
        this.media = media;
    }

    public WZMediaFile getMedia() {
        return media;
    }

    /**
     * Null media gives an empty string. When isSent is true, type 0 gets an image label, type 2 a
     * voice label and other types an empty string. When isSent is false, type 0 gets an image
     * label and every other type a voice label.
     */
    @Override
    public String getDisplayText(Context context, boolean isSent) {
        String result;

        if (media == null) {
            result = "";
        } else {
            if (isSent) {
                if (media.getType() == 0) {
                    result = context.getString(R.string.msg_thread_receive_image_content);
                } else if (media.getType() == 2) {
                    result = context.getString(R.string.msg_thread_receive_voice_content);
                } else {
                    result = "";
                }
            } else {
                if (media.getType() == 0) {
                    result = context.getString(R.string.msg_thread_send_image_content);
                } else {
                    result = context.getString(R.string.msg_thread_send_voice_content);
                }
            }
        }

        return result;
    }

}
