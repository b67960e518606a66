/*
 * Carries a group's settings, owner, counts and images as the server sends them. Unlike most
 * response models it also has setters, so a group can be built or edited locally. It is
 * Serializable, and Java serialization then needs every non-null field's class, such as
 * WZMediaFile and GroupMember, to be serializable too.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.vo.WZMediaFile;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group as the server sends it. member_info is the caller's own membership, when the server
 * includes it.
 */
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	/**
	 * Stored as an Integer but set from text; see setGroup_type.
	 */
	private Integer group_type;
	private String icon_url;
	private String description;
	/**
	 * max_member and member_count are boxed, so each is null when the server omits it.
	 */
	private Integer max_member;
	private Integer member_count;
	private UserProfile owner;
	private String create_time;
	private String update_time;
	private ArrayList<WZMediaFile> image_desc;
	private Boolean apply_mode;
	/**
	 * member_info has no setter. It is null unless the server sent the caller's own membership.
	 */
	private GroupMember member_info;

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

	public Integer getGroup_type() {
		return group_type;
	}

	/**
	 * The type comes as its decimal text, e.g. "2".
	 */
	public void setGroup_type(String group_type) {
		// Integer.valueOf parses the text, so "2" becomes 2. Null or non-numeric text throws
		// NumberFormatException and leaves the old value in place.
		this.group_type = Integer.valueOf(group_type);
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

	public ArrayList<WZMediaFile> getImage_desc() {
		return image_desc;
	}

	public void setImage_desc(ArrayList<WZMediaFile> image_desc) {
		this.image_desc = image_desc;
	}

	/**
	 * Returns the boxed value, so a missing apply_mode gives null rather than false.
	 */
	public Boolean isApply_mode() {
		return apply_mode;
	}

	public void setApply_mode(Boolean apply_mode) {
		this.apply_mode = apply_mode;
	}

	public GroupMember getMember_info() {
		return member_info;
	}
}
