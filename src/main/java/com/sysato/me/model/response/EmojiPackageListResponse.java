/*
 * List response whose JSON data key Gson reads into the emojiPackages list of WZEmojiPackage.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.model.response.base.BaseListResponse;
import com.sysato.me.model.vo.WZEmojiPackage;

import java.util.List;

public class EmojiPackageListResponse extends BaseListResponse {

    @SerializedName("data") public List<WZEmojiPackage> emojiPackages;
}
