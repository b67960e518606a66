/*
 * Describes one user's membership in a group: role, status, alias and notification setting. group
 * holds only the group's id, not a Group object, so a caller needing the group must look it up by
 * that id. All fields are read-only.
 */
package com.sysato.me.model.response;

/**
 * A membership of a group as the server sends it.
 */
public class GroupMember implements java.io.Serializable {

    private Long id;
    private UserProfile member;
    private Long group;
    private String alias;
    private Integer group_role;
    private Integer status;
    private Boolean disturb_mode;
    /**
     * msgMode is the only camelCase name here. With no name annotation, the JSON key must be
     * spelled exactly the same way.
     */
    private Integer msgMode;
    private String create_time;
    private String update_time;

    public Long getId() {
        return id;
    }

    public UserProfile getMember() {
        return member;
    }

    public Long getGroup() {
        return group;
    }

    public String getAlias() {
        return alias;
    }

    public Integer getGroup_role() {
        return group_role;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Returns the boxed flag, so an absent disturb_mode gives null rather than false.
     */
    public Boolean isDisturb_mode() {
        return disturb_mode;
    }

    public Integer getMsgMode() {
        return msgMode;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getUpdate_time() {
        return update_time;
    }
}
