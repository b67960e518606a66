/*
 * A serializable check-in record for an activity. It is built either by the createActivityCheckIn
 * factory, which sets only the activity id for a check-in not yet submitted, or from an
 * ActivityCheckIn server response, which fills every field. Null values are kept in boxed fields.
 * Primitive getters turn null into -1, false or 0, and the *Obj getters return the raw value.
 */
package com.sysato.me.model.vo;

import com.sysato.me.model.response.ActivityCheckIn;

import java.io.Serializable;

public class WZActivityCheckIn implements Serializable {
	private static final long serialVersionUID = -8390034618938663903L;

	private Long id;
	
	private Boolean status;
	
	private Boolean isCheckedIn;
	
	private String code;
	
	private String reason;
	
	private String createTime;
	
	private Integer signedCount;
	
	private UserInfo author;
	
	private Long activityID;
	
	/**
	 * Produces an otherwise blank check-in tied to one activity. Only activityID is set, so id,
	 * status, code and the other fields stay null until filled.
	 */
	public static WZActivityCheckIn createActivityCheckIn(PublishInfo activity) {
		if (null == activity) {
			// A null activity is rejected up front with an explicit message rather than failing on
			// getId.
			throw new NullPointerException("Activity info should not null");
		}
		
		WZActivityCheckIn checkIn = new WZActivityCheckIn();
		
		checkIn.activityID = activity.getId();
		return checkIn;
	}
	
	/**
	 * Private, so outside code must go through the factory or the response constructor.
	 */
	private WZActivityCheckIn() {
		
	}
	
	public WZActivityCheckIn(ActivityCheckIn activityCheckin) {
		this.id = activityCheckin.id;
		this.status = activityCheckin.status;
		// The response's signed flag becomes isCheckedIn.
		this.isCheckedIn = activityCheckin.signed;
		this.code = activityCheckin.code;
		this.reason = activityCheckin.reason;
		this.createTime = activityCheckin.create_time;
		this.setSignedCount(activityCheckin.signed_count);
		
		// The author stays null when the response has none. Otherwise its profile is wrapped
		// through the UserInfo(UserProfile) constructor.
		if(null != activityCheckin.author) {
			this.author = new UserInfo(activityCheckin.author);
		}
	
		this.activityID = activityCheckin.activity_id;
	}

	public long getId() {
		// An unset id reads as -1. getIdObj returns the raw null.
		return (null == id) ? -1 : id;
	}

	public Long getIdObj() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean getStatus() {
		return (null == status) ? false : status;
	}

	public Boolean getStatusObj() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public boolean getIsCheckedIn() {
		return (null == isCheckedIn) ? false : isCheckedIn;
	}

	public Boolean getIsCheckedInObj() {
		return isCheckedIn;
	}

	public void setIsCheckedIn(Boolean isCheckedIn) {
		this.isCheckedIn = isCheckedIn;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	/**
	 * An unset count reads as 0.
	 */
	public int getSignedCount() {
		return (null == signedCount) ? 0 : signedCount;
	}

	public Integer getSignedCountObj() {
		return signedCount;
	}

	public void setSignedCount(Integer signedCount) {
		this.signedCount = signedCount;
	}

	public UserInfo getAuthor() {
		return author;
	}

	public void setAuthor(UserInfo author) {
		this.author = author;
	}

	public long getActivityID() {
		// Same -1 sentinel for an unset activity id.
		return (null == activityID) ? -1 : activityID;
	}

	public Long getActivityIDObj() {
		return activityID;
	}

	public void setActivityID(Long activityID) {
		this.activityID = activityID;
	}
}
