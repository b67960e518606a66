/*
 * Serializable client model of a chat group, built from the server's Group response either
 * directly or by parsing its JSON. It is turned back into Group JSON for sharing. Boxed fields
 * stay null when a value was not supplied. The primitive getters substitute defaults (-1 id, 0
 * counts, TEMPORARY type, false review flag), while the *Obj getters return the raw null. clone
 * gives a copy whose owner and media entries are cloned as well.
 */
package com.sysato.me.model.vo;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.sysato.me.config.ImageSizePolicy;
import com.sysato.me.model.response.Group;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupInfo implements Serializable {

	private static final long serialVersionUID = -5191219723729723198L;
	
	/**
	 * Maps the integer group type used in server data to an enum; value() gives that integer back.
	 */
	public enum GroupType {
		
		TEMPORARY(0),
		COMMON(1),
		ACTIVITY(2);

		int vaule;
		
		private GroupType(int value) {
			
			vaule = value;
		}
		
		public int value() {
			
			return vaule;
		}
		
		/**
		 * Any number outside 0 to 2 falls back to TEMPORARY instead of throwing, so 5 gives
		 * TEMPORARY. This overload takes an int, unlike the generated Enum valueOf(String).
		 */
		public static GroupType valueOf(int value) {
			
			GroupType type = TEMPORARY;
			
			switch (value) {
			case 0:
				type = TEMPORARY;
				break;
				
			case 1:
				type = COMMON;
				break;
				
			case 2:
				type = ACTIVITY;
				break;

			default:
				type = TEMPORARY;
				break;
			}
			
			return type;
		}
	}
	
	//field
	private Long id;
	private UserInfo owner;
	private String name;
	private Integer type;
	private String icon;
	private String description;
	private Integer maxMember;
	private Integer memberCount;
	private ArrayList<WZMediaFile> imageDesc;
	private String createTime;
	private String updateTime;
	private Boolean groupReviewOn;

	/**
	 * Returns null for null or empty text. Otherwise Gson maps the JSON to a Group and the
	 * constructor copies it.
	 */
	public static GroupInfo getGroupInfoFromServerGroupJSON(String groupInfoStr) {

		GroupInfo groupInfo = null;

		if (!TextUtils.isEmpty(groupInfoStr)) {

			Gson gson = new Gson();
			Group group = gson.fromJson(groupInfoStr, Group.class);
			groupInfo = new GroupInfo(group);
		}

		return groupInfo;
	}

	public GroupInfo() {}

	/**
	 * Copies each response field as is, and groupReviewOn takes the response's apply_mode flag.
	 * The owner is wrapped in a new UserInfo only when the response has one, so owner may stay
	 * null.
	 */
	public GroupInfo(Group group) {

		this.id = group.getId();
		this.name = group.getName();
		this.type = group.getGroup_type();
		this.icon = group.getIcon_url();
		this.description = group.getDescription();
		this.maxMember = group.getMax_member();
		this.memberCount = group.getMember_count();
		if (group.getOwner() != null) {

			this.owner = new UserInfo(group.getOwner());
		}
		this.createTime = group.getCreate_time();
		this.updateTime = group.getUpdate_time();
		this.imageDesc = group.getImage_desc();
		this.groupReviewOn = group.isApply_mode();
	}

	/**
	 * Fields that are null stay null in the copy. The owner and every media entry are cloned into
	 * a newly built list, while boxed numbers and strings are immutable, so sharing them carries
	 * no mutable state.
	 */
	@Override
	public GroupInfo clone() {

		GroupInfo groupInfo = new GroupInfo();

		if (id != null) {

			groupInfo.id = id;
		}

		if (owner != null) {

			groupInfo.owner = owner.clone();
		}

		if (name != null) {

			groupInfo.name = String.valueOf(name);
		}

		if (type != null) {

			groupInfo.type = type;
		}

		if (icon != null) {

			groupInfo.icon = String.valueOf(icon);
		}

		if (description != null) {

			groupInfo.description = String.valueOf(description);
		}

		if (maxMember != null) {

			groupInfo.maxMember = maxMember;
		}

		if (memberCount != null) {

			groupInfo.memberCount = memberCount;
		}

		if (imageDesc != null) {

			groupInfo.imageDesc = new ArrayList<WZMediaFile>();

			for (WZMediaFile mediaFile : imageDesc) {

				groupInfo.imageDesc.add(mediaFile.clone());
			}
		}

		if (createTime != null) {

			groupInfo.createTime = String.valueOf(createTime);
		}

		if (updateTime != null) {

			groupInfo.updateTime = String.valueOf(updateTime);
		}

		if (groupReviewOn != null) {

			groupInfo.groupReviewOn = groupReviewOn;
		}

		return groupInfo;
	}

	/**
	 * Builds a Group from the current fields and serializes it with Gson. The type is written as
	 * its decimal text, so 2 becomes "2"; a null type is left unset, and the owner is not written
	 * at all.
	 */
	public String toShareObjJsonStr() {

		Group group = new Group();

		group.setId(id);
		group.setApply_mode(groupReviewOn);
		group.setCreate_time(createTime);
		group.setDescription(description);
		if (type != null) {

			group.setGroup_type(String.valueOf(type));
		}
		group.setIcon_url(icon);
		group.setImage_desc(imageDesc);
		group.setMax_member(maxMember);
		group.setMember_count(memberCount);
		group.setName(name);
		group.setUpdate_time(updateTime);

		Gson gson = new Gson();
		String jsonStr = gson.toJson(group);

		return jsonStr;
	}

	/**
	 * -1 stands for an id that was never set.
	 */
	public long getId() {

		return (id == null) ? -1 : id;
	}

	public Long getIdObj() {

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
	 * A missing type reads as TEMPORARY, and unknown codes map to TEMPORARY as well.
	 */
	public GroupType getType() {

		return (type == null) ? GroupType.TEMPORARY : GroupType.valueOf(type);
	}

	public Integer getTypeObj() {

		return type;
	}

	public void setType(Integer type) {

		this.type = type;
	}

	/**
	 * Runs the raw icon value through ImageSizePolicy.buildAvatarUrl; getIcon returns the
	 * unconverted value.
	 */
	public String getThumbnailUrl() {

		String imageUrl = new ImageSizePolicy().buildAvatarUrl(icon);
		return imageUrl;
	}

	public String getIcon() {

		return icon;
	}

	public void setIcon(String icon) {

		this.icon = icon;
	}

	public String getDescription() {

		return description;
	}

	public void setDescription(String description) {

		this.description = description;
	}

	/**
	 * 0 when the maximum was never set.
	 */
	public int getMaxMember() {

		return (maxMember == null) ? 0 : maxMember;
	}

	public Integer getMaxMemberObj() {

		return maxMember;
	}

	public void setMaxMember(Integer maxMember) {

		this.maxMember = maxMember;
	}

	public int getMemberCount() {

		return (memberCount == null) ? 0 : memberCount;
	}

	public Integer getMemberCountObj() {

		return memberCount;
	}

	public void setMemberCount(Integer memberCount) {

		this.memberCount = memberCount;
	}

	public UserInfo getOwner() {

		return owner;
	}

	public void setOwner(UserInfo owner) {

		this.owner = owner;
	}

	public String getCreateTime() {

		return createTime;
	}

	public void setCreateTime(String createTime) {

		this.createTime = createTime;
	}

	public String getUpdateTime() {

		return updateTime;
	}

	public void setUpdateTime(String updateTime) {

		this.updateTime = updateTime;
	}

	public ArrayList<WZMediaFile> getImageDesc() {

		return imageDesc;
	}

	public void setImageDesc(ArrayList<WZMediaFile> imageDesc) {

		this.imageDesc = imageDesc;
	}

	/**
	 * Creates the list on first use and skips a file already in it as judged by
	 * WZMediaFile.equals, so adding the same file twice keeps one entry.
	 */
	public void addMedia(WZMediaFile mediaFile) {

		if (imageDesc == null) {

			imageDesc = new ArrayList<WZMediaFile>();
		}

		if (!imageDesc.contains(mediaFile)) {

			imageDesc.add(mediaFile);
		}
	}

	/**
	 * An unset review flag reads as false.
	 */
	public boolean isGroupReviewOn() {

		return groupReviewOn == null ? false : groupReviewOn;
	}

	public Boolean getGroupReviewOn() {
		return groupReviewOn;
	}

	public void setGroupReviewOn(Boolean groupReviewOn) {

		this.groupReviewOn = groupReviewOn;
	}
}
