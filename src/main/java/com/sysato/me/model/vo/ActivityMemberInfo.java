/*
 * Represents one participant's enrollment: the join record id, the user, the join time and the
 * values that user filled in. The constructor matches the member's submitted extra fields against
 * the activity's enrollment templates held in PublishInfo. Each resulting entry carries the
 * template's label, type and options together with the member's value and images. getDisplayName
 * prefers the FriendManager copy of the user, and clone makes a deep copy through a Gson round
 * trip.
 */
package com.sysato.me.model.vo;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sysato.me.data.friend.FriendManager;
import com.sysato.me.model.response.ActivityExtraField;
import com.sysato.me.model.response.ActivityMember;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityMemberInfo implements Serializable {

    private static final long serialVersionUID = -6929536826029931193L;
    
    /**
     * 参加ID
     */
    private Long id;
    
    /**
     * 参加活动的用户信息
     */
    public UserInfo userInfo;
    
    /**
     * 参加活动用户报名信息
     */
    public List<ActivityEnrollInfoItem> enrollInfos;
    
    /**
     * 加入活动时间
     */
    public String createTime;
    
    /**
     * enrollInfos stays null when the member submitted nothing. With templates present, the output
     * follows template order and keeps only the fields the member answered; member fields whose
     * ids match no template are dropped. For example, templates 1, 2, 3 and answers 3, 1, 9 give
     * entries 1 and 3. Without templates, the raw fields are used in response order.
     */
    public ActivityMemberInfo(ActivityMember info, PublishInfo publishInfo) {
        this.id = info.getId();
        this.userInfo = new UserInfo(info.getMember());
        
        this.createTime = info.getCreateTime();
        
        // 需要解析用户填写数据
        if (info.getExtraInfos() != null && !info.getExtraInfos().isEmpty()) {
            this.enrollInfos = new ArrayList<ActivityEnrollInfoItem>();
            
            if (publishInfo != null && 
                    publishInfo.getActivityInfo() != null &&
                    publishInfo.getActivityInfo().getEnrollInfos() != null  &&
                    !publishInfo.getActivityInfo().getEnrollInfos().isEmpty()) {
                Map<Long, ActivityEnrollInfoItem> infoMap =
                        new LinkedHashMap<Long, ActivityEnrollInfoItem>();
                
                for (ActivityExtraField extraField : info.getExtraInfos()) {
                    ActivityEnrollInfoItem ai = new ActivityEnrollInfoItem(extraField);
                    // Keyed by getId, which maps a null id to -1, so all null-id fields collapse
                    // into one entry, and a later duplicate id overwrites an earlier one.
                    infoMap.put(ai.getId(), ai);
                }
                
                for (ActivityEnrollInfoItem templateItem : 
                        publishInfo.getActivityInfo().getEnrollInfos()) {
                    ActivityEnrollInfoItem userEnrollInfo = 
                            infoMap.get(templateItem.getId());
                    
                    if (userEnrollInfo != null) {
                        // The template is cloned so that setting the value and adding images does
                        // not change the shared template list in ActivityInfo. The member's images
                        // are appended after any images the template already held.
                        ActivityEnrollInfoItem userEnrollInfoItem = templateItem.clone();
                        userEnrollInfoItem.setValue(userEnrollInfo.getValue());
                        
                        if (userEnrollInfo.getImages() != null) {
                            for (WZMediaFile image : userEnrollInfo.getImages()) {
                                userEnrollInfoItem.addImage(image);
                            }
                        }
                        
                        this.enrollInfos.add(userEnrollInfoItem);
                    }
                }
            } else {
                for (ActivityExtraField extraField : info.getExtraInfos()) {
                    ActivityEnrollInfoItem ai = new ActivityEnrollInfoItem(extraField);
                    this.enrollInfos.add(ai);
                }
            }
        }
    }
    
    public String getPhoneNum() {
        if (this.userInfo != null) {
            return this.userInfo.getPhone();
        }
        
        return null;
    }
    
    /**
     * The FriendManager entry for the same user id wins over the embedded user info. The result is
     * an empty string when userInfo is null.
     */
    public String getDisplayName() {
        String displayName = "";
        
        if (this.userInfo != null) {
            UserInfo internalUserInfo = 
                    FriendManager.getInstance().getUserInfo(this.userInfo.getUserId());
            
            if (internalUserInfo != null) {
                displayName = internalUserInfo.getDisplayName();
            } else {
                displayName = this.userInfo.getDisplayName();
            }
        }
        
        return displayName;
    }
    
    public long getId() {
        if (id == null) {
            return -1;
        }
        
        return id;
    }
        
    /**
     * Nested objects are rebuilt from their JSON fields rather than by their own clone methods.
     * Returns null if parsing throws JsonSyntaxException.
     */
    @Override
    public ActivityMemberInfo clone() {
        ActivityMemberInfo info = null;
        
        try {
            Gson gson = new Gson();
            info = gson.fromJson(gson.toJson(this), ActivityMemberInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        
        return info;
    }
}
