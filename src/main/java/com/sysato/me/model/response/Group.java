package com.sysato.me.model.response;

import com.sysato.me.model.vo.WZMediaFile;

import java.util.ArrayList;

/**
 * A group as the server sends it; member_info is the current user's membership in it.
 */
public class Group {

    private Long id;
    private String name;
    private String group_type;
    private String icon_url;
    private String description;
    private Integer max_member;
    private Integer member_count;
    private UserProfile owner;
    private GroupMember member_info;
    private Boolean apply_mode;
    private ArrayList<WZMediaFile> image_desc;
    private String create_time;
    private String update_time;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The server sends the type as a number or its decimal text.
     */
    public Integer getGroup_type() {
        if (group_type == null || group_type.length() == 0) {
            return null;
        }
        return Integer.valueOf(group_type);
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getMax_member() {
        return max_member;
    }

    public void setMax_member(Integer max_member) {
        this.max_member = max_member;
    }

    public Integer getMember_count() {
        return member_count;
    }

    public void setMember_count(Integer member_count) {
        this.member_count = member_count;
    }

    public UserProfile getOwner() {
        return owner;
    }

    public GroupMember getMember_info() {
        return member_info;
    }

    public Boolean isApply_mode() {
        return apply_mode;
    }

    public void setApply_mode(Boolean apply_mode) {
        this.apply_mode = apply_mode;
    }

    public ArrayList<WZMediaFile> getImage_desc() {
        return image_desc;
    }

    public void setImage_desc(ArrayList<WZMediaFile> image_desc) {
        this.image_desc = image_desc;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }
}
