/*
 * Holds an activity's settings and state as nullable boxed fields copied from a Publish response,
 * with primitive getters that substitute defaults when a field is null. The time checks parse the
 * ISO strings with DateUtils on every call and compare them with the current clock, so the same
 * object can give different answers later. The enrollment field templates are turned into
 * ActivityEnrollInfoItem objects, which member records match by id. Status and ApplyStatus hold
 * int codes, and ActivityProgress is derived from the status and the three times.
 */
package com.sysato.me.model.vo;

import com.google.gson.Gson;
import com.sysato.me.util.DateUtils;
import com.sysato.me.model.response.ActivityExtraField;
import com.sysato.me.model.response.Publish;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityInfo implements Serializable{

    private static final long serialVersionUID = -7770907065789365801L;
    
    /**
     * 活动状态
     */
    public interface Status {
        /** 活动在城市的话题活动列表中 */
        public static final int AVAILABLE = 0;

        /** 活动不在城市的话题活动列表中 */
        public static final int UNAVAILABLE = 1;

        /** 活动已开始 */
        public static final int STARTED = 2;

        /** 活动被取消 */
        public static final int CANCELED = 3;
        
        /** 活动已结束 */
        public static final int ENDED = 4;
    }
    
    /**
     * Its codes are separate from the Status constants: CANCELLED here is 4, while Status.CANCELED
     * is 3, so the two must not be mixed.
     */
    public enum ActivityProgress {
        ENROLLING(0),
        PENDING(1),
        STARTED(2),
        CLOSED(3),
        CANCELLED(4);
        
        private int mValue = 0;
        
        ActivityProgress(int value) {
            mValue = value;
        }
        
        public int value() {
            return mValue;
        }
    }
    
    /**
     * 话题报名状态
     */
    public interface ApplyStatus {
        /** 未参加 */
        public static final int ADDED = 0;

        /** 邀请中 */
        public static final int INVITING = 1;
        
        /** 等待审核通过 */
        public static final int PENDING = 2;
        
        /** 审核未通过 */
        public static final int NOPASSED = 3;
    }
    
    /**
     * 用户是否加入
     */
    private Boolean joined;
    
    /**
     * 报名用户数目
     */
    private Integer joinedCount;
    
    /**
     * 话题状态
     * 
     * @see Status
     */
    private Integer status;
    
    /**
     * 是否可以分享邀请好友(false  不可以, true  可以)
     */
    private Boolean allowInvite;
    
    /**
     * 是否可以推荐到好友(false  不可以, true  可以)
     */
    private Boolean recommendToFriends;
    
    /**
     * 报名是否要审核(false  报名不需要审核, true  报名需要审核)
     */
    private Boolean review;
    
    /**
     * 默认报名是否要审核
     */
    private Boolean originReview;
    
    /**
     * 报名申请状态
     */
    private Integer applyStatus;
    
    /**
     * 活动类型
     */
    private String activityType;
    
    /**
     * 活动人数上限
     */
    private Integer maxCount;
    
    /**
     * 活动开始时间
     */
    private String startTime;
    
    /**
     * 活动结束时间
     */
    private String endTime;
    
    /**
     * 活动报名截止时间
     */
    private String deadline;
    
    /**
     * 活动地址
     */
    private String address;
    
    /**
     * 地址纬度 
     */
    private String latitude;

    /**
     * 地址经度
     */
    private String longitude;
    
    /**
     * 联系方式
     */
    private String phoneNo;
    
    /**
     * 邮箱
     */
    private String email;
    
    /**
     * 话题口令
     */
    private Long joinCode;
    
    /**
     * 话题所关联的群组信息
     */
    private GroupInfo chatGroup;
    
    /**
     * 加入群组成员信息
     */
    private GroupMemberInfo chatGroupMemberInfo;
    
    /**
     * 报名填写信息
     */
    private List<ActivityEnrollInfoItem> enrollInfos;
    
    public ActivityInfo() {
        
    }
    
    /**
     * Copies each Publish value as it is, nulls included. Member info is built only when a chat
     * group exists and is given that group's id; enrollment templates are added in response order.
     */
    public ActivityInfo(Publish publish) {
        this.joined = publish.isJoined();
        this.joinedCount = publish.getJoined_count();
        this.status = publish.getStatus();
        this.allowInvite = publish.isAllow_invite();
        this.recommendToFriends = publish.isRecommend_friends();
        this.review = publish.isCheck_applicant();
        this.originReview = publish.getOrigin_check_applicant();
        this.applyStatus = publish.getApply_status();
        this.activityType = publish.getActivity_type();
        this.maxCount = publish.getMax_count();
        this.startTime = publish.getStart_time();
        this.endTime = publish.getEnd_time();
        this.deadline = publish.getDeadline();
        this.address = publish.getAddress();
        this.latitude = publish.getLoc_latitude();
        this.longitude = publish.getLoc_longitude();
        this.phoneNo = publish.getPhone_no();
        this.email = publish.getEmail();
        this.joinCode = publish.getJoinCode();
        
        if (publish.getChatGroup() != null) {
            this.chatGroup = new GroupInfo(publish.getChatGroup());

            if (publish.getChatGroup().getMember_info() != null) {
                this.chatGroupMemberInfo = new GroupMemberInfo(publish.getChatGroup().getMember_info());
                this.chatGroupMemberInfo.setGroupId(chatGroup.getId());
            }
        }
        
        if (publish.getExtra_fields() != null) {
            for (ActivityExtraField extraField : publish.getExtra_fields()) {
                ActivityEnrollInfoItem infoItem = new ActivityEnrollInfoItem(extraField);
                this.addEnrollInfos(infoItem);
            }
        }
    }
    
    /**
     * Requires that the activity is not canceled, that places remain, and that the deadline parses
     * and lies in the future. A max count of 0 or below means no limit: max 20 with 20 joined
     * fails, while max 0 with 500 joined passes. A null or unparsable deadline always blocks
     * enrollment.
     */
    public boolean enrollEnable() {
        boolean enrollEnable = false;
        
        if (!isCanceled() && (getMaxCount() <= 0 || getMaxCount() > getJoinedCount()) && deadline != null) {
            Date deadlineDate = DateUtils.parseIsoDate(deadline);
            
            if (deadlineDate != null && deadlineDate.after(new Date())) {
                enrollEnable = true;
            }
        }
        
        return enrollEnable;
    }
    
    /**
     * Only the deadline matters here: a null or unparsable deadline counts as ended. Cancellation
     * and capacity are ignored, so a false enrollEnable does not imply that this returns true.
     */
    public boolean enrollEnded() {
        boolean enrollEnd = true;
        
        if (deadline != null) {
            Date deadlineDate = DateUtils.parseIsoDate(deadline);
            
            if (deadlineDate != null && deadlineDate.after(new Date())) {
                enrollEnd = false;
            }
        }
        
        return enrollEnd;
    }
    
    /**
     * True only when the start time parses and is strictly before now; a null or bad value gives
     * false.
     */
    public boolean isStarted() {
        boolean started = false;
        
        if (startTime != null) {
            Date startDate = DateUtils.parseIsoDate(startTime);
            
            if (startDate != null && startDate.before(new Date())) {
                started = true;
            }
        }
        
        return started;
    }
    
    /**
     * Goes through getStatus, so a null status reads as UNAVAILABLE and is not canceled.
     */
    public boolean isCanceled() {
        return getStatus() == ActivityInfo.Status.CANCELED;
    }
    
    /**
     * True only when the end time parses and is before now; a null or unparsable end time never
     * counts as ended.
     */
    public boolean isEnded() {
        boolean ended = false;
        
        if (endTime != null) {
            Date endDate = DateUtils.parseIsoDate(endTime);
            
            if (endDate != null && endDate.before(new Date())) {
                ended = true;
            }
        }
        
        return ended;
    }
    
    /**
     * Checks run in order of priority: canceled, then ended, then started, then an open deadline,
     * and PENDING otherwise. An activity that has started but whose deadline is still in the
     * future is STARTED; one whose deadline has passed but has not started is PENDING; a
     * non-canceled activity with no parsable times is also PENDING.
     */
    public ActivityProgress getProgress() {
        Date startTimeDate = DateUtils.parseIsoDate(startTime);
        Date endTimeDate = DateUtils.parseIsoDate(endTime);
        Date deadlineDate = DateUtils.parseIsoDate(deadline);
        
        Date currentDate = new Date();
        
        if (isCanceled()) {
            return ActivityProgress.CANCELLED;
        } else if (endTimeDate != null && endTimeDate.before(currentDate)) {
            return ActivityProgress.CLOSED;
        } else if (startTimeDate != null && startTimeDate.before(currentDate)) {
            return ActivityProgress.STARTED;
        } else if (deadlineDate != null && deadlineDate.after(currentDate)) {
            return ActivityProgress.ENROLLING;
        } else {
            return ActivityProgress.PENDING;
        }
    }
    
    /**
     * A null joined is treated as not joined.
     */
    public boolean isJoined() {
        return this.joined == null ? false : this.joined;
    }
    
    public Boolean getJoined() {
        return joined;
    }

    public void setJoined(Boolean joined) {
        this.joined = joined;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    /**
     * Null reads as 0, which enrollEnable treats as no limit.
     */
    public int getMaxCount() {
        if (maxCount == null) {
            return 0;
        }
        
        return maxCount;
    }
    
    public Integer getMaxCountObj() {
        return maxCount;
    }

    public void setMaxCount(Integer maxCount) {
        this.maxCount = maxCount;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getJoinCode() {
        return joinCode;
    }

    public void setJoinCode(Long joinCode) {
        this.joinCode = joinCode;
    }

    public GroupInfo getChatGroup() {
        return chatGroup;
    }

    public void setChatGroup(GroupInfo chatGroup) {
        this.chatGroup = chatGroup;
    }

    public GroupMemberInfo getChatGroupMemberInfo() {
        return chatGroupMemberInfo;
    }

    /**
     * Null reads as 0 in the capacity check of enrollEnable.
     */
    public int getJoinedCount() {
        if (joinedCount == null) {
            return 0;
        }
        
        return joinedCount;
    }
    
    public Integer getJoinedCountObj() {
        return joinedCount;
    }

    public void setJoinedCount(Integer joinedCount) {
        this.joinedCount = joinedCount;
    }

    /**
     * A null status defaults to UNAVAILABLE, not AVAILABLE.
     */
    public int getStatus() {
        return status == null ? ActivityInfo.Status.UNAVAILABLE : status;
    }
    
    public Integer getStatusObj() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
    
    public boolean isAllowInvite() {
        return allowInvite == null ? false : allowInvite; 
    }

    public Boolean getAllowInvite() {
        return allowInvite;
    }

    public void setAllowInvite(Boolean allowInvite) {
        this.allowInvite = allowInvite;
    }

    public boolean isRecommendToFriends() {
        return recommendToFriends == null ? false : recommendToFriends; 
    }
    
    public Boolean getRecommendToFriends() {
        return recommendToFriends;
    }

    public void setRecommendToFriends(Boolean recommendToFriends) {
        this.recommendToFriends = recommendToFriends;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
    
    public boolean isReview() {
        return review == null ? false : review;
    }
    
    public Boolean getOriginReview() {
        return originReview;
    }

    public Boolean getReview() {
        return review;
    }

    public void setReview(Boolean review) {
        this.review = review;
    }

    public Integer getApplyStatusObj() {
        return applyStatus;
    } 
    
    /**
     * A null applyStatus reads as ADDED.
     */
    public int getApplyStatus() {
        return applyStatus == null ? ApplyStatus.ADDED : applyStatus;
    }

    public void setApplyStatus(Integer applyStatus) {
        this.applyStatus = applyStatus;
    }
    
    /**
     * Gson serializes every non-transient field of each item by reflection, including name, type,
     * options and images, unlike toEnrollInfoJsonObject. Returns null, not "[]", when no item was
     * ever added.
     */
    public String getEnrollInfoJsonStr() {
        if (enrollInfos == null) {
            return null;
        }
        
        Gson gson = new Gson();
        
        return gson.toJson(enrollInfos);
    }
    
    public List<ActivityEnrollInfoItem> getEnrollInfos() {
        return enrollInfos;
    }
    
    /**
     * The list is created lazily, so getEnrollInfos returns null until the first item is added.
     */
    public void addEnrollInfos(ActivityEnrollInfoItem item) {
        if (enrollInfos == null) {
            enrollInfos = new ArrayList<ActivityEnrollInfoItem>();
        }
        
        enrollInfos.add(item);
    }
}
