/*
 * Describes a user for the whole app: the same class serves friends, group owners, authors and the
 * logged-in user. Gson maps each snake_case key named in @SerializedName to its camelCase field,
 * and fields without the annotation use their own name as the key. Only id, nickname, avatarUrl
 * and role have setters, so local edits are limited to those.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * A user as the server sends it.
 */
public class UserProfile implements java.io.Serializable {

    /**
     * id is a primitive long, so a missing id reads as 0, while the other numbers and flags are
     * boxed and read as null.
     */
    private long id;
    private String nickname;
    /**
     * Renaming an annotated field keeps its key, but renaming an unannotated field such as
     * nickname or email changes the key it reads.
     */
    @SerializedName("avatar_url")
    private String avatarUrl;
    @SerializedName("phone_num")
    private String phoneNum;
    private String email;
    private String birthday;
    private Integer gender;
    private String description;
    private String address;
    private String location;
    private Integer role;
    @SerializedName("account_info")
    private String accountInfo;
    @SerializedName("follower_count")
    private Integer followerCount;
    /**
     * friendStatus is the caller's relation to this user as the server reports it, and is null
     * when omitted.
     */
    @SerializedName("friend_status")
    private Integer friendStatus;
    /**
     * followed has no annotation, so its key is the field name itself.
     */
    private Boolean followed;
    @SerializedName("first_login")
    private Boolean firstLogin;
    @SerializedName("password_inited")
    private Boolean passwordInited;
    /**
     * The binding flags are Boolean, so isQQBinded and the others return null when the key is
     * absent. Unboxing that in a condition throws NullPointerException; compare with Boolean.TRUE
     * instead.
     */
    @SerializedName("qq_binded")
    private Boolean qqBinded;
    @SerializedName("wechat_binded")
    private Boolean weChatBinded;
    @SerializedName("weibo_binded")
    private Boolean weiboBinded;
    @SerializedName("create_time")
    private String createTime;
    @SerializedName("update_time")
    private String updateTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthday() {
        return birthday;
    }

    public Integer getGender() {
        return gender;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getLocation() {
        return location;
    }

    public Integer getRole() {
        return role;
    }

    public void setRole(Integer role) {
        this.role = role;
    }

    public String getAccountInfo() {
        return accountInfo;
    }

    public Integer getFollowerCount() {
        return followerCount;
    }

    public Integer getFriendStatus() {
        return friendStatus;
    }

    public Boolean isFollowed() {
        return followed;
    }

    public Boolean isFirstLogin() {
        return firstLogin;
    }

    public Boolean isPasswordInited() {
        return passwordInited;
    }

    public Boolean isQQBinded() {
        return qqBinded;
    }

    public Boolean isWeChatBinded() {
        return weChatBinded;
    }

    public Boolean isWeiboBinded() {
        return weiboBinded;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
