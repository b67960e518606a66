/*
 * Holds one friend relation as read from the server: the friend's profile, the request's state and
 * message, the caller's alias and the notification setting. All fields are read-only and filled
 * only by deserialization.
 */
package com.sysato.me.model.response;

/**
 * A friend relation as the server sends it: the friend, the state of the request, the alias and
 * the request's message.
 */
public class FriendShip {

    private Long id;
    private UserProfile friend;
    /**
     * status and the other boxed fields are null when the server omits them, and unboxing one
     * directly throws NullPointerException.
     */
    private Integer status;
    private String alias;
    private String comment;
    private Boolean disturb_mode;
    /**
     * Times stay as the server's strings; nothing in this class parses them.
     */
    private String create_time;
    private String update_time;

    public Long getId() {
        return id;
    }

    public UserProfile getFriend() {
        return friend;
    }

    public Integer getStatus() {
        return status;
    }

    public String getAlias() {
        return alias;
    }

    public String getComment() {
        return comment;
    }

    public Boolean isDisturb_mode() {
        return disturb_mode;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getUpdate_time() {
        return update_time;
    }
}
