/*
 * Holds one sign-up entry for the UI. It is built from the SignUpUser server response by
 * converting its user to UserInfo and collapsing the numeric status into a signed flag. The
 * primitive getters replace null with -1 or false, while the *Obj getters keep the null.
 */
package com.sysato.me.model.vo;

import com.sysato.me.model.response.SignUpUser;

public class WZSignupUser {

    private Long id;
    private UserInfo user;
    private String createTime;
    private Boolean signed;

    public WZSignupUser() {
    }

    /**
     * signUpUser must not be null. The user field stays null when the response has no user.
     */
    public WZSignupUser(SignUpUser signUpUser) {
        this.id = signUpUser.id;
        if (signUpUser.user != null) {
            this.user = new UserInfo(signUpUser.user);
        }
        this.createTime = signUpUser.create_time;
        // Only status 1 counts as signed. A null or any other value gives false, so signed is
        // never null after this constructor.
        this.signed = signUpUser.status != null && signUpUser.status.intValue() == 1;
    }

    public long getId() {
        return id == null ? -1 : id.longValue();
    }

    public Long getIdObj() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * Unboxes with false as the default when signed was never set.
     */
    public boolean getSigned() {
        return signed == null ? false : signed;
    }

    public Boolean getSignedObj() {
        return signed;
    }

    public void setSigned(Boolean signed) {
        this.signed = signed;
    }
}
