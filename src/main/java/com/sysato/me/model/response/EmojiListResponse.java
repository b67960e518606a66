/*
 * List response whose JSON data key is read by Gson into the emojis list of WZEmoji.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.model.response.base.BaseListResponse;
import com.sysato.me.model.vo.WZEmoji;

import java.util.List;

public class EmojiListResponse extends BaseListResponse {

    @SerializedName("data") public List<WZEmoji> emojis;
}
