/*
 * Maps the JSON data key to a single WZEmojiPackage in the emojiPackage field.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.model.response.base.BaseResponse;
import com.sysato.me.model.vo.WZEmojiPackage;

public class EmojiPackageResponse extends BaseResponse {

    @SerializedName("data") public WZEmojiPackage emojiPackage;
}
