/*
 * Models one post (blog, vote, activity or activity notice), whether built on the device or read
 * from the server, and doubles as an UploadRequest whose files are its media and cover. The static
 * factories give a new post a negative time-based id, a random uuid, the NEW status and
 * timestamps, then set its type and type-specific defaults. The Publish constructor instead copies
 * server fields, filling vote, activity or parent data only where they apply. Boxed fields stay
 * null when a value is absent: the primitive getters turn null into a default, while the Obj
 * getters return the raw value. equals decides identity by uuid, and PublishList also matches by
 * uuid when replacing or removing.
 */
package com.sysato.me.model.vo;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sysato.me.upload.UploadRequest;
import com.sysato.me.util.DateUtils;
import com.sysato.me.model.response.FriendShip;
import com.sysato.me.model.response.Publish;
import com.sysato.me.model.response.UserProfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Serializable, so writing an instance fails if a non-null field holds an object whose class, such
 * as UserInfo, WZMediaFile, ActivityInfo or WZVoteOption, is not itself serializable.
 */
public class PublishInfo extends UploadRequest implements Serializable {
    private static final long serialVersionUID = 5645978214891218858L;

    //////////////////////////////////////////////////////////////////////////
    // 数据
    //
    private Long id; // 主键
    /**
     * Set once by the factories or copied from the server. equals and PublishList's replace and
     * remove match posts on this value, so two objects with the same uuid stand for the same post.
     */
    private String uuid; // 用于本地唯一标识自身身份
    private Integer type; // 类型
    private UserInfo author; // 作者
    private String title; // 标题
    private String textContent; // 文本内容

    /**
     * Holds a Status constant; getStatus reads null as NEW.
     */
    private Integer status; // 当前状态

    /**
     * Stays null until addMedia or setMediaFiles runs, and the helpers treat null and empty alike.
     * The cover is stored apart and is never part of this list.
     */
    private ArrayList<WZMediaFile> mediaFiles;
    private WZMediaFile cover;

    private Long likeCount; // 点赞数量
    private Long commentCount; // 评论数量
    private Boolean liked; // 是否被我赞过

    private ArrayList<Long> sharedGroups; // 所参与的小组ID

    private String createTime; // 动态的创建时间
    private String updateTime; // 动态的更新时间

    private ActivityInfo activityInfo; // 活动专用的信息, 在type 为 Type.ACTIVITY, 一定不能为 null

    // 关联活动的信息, 如果这里不为null 表示当前这个动态是一个和活动相关
    // 的动态. 而不是从其他地方收到的和活动无关的动态
    private PublishInfo parentActivity;
    /**
     * Follows the TopType values; getToTop reads null as CANCEL.
     */
    private Integer toTop;// 加入时默认值为０；来自后台在置顶时值为1
    private Boolean onlyParticipatorVisible;// 加入时默认值为false；来自后台在只有参与者能够看到时值为true

    ///////////////////////////////////////////////////////////////////////////
    // 活动相关信息的数据
    private Integer joinFriendCount; // 参与活动的好友数量
    /**
     * Created eagerly because the Publish constructor appends into it directly; setFriendJoins can
     * still replace it, even with null.
     */
    private ArrayList<UserInfo> friendJoins = new ArrayList<UserInfo>(); // 假设好友是来自服务器的
    private ArrayList<UserInfo> userJoins = new ArrayList<UserInfo>(); // 假设参与者都是来自服务器的

    //////////////////////////////////////////////////////////////////////////
    // 投票相关信息的数据
    private Integer voteType; // 投票类型
    private ArrayList<WZVoteOption> voteOptions; // 投票选项
    private String voteEndTime; // 投票结束时间
    private Boolean voted; // 是否已经投过票了
    /**
     * Raw server limit: null means a single choice and 0 means no limit, which getMaxChoice
     * resolves to the number of options.
     */
    private Integer maxChoice;// 最多投几票
    private ArrayList<Long> votedOptionsIds; // 已经投票了的选项id；
    private Integer votedCount; // 已投票数量；
    private Boolean isRegisteredBallot;// 是否是注册投票

    /**
     * Parsed from the server's audit status string. It stays null when that string is missing or
     * not a number, and getAuditStatus then reports UNKOWN_STATUS.
     */
    private Integer auditStatus; //后台审核状态
    private String statusComment;//审核状态评论


    //////////////////////////////////////////////////////////////////////////
    // 接口常量定义
    //
    public interface Type {
        /**
         * Used as a query value for fetching every type; none of the factories below assign it to
         * a post.
         */
        int ALL = -1; // 获取全部类型的动态
        int BLOG = 2; // 博客
        int VOTE = 3; // 投票
        int ACTIVITY = 4; // 活动
        int ACTIVITY_NOTICE = 5; // 活动 公告
    }

    public interface VoteType {
        int TEXT = 0; // 文字选项投票
        int IMAGE = 1; // 图片选项投票
    }

    public interface Status {
        int NEW = 0; // 新近新建
        int SENDING = 1; // 正在发送
        int SEND_SUCCESS = 2; // 发送成功
        int SEND_FAILED = 3; // 发生失败
        int DRAFT = 4; // 草稿
        int UPDATING = 5; // 正在编辑
    }

    /**
     * 服务端的审核状态
     *
     */
    public interface ServerAuditStatus {
        /**
         * 未知状态：没有审核状态时的默认值
         */
        int UNKOWN_STATUS = 999;

        /**
         * 显示删除
         */
        int SHOW_DELETED = 3;
    }

    /**
     * 置顶类型定义
     *
     */
    public interface TopType {
        /**
         * 取消置顶
         */
        int CANCEL = 0;
        /**
         * 置顶
         */
        int TOP = 1;
    }

    //////////////////////////////////////////////////////////////////////////
    // 静态函数
    //
    public static PublishInfo createPublishVote(UserInfo author) {
        // Votes start as text-option votes with no options and no limit, so getMaxChoice reports 1
        // until setMaxChoice is called.
        PublishInfo publishVote = createPublishInfo(author);
        publishVote.type = Type.VOTE;
        publishVote.voteType = VoteType.TEXT;
        return publishVote;
    }

    public static PublishInfo createPublishHealthBlog(UserInfo author) {
        PublishInfo publishBlog = createPublishInfo(author);
        publishBlog.type = Type.BLOG;
        return publishBlog;
    }

    /**
     * 创建活动
     */
    public static PublishInfo createPublishActivity(UserInfo author) {

        // Activity posts always get an ActivityInfo here, as the activityInfo field requires. It
        // starts not joined, with invitations and friend recommendations allowed, no review and a
        // max count of 0.
        PublishInfo publishActivity = createPublishInfo(author);
        publishActivity.type = Type.ACTIVITY;
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.setJoined(false);
        activityInfo.setActivityType("0");
        activityInfo.setAllowInvite(true);
        activityInfo.setRecommendToFriends(true);
        activityInfo.setReview(false);
        activityInfo.setMaxCount(0);

        publishActivity.setActivityInfo(activityInfo);
        return publishActivity;
    }

    /**
     * 创建活动公告
     */
    public static PublishInfo createActivityNotice(UserInfo author) {
    	// Unlike createPublishActivity, this attaches no ActivityInfo to a notice.
    	PublishInfo publishActivity = createPublishInfo(author);
    	publishActivity.type = Type.ACTIVITY_NOTICE;
    	return publishActivity;
    }

    /**
     * Shared base for every factory; the caller then sets only the type and the type-specific
     * fields.
     */
    private static PublishInfo createPublishInfo(UserInfo author) {
        PublishInfo publishInfo = new PublishInfo();
        publishInfo.status = Status.NEW;
        // 创建一个唯一 new ID
        publishInfo.id = -System.currentTimeMillis();
        publishInfo.createTime = DateUtils.getCurrentIsoTime();
        publishInfo.updateTime = publishInfo.createTime;
        publishInfo.uuid = UUID.randomUUID().toString();
        publishInfo.author = author;
        return publishInfo;
    }

    /**
     * Returns null for null or empty input, for JSON that parses to null such as the literal null,
     * and for malformed JSON, whose JsonSyntaxException is printed and swallowed. Otherwise the
     * parsed Publish goes through the converting constructor.
     */
    public static PublishInfo publishInfoFromPublishJsonStr(String jsonStr) {
        PublishInfo publishInfo = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                Gson gson = new Gson();
                Publish publish = gson.fromJson(jsonStr, Publish.class);
                if (publish != null) {
                    publishInfo = new PublishInfo(publish);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return publishInfo;
    }
    
    /**
     * Copies only id, title, text, cover, media, type, timestamps and a three-field author into a
     * Publish and serializes it with Gson. uuid, status, counts, vote data and activity data are
     * therefore not carried in the JSON.
     */
    public String toShareObjJsonStr(){
    	Publish publish = new Publish();
    	publish.setId(this.id);
    	publish.setTitle(this.title);
    	publish.setText_content(this.textContent);
    	publish.setCover(this.cover);
    	publish.setMedia_files(this.mediaFiles);
    	publish.setType(this.type);
    	publish.setCreate_time(this.createTime);
    	publish.setUpdate_time(this.updateTime);
    	// Without an author the Publish keeps a null author, which Gson leaves out of its output
    	// by default.
    	if(this.author != null){
        	UserProfile up = new UserProfile();
        	up.setId(this.author.getUserId());
        	up.setAvatarUrl(this.author.getIconUrl());
        	up.setNickname(this.author.getNickName());
        	publish.setAuthor(up);
    	}
    	
    	Gson gson = new Gson();
    	return gson.toJson(publish);
    }

    //////////////////////////////////////////////////////////////////////////
    public PublishInfo() {

    }

    /**
     * Copies server fields one by one; publish must not be null. The vote and activity blocks run
     * only for their own type, so other posts keep those fields null and the join lists empty. A
     * parent post is converted recursively through this same constructor.
     */
    public PublishInfo(Publish publish) {
        id = publish.getId();
        uuid = publish.getUuid();
        type = publish.getType();
        if (publish.getAuthor() != null) {
            author = new UserInfo(publish.getAuthor());
        }

        title = publish.getTitle();
        textContent = publish.getText_content();

        mediaFiles = publish.getMedia_files();
        cover = publish.getCover();

        likeCount = publish.getLike_count();
        commentCount = publish.getComment_count();
        liked = publish.isHas_me();

        sharedGroups = publish.getGroups();

        createTime = publish.getCreate_time();
        updateTime = publish.getUpdate_time();

        // 如果是活动, 解析活动的相关信息
        if (publish.getType() != null && publish.getType() == Type.ACTIVITY) {
            // Built from the same Publish, so an activity always leaves this constructor with a
            // non-null ActivityInfo.
            activityInfo = new ActivityInfo(publish);
            joinFriendCount = publish.getFriends_joined_count();
            // When the server sends no list, the eagerly created empty lists stay as they are.
            if (publish.getFriends_joined() != null) {
                for (FriendShip friend : publish.getFriends_joined()) {
                    friendJoins.add(new UserInfo(friend));
                }
            }

            if (publish.getUsers_joined() != null) {
                for (UserProfile user : publish.getUsers_joined()) {
                    userJoins.add(new UserInfo(user));
                }
            }
        }

        if (publish.getType() != null && publish.getType() == Type.VOTE) {
            // Only vote posts take the options, end time, voted flag and vote type. For other
            // posts these stay null, and the getters return their defaults.
            voteOptions = publish.getOptions();
            voteEndTime = publish.getEnd_time();
            voted = publish.isVoted();
            voteType = publish.getVote_type();
        }

        /* 如果是活动相关的动态, 保存相关信息 */
        if (publish.getParent() != null) {
            parentActivity = new PublishInfo(publish.getParent());
            onlyParticipatorVisible = publish.isAllow_joiner();
            toTop = publish.getTo_top();
        }

        // 审核状态
        String auditStatusResult = publish.getAudit_status();
        // For example "3" becomes 3, which equals SHOW_DELETED. A non-numeric string is printed
        // and leaves auditStatus null.
        if (!TextUtils.isEmpty(auditStatusResult)) {
            try {
                auditStatus = Integer.valueOf(auditStatusResult);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // From here on, fields are copied whatever the type, so non-vote posts also get the vote
        // limit, count and chosen option ids when the server sends them.
        statusComment = publish.getComment();

        // 最大投票数量
        maxChoice = publish.getMaxChoice();
        // 已经投票的数量
        votedCount = publish.getVotedCount();
        // 投票是否是注册才可以投票
        isRegisteredBallot = publish.getIsRegisteredBallot();
        // 当前用户已投票选项id
        votedOptionsIds = publish.getVotedOptionsIds();

    }

    //////////////////////////////////////////////////////////////////////////
    // 辅助功能函数
    //
    public boolean hasAudio() {
        // Looks for any media item of type 2, marked as audio below; the cover is not examined.
        if (mediaFiles == null || mediaFiles.size() < 0) {
            return false;
        }

        for (WZMediaFile mediaFile : mediaFiles) {
            if (mediaFile.getType() == 2) { // 音频
                return true;
            }
        }

        return false;
    }

    public boolean hasImage() {
        // Checks only the media list for type 0 items, so a cover image alone makes this false,
        // unlike getCoverOrFirstImage and getAllImages.
        if (mediaFiles == null || mediaFiles.size() < 0) {
            return false;
        }

        for (WZMediaFile mediaFile : mediaFiles) {
            if (mediaFile.getType() == 0) { // 图片
                return true;
            }
        }

        return false;
    }

    public boolean hasVideo() {
        // Same scan as hasAudio, looking for type 1 items.
        if (mediaFiles == null || mediaFiles.size() < 0) {
            return false;
        }

        for (WZMediaFile mediaFile : mediaFiles) {
            if (mediaFile.getType() == 1) { // 视频
                return true;
            }
        }

        return false;
    }

    public ArrayList<WZMediaFile> getImages() {
        // Returns null when there is no media at all, but an empty list when media exist without
        // images, so callers must handle both. The cover is not included; getAllImages adds it.
        if (mediaFiles == null || mediaFiles.size() == 0) {
            return null;
        }

        ArrayList<WZMediaFile> imageMediaFiles = new ArrayList<WZMediaFile>();
        for (WZMediaFile mediaFile : mediaFiles) {
            if (mediaFile.getType() == 0) { // 图片
                imageMediaFiles.add(mediaFile);
            }
        }

        return imageMediaFiles;
    }

    public WZMediaFile getAudio() {
        if (mediaFiles == null || mediaFiles.size() == 0) {
            return null;
        }

        // The first audio item in list order wins; later ones are ignored.
        for (WZMediaFile mediaFile : mediaFiles) {
            if (mediaFile.getType() == 2) { // 音频
                return mediaFile;
            }
        }

        return null;
    }

    public void addMedia(WZMediaFile mediaFile) {
        // The list is created on the first add, and items are appended as given, with no duplicate
        // check.
        if (mediaFiles == null) {
            mediaFiles = new ArrayList<WZMediaFile>();
        }

        mediaFiles.add(mediaFile);
    }

    public boolean hasMediaContents() {
        // Only the media list counts here; hasMedia also accepts a cover alone.
        return (mediaFiles != null && !mediaFiles.isEmpty());
    }

    public boolean hasMedia() {
        return hasMediaContents() || cover != null;
    }

    //////////////////////////////////////////////////////////////////////////
    // 重写基础函数
    //
    @Override
    public boolean equals(Object o) {
        // Identity is the uuid, compared case-insensitively, not the id. Without a uuid on this
        // object only the same instance compares equal. A null uuid on the other object compares unequal.
        if (o instanceof PublishInfo) {
            PublishInfo publishInfo = (PublishInfo) o;
            return uuid != null ? uuid.equalsIgnoreCase(publishInfo.getUuid()) : this == publishInfo;
        }

        return super.equals(o);
    }

    //////////////////////////////////////////////////////////////////////////
    // Getter Setter 方法
    //
    public long getId() {
        // A missing id reads as -1. PublishList compares ids through this method, so any two posts
        // without ids look identical to its duplicate check.
        return id == null ? -1 : id;
    }

    public Long getIdObj() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getStatus() {
        return status == null ? Status.NEW : status;
    }

    public Integer getStatusObj() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getTypeObj() {
        return type;
    }

    public int getType() {
        // 默认为博客
        return type == null ? Type.BLOG : type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public UserInfo getAuthor() {
        return author;
    }

    public void setAuthor(UserInfo author) {
        this.author = author;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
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

    public Long getLikeCountObj() {
        return likeCount;
    }

    public long getLikeCount() {
        return likeCount == null ? 0 : likeCount;
    }

    public void setLikeCount(Long likeCount) {
        this.likeCount = likeCount;
    }

    public Long getCommentCountObj() {
        return commentCount;
    }

    public long getCommentCount() {
        return commentCount == null ? 0 : commentCount;
    }

    public void setCommentCount(Long commentCount) {
        this.commentCount = commentCount;
    }

    public Boolean getLikeObj() {
        return liked;
    }

    public boolean isLiked() {
        return liked == null ? false : liked;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public ArrayList<Long> getSharedGroups() {
        return sharedGroups;
    }

    public void setSharedGroups(ArrayList<Long> sharedGroups) {
        this.sharedGroups = sharedGroups;
    }

    public ActivityInfo getActivityInfo() {
        return activityInfo;
    }

    public void setActivityInfo(ActivityInfo activityInfo) {
        this.activityInfo = activityInfo;
    }

    public ArrayList<WZMediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setMediaFiles(ArrayList<WZMediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    public WZMediaFile getCover() {
        return cover;
    }

    public void setCover(WZMediaFile cover) {
        this.cover = cover;
    }

    /**
     * The cover wins even when it is not an image. Otherwise the result is the first type 0 media
     * item, or null when the list is missing, empty or holds no image.
     */
    public WZMediaFile getCoverOrFirstImage() {
        WZMediaFile coverOrFirstImage = null;
        if (cover != null) {
            coverOrFirstImage = cover;
        } else {
            if (mediaFiles == null || mediaFiles.size() <= 0) {
                return null;
            }

            for (WZMediaFile mediaFile : mediaFiles) {
                if (mediaFile.getType() == 0) { // 图片
                    coverOrFirstImage = mediaFile;
                    break;
                }
            }
        }

        return coverOrFirstImage;
    }

    public ArrayList<WZMediaFile> getAllImages() {
        // Starts from getImages, so the result is null when there is neither media nor a cover. It
        // is empty when the media hold no image and there is no cover. The cover goes in at index
        // 0: cover C with images A and B gives [C, A, B], and a cover alone gives [C].
        ArrayList<WZMediaFile> allImages = getImages();
        if (cover != null) {
            if (allImages == null) {
                allImages = new ArrayList<WZMediaFile>(1);
            }

            allImages.add(0, cover);
        }

        return allImages;
    }

    /**
     * Media files come first and the cover last, the reverse of getAllImages. The list is always
     * new, and it is empty rather than null when there is nothing to upload, so adding to it does
     * not change this post.
     */
    @Override
    public List<WZMediaFile> getUploadFiles() {
        List<WZMediaFile> uploadFiles = new ArrayList<WZMediaFile>();
        if (mediaFiles != null && mediaFiles.size() > 0) {
            uploadFiles.addAll(mediaFiles);
        }

        if (cover != null) {
            uploadFiles.add(cover);
        }

        return uploadFiles;
    }

    public ArrayList<WZVoteOption> getVoteOptions() {
        return voteOptions;
    }

    public void setVoteOptions(ArrayList<WZVoteOption> voteOptions) {
        this.voteOptions = voteOptions;
    }

    public String getVoteEndTime() {
        return voteEndTime;
    }

    public void setVoteEndTime(String voteEndTime) {
        this.voteEndTime = voteEndTime;
    }

    public void addVoteOption(WZVoteOption voteOption) {
        // Created lazily like mediaFiles, so getVoteOptions returns null until the first option is
        // added or set.
        if (voteOptions == null) {
            voteOptions = new ArrayList<WZVoteOption>();
        }

        voteOptions.add(voteOption);
    }

    public Boolean getVotedObj() {
        return voted;
    }

    public boolean isVoted() {
        return voted == null ? false : voted;
    }


    public boolean isMutilChoice() {
        // Uses the resolved limit, in which a server 0 has already become the option count.
        // Examples: null gives 1, single choice; 3 gives multiple; 0 with four options gives 4,
        // multiple; 0 with one option gives 1, single; 0 with no options gives 0, multiple.
        return getMaxChoice() > 1 || getMaxChoice() == 0;
    }

    public int getMaxChoice() {
        if (maxChoice != null) {
            if (maxChoice == 0) { // 服务端值为0, 表示不限制个数啊, 所有的选项多可以选
                ArrayList<WZVoteOption> options = getVoteOptions();
                return options != null ? options.size() : 0;
            }
            return maxChoice;
        }

        // With no limit from the server, a vote allows one choice.
        return 1;
    }

    public void setMaxChoice(Integer maxChoice) {
        this.maxChoice = maxChoice;
    }

    public Integer getMaxChoiceObj() {
        return maxChoice;
    }

    public void setVoted(Boolean voted) {
        this.voted = voted;
    }

    public Integer getVoteTypeObj() {
        return voteType;
    }

    public int getVoteType() {
        return voteType == null ? VoteType.TEXT : voteType;
    }

    public void setVoteType(Integer voteType) {
        this.voteType = voteType;
    }

    public PublishInfo getParentActivity() {
        return parentActivity;
    }

    public String getRelatedActivityTitle() {
        // Null when there is no parent activity or the parent has no title.
        return parentActivity == null ? null : parentActivity.getTitle();
    }

    public void setParentActivity(PublishInfo parentActivity) {
        this.parentActivity = parentActivity;
    }

    public boolean isOnlyParticipatorVisible() {
        return onlyParticipatorVisible == null ? false : onlyParticipatorVisible;
    }

    public Boolean getOnlyParticipatorVisible() {
        return onlyParticipatorVisible;
    }

    public void setOnlyParticipatorVisible(Boolean onlyParticipatorVisible) {
        this.onlyParticipatorVisible = onlyParticipatorVisible;
    }

    public int getToTop() {
        return toTop == null ? TopType.CANCEL : toTop;
    }

    public Integer getToTopObj() {
        return toTop;
    }

    public void setToTop(Integer toTop) {
        this.toTop = toTop;
    }

    public int getJoinFriendCount() {
        return joinFriendCount == null ? 0 : joinFriendCount;
    }

    public Integer getJoinFriendCountObj() {
        return joinFriendCount;
    }

    public void setJoinFriendCount(Integer joinFriendCount) {
        this.joinFriendCount = joinFriendCount;
    }

    public ArrayList<UserInfo> getFriendJoins() {
        return friendJoins;
    }

    public void setFriendJoins(ArrayList<UserInfo> friendJoins) {
        this.friendJoins = friendJoins;
    }

    public ArrayList<UserInfo> getUserJoins() {
        return userJoins;
    }

    public void setUserJoins(ArrayList<UserInfo> userJoins) {
        this.userJoins = userJoins;
    }

    public Integer getAuditStatusObj() {
        return auditStatus;
    }

    public int getAuditStatus() {
        // A missing audit status reads as UNKOWN_STATUS, so it never matches SHOW_DELETED.
        return auditStatus == null ? ServerAuditStatus.UNKOWN_STATUS : auditStatus;
    }

    public void setAuditStatus(Integer auditStatus) {
        this.auditStatus = auditStatus;
    }

    public String getStatusComment() {
        return statusComment;
    }

    public void setStatusComment(String statusComment) {
        this.statusComment = statusComment;
    }

    public int getVotedCount() {
        return votedCount == null ? 0 : votedCount;
    }

    public void setVotedCount(Integer votedCount) {
        this.votedCount = votedCount;
    }

    public Boolean getIsRegisteredBallotObj() {
        return isRegisteredBallot;
    }

    public boolean isRegisteredBallot() {
        return isRegisteredBallot == null ? false : isRegisteredBallot;
    }

    public void setIsRegisteredBallot(Boolean isRegisteredBallot) {
        this.isRegisteredBallot = isRegisteredBallot;
    }

    public ArrayList<Long> getVotedOptionsIds() {
        return votedOptionsIds;
    }

    public void setVotedOptionsIds(ArrayList<Long> votedOptionsIds) {
        this.votedOptionsIds = votedOptionsIds;
    }
}
