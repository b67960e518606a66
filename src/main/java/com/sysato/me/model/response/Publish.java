/*
 * Models every kind of publish in one flat class: shared fields first, then vote fields, then
 * activity fields. Fields that a kind lacks stay null, and type tells the kinds apart; nothing
 * here checks it, so any getter may return null. Only the basic fields (id, type, author, title,
 * text, media, cover, times) have setters, so a draft can be built locally while counts and vote
 * or activity state come only from the server.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZVoteOption;

import java.util.ArrayList;

/**
 * A publish as the server sends it: a show, a vote (options, vote fields) or an activity (the
 * activity fields, its chat group and enrolment fields). parent is the activity a show belongs to.
 */
public class Publish {

    private Long id;
    private String uuid;
    /**
     * Like most fields here, type is boxed, so it is null when the server omits it, and unboxing
     * such a field directly throws NullPointerException.
     */
    private Integer type;
    private UserProfile author;
    private String title;
    private String text_content;
    private ArrayList<WZMediaFile> media_files;
    private WZMediaFile cover;
    /**
     * like_count and comment_count are Long, not long, so an absent count is null rather than 0.
     */
    private Long like_count;
    private Long comment_count;
    /**
     * Boolean flags such as has_me, voted and joined have three states: true, false or null when
     * absent. Test them with Boolean.TRUE.equals rather than unboxing.
     */
    private Boolean has_me;
    /**
     * groups holds group ids only, not Group objects.
     */
    private ArrayList<Long> groups;
    private String create_time;
    private String update_time;
    /**
     * parent is null when there is none. Since it is itself a Publish, it can carry its own parent
     * in turn.
     */
    private Publish parent;
    private Boolean allow_joiner;
    private Integer to_top;
    private String audit_status;
    private String comment;
    /**
     * Vote fields start here. maxChoice, votedCount, isRegisteredBallot and votedOptionsIds are
     * camelCase and have no name annotation, so the JSON keys must be spelled exactly the same
     * way.
     */
    private ArrayList<WZVoteOption> options;
    private Integer vote_type;
    private Boolean voted;
    private Integer maxChoice;
    private Integer votedCount;
    private Boolean isRegisteredBallot;
    private ArrayList<Long> votedOptionsIds;
    /**
     * Activity fields start here and are null for publishes that are not activities.
     */
    private String activity_type;
    private Integer status;
    private Boolean joined;
    private Integer joined_count;
    private Boolean allow_invite;
    private Boolean recommend_friends;
    private Boolean check_applicant;
    /**
     * check_applicant and origin_check_applicant are separate keys; no code here derives one from
     * the other.
     */
    private Boolean origin_check_applicant;
    private Integer apply_status;
    private Integer max_count;
    private String start_time;
    private String end_time;
    private String deadline;
    private String address;
    /**
     * Coordinates arrive as strings and must be parsed, for example with Double.parseDouble,
     * before use; null or non-numeric text throws there.
     */
    private String loc_latitude;
    private String loc_longitude;
    private String phone_no;
    private String email;
    /**
     * joinCode and chatGroup are camelCase like the vote fields, so their keys are spelled as the
     * fields are. chatGroup is null when the activity has no chat group.
     */
    private Long joinCode;
    private Group chatGroup;
    private ArrayList<ActivityExtraField> extra_fields;
    /**
     * friends_joined holds FriendShip records while users_joined holds bare UserProfile entries,
     * so the two lists are read differently. Nothing here ties friends_joined_count to the size of
     * friends_joined.
     */
    private Integer friends_joined_count;
    private ArrayList<FriendShip> friends_joined;
    private ArrayList<UserProfile> users_joined;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public UserProfile getAuthor() {
        return author;
    }

    public void setAuthor(UserProfile author) {
        this.author = author;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText_content() {
        return text_content;
    }

    public void setText_content(String text_content) {
        this.text_content = text_content;
    }

    public ArrayList<WZMediaFile> getMedia_files() {
        return media_files;
    }

    public void setMedia_files(ArrayList<WZMediaFile> media_files) {
        this.media_files = media_files;
    }

    public WZMediaFile getCover() {
        return cover;
    }

    public void setCover(WZMediaFile cover) {
        this.cover = cover;
    }

    public Long getLike_count() {
        return like_count;
    }

    public Long getComment_count() {
        return comment_count;
    }

    public Boolean isHas_me() {
        return has_me;
    }

    public ArrayList<Long> getGroups() {
        return groups;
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

    public Publish getParent() {
        return parent;
    }

    public Boolean isAllow_joiner() {
        return allow_joiner;
    }

    public Integer getTo_top() {
        return to_top;
    }

    public String getAudit_status() {
        return audit_status;
    }

    public String getComment() {
        return comment;
    }

    public ArrayList<WZVoteOption> getOptions() {
        return options;
    }

    public Integer getVote_type() {
        return vote_type;
    }

    public Boolean isVoted() {
        return voted;
    }

    public Integer getMaxChoice() {
        return maxChoice;
    }

    public Integer getVotedCount() {
        return votedCount;
    }

    public Boolean getIsRegisteredBallot() {
        return isRegisteredBallot;
    }

    public ArrayList<Long> getVotedOptionsIds() {
        return votedOptionsIds;
    }

    public String getActivity_type() {
        return activity_type;
    }

    public Integer getStatus() {
        return status;
    }

    public Boolean isJoined() {
        return joined;
    }

    public Integer getJoined_count() {
        return joined_count;
    }

    public Boolean isAllow_invite() {
        return allow_invite;
    }

    public Boolean isRecommend_friends() {
        return recommend_friends;
    }

    public Boolean isCheck_applicant() {
        return check_applicant;
    }

    public Boolean getOrigin_check_applicant() {
        return origin_check_applicant;
    }

    public Integer getApply_status() {
        return apply_status;
    }

    public Integer getMax_count() {
        return max_count;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getDeadline() {
        return deadline;
    }

    public String getAddress() {
        return address;
    }

    public String getLoc_latitude() {
        return loc_latitude;
    }

    public String getLoc_longitude() {
        return loc_longitude;
    }

    public String getPhone_no() {
        return phone_no;
    }

    public String getEmail() {
        return email;
    }

    public Long getJoinCode() {
        return joinCode;
    }

    public Group getChatGroup() {
        return chatGroup;
    }

    public ArrayList<ActivityExtraField> getExtra_fields() {
        return extra_fields;
    }

    public Integer getFriends_joined_count() {
        return friends_joined_count;
    }

    public ArrayList<FriendShip> getFriends_joined() {
        return friends_joined;
    }

    public ArrayList<UserProfile> getUsers_joined() {
        return users_joined;
    }
}
