/*
 * Stores a published post as a publish_info row and rebuilds a PublishInfo from that row. The
 * constructor copies the common fields and joins the shared group ids into a comma-separated
 * string. It serializes the parent activity and the chat group with Gson, then fills either the
 * activity columns (type 4) or the vote columns (type 3). convertToPublishInfo reverses each step
 * using the same type switch. The cover is kept as a separate DBRemoteMediaFile row, and saveCover
 * saves that row on its own.
 */
package com.sysato.me.model.persistence;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sysato.me.model.vo.ActivityEnrollInfoItem;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@Table(id = "_id", name = "publish_info")
public class DBPublish extends Model {

	/**
	 * Neither the constructor nor convertToPublishInfo sets or reads this column.
	 */
	@Column(name = "organization_id")
	public Long _organization_id;
	@Column(name = "owner_id")
	public Long _owner_id;
	@Column(name = "status")
	public Integer _status;
	@Column(name = "content_id")
	public Long _content_id;
	@Column(name = "uuid")
	public String _uuid;
	@Column(name = "type")
	public Integer _type;
	@Column(name = "author_id")
	public Long _author_id;
	@Column(name = "title")
	public String _title;
	@Column(name = "text_content")
	public String _text_content;
	@Column(name = "create_time")
	public String _create_time;
	@Column(name = "update_time")
	public String _update_time;
	@Column(name = "like_count")
	public Long _like_count;
	@Column(name = "comment_count")
	public Long _comment_count;
	@Column(name = "liked")
	public Boolean _liked;   // 当前用户是否Hi了这个公告
	@Column(name = "groups")
	public String _groups;  // 分享到的群组ID（以逗号分割）

	// 相关活动信息
	@Column(name = "related_activity_json")
	public String _related_activity_json;  //  相关活动信息的JSON字符串
	@Column(name = "only_participator_visible")
	public Boolean _only_participator_visible;  // 是否相关活动的参与用户可见
	
	// 活动存储信息
	 @Column(name = "joined")
	 public Boolean _joined;
	 @Column(name = "activity_type")
	 public String _activity_type;                      // 活动类型
	 @Column(name = "activity_status")
	 public Integer _activity_status;                      // 活动状态
	 @Column(name = "max_count")
	 public Integer _max_count;                       // 最多参加人数
	 @Column(name = "joined_count")
	 public Integer _joined_count;                     // 已经参加的人数
	 @Column(name = "start_time")
	 public String _start_time;                      //活动开始时间
	 /**
	  * This column is shared: type 4 stores the activity end time here and type 3 stores the vote
	  * end time.
	  */
	 @Column(name = "end_time")
	 public String _end_time;                      // 活动结束时间
	 @Column(name = "deadline")
	 public String _deadline;                      // 截止时间
	 @Column(name = "address")
	 public String _address;                      // 地址
	 @Column(name = "latitude")
	 public String _latitude;
	 @Column(name = "longitude")
	 public String _longitude;
	 @Column(name = "phone_no")
	 public String _phone_no;                      // 手机号码
	 @Column(name = "email")
	 public String _email;                      // 邮箱地址
	 @Column(name = "join_code")
	 public Long _join_code;           // 入场码
	 @Column(name = "allow_invite")
	 public Boolean _allow_invite;                  // 是否允许邀请好友
	 @Column(name = "recommend_to_friend")
	 public Boolean _recommend_to_friend;                // 是否可以推荐给好友
	 @Column(name = "review")
	 public Boolean _review;                        // 是否需要审核
	 @Column(name = "activity_apply_status")
	 public Integer _activity_apply_status;               // 报名状态
	 @Column(name = "enroll_info")
	 public String _enroll_info;      // 报名信息

	 // 聊天组信息
	 @Column(name = "chat_group")
	 public String _chat_group;                   // 聊天组信息
	 @Column(name = "chat_group_id")
	 public Long _chat_group_id;                   // 聊天组ID

	 // 封面
	@Column(name = "cover")
	public DBRemoteMediaFile _cover; // 封面文件
	
	//投票相关的属性
	@Column(name = "voted")
	public Boolean _voted;  //是否已经投票,true or false
	@Column(name = "max_choice")
	public Integer _max_choice; //最多选择项
	@Column(name = "vote_type")
	public Integer _vote_type;  //投票类型
	@Column(name = "is_registered_ballot")
	public Boolean _is_registered_ballot; //是否是实名投票
	
	public DBPublish() {}

	/**
	 * publishInfo must be non-null; ownerId is stored exactly as passed.
	 */
	public DBPublish(PublishInfo publishInfo, Long ownerId) {
		
		_owner_id = ownerId;
		_status = publishInfo.getStatusObj();
		_content_id = publishInfo.getIdObj();
		_uuid = publishInfo.getUuid();
		_type = publishInfo.getTypeObj();
		
		// Without an author the author id stays null, and conversion then attaches an author whose
		// id is null.
		if(publishInfo.getAuthor() != null){
			_author_id = publishInfo.getAuthor().getUserId();
		}
		
		_title = publishInfo.getTitle();
		_text_content = publishInfo.getTextContent();
		_create_time = publishInfo.getCreateTime();
		_update_time = publishInfo.getUpdateTime();
		_like_count = publishInfo.getLikeCountObj();
		_comment_count = publishInfo.getCommentCountObj();
		_liked = publishInfo.getLikeObj();
		
		// 分享到的群组ID
		this._groups = "";
		
		// Example: shared groups [5, null, 9] give "5,9", because the counter adds a comma only
		// before the second and later non-null ids; a null or empty list leaves "".
		int groupIdCount = 0;
		ArrayList<Long> groups = publishInfo.getSharedGroups();
		if (null != groups && groups.size() > 0) {
			for (Long id : groups) {
				if (null != id) {
					this._groups = this._groups + (groupIdCount > 0 ? "," : "");
					this._groups = this._groups + id;
					groupIdCount++;
				}
			}
		}
		
		// Without a parent activity, _only_participator_visible also stays null, even if
		// publishInfo has a value for it.
		if (null != publishInfo.getParentActivity()) {
    		Gson gson = new Gson();
			this._related_activity_json = gson.toJson(publishInfo.getParentActivity());
			this._only_participator_visible = publishInfo.getOnlyParticipatorVisible();
    	}
		
		// The activity columns are filled only when the type is 4 and activity info exists; type 4
		// without activity info leaves them null.
		if (publishInfo.getType() == 4 &&
				null != publishInfo.getActivityInfo()) {
			ActivityInfo activityInfo = publishInfo.getActivityInfo();
			
			 this._joined = activityInfo.getJoined();
             this._activity_type = activityInfo.getActivityType();
             this._activity_status = activityInfo.getStatusObj();
             this._max_count = activityInfo.getMaxCountObj();
             this._joined_count = activityInfo.getJoinedCountObj();
             this._start_time = activityInfo.getStartTime();
             this._end_time = activityInfo.getEndTime();
             this._deadline = activityInfo.getDeadline();
             this._address = activityInfo.getAddress();
             this._latitude = activityInfo.getLatitude();
             this._longitude = activityInfo.getLongitude();
             this._phone_no = activityInfo.getPhoneNo();
             this._email = activityInfo.getEmail();
             this._join_code = activityInfo.getJoinCode();
             this._allow_invite = activityInfo.getAllowInvite();
             this._recommend_to_friend = activityInfo.getRecommendToFriends();
             this._review = activityInfo.getReview();
             this._activity_apply_status = activityInfo.getApplyStatusObj();
			 this._enroll_info = activityInfo.getEnrollInfoJsonStr(); 
			 
			 if (null != activityInfo.getChatGroup()) {
				 Gson gson = new Gson();
				 this._chat_group = gson.toJson(activityInfo.getChatGroup());
				 // The chat group is kept both as full JSON and as its id, but conversion reads
				 // back only the JSON.
				 this._chat_group_id = activityInfo.getChatGroup().getId();
			 }
			 
		}else if(publishInfo.getType() == 3){
			//投票
			_end_time = publishInfo.getVoteEndTime();
			// For a vote, the end time goes into the same _end_time column that activities use.
			_voted = publishInfo.getVotedObj();
			_max_choice = publishInfo.getMaxChoiceObj();
			_vote_type = publishInfo.getVoteTypeObj();
			_is_registered_ballot = publishInfo.getIsRegisteredBallotObj();
		}
		// The cover object is only created here; it is written to the database only through
		// saveCover.
		if (null != publishInfo.getCover()) {
			this._cover = new DBRemoteMediaFile(publishInfo.getCover());
		}
	}
	
	
	public PublishInfo convertToPublishInfo() {
		PublishInfo publishInfo = new PublishInfo();

        publishInfo.setStatus(this._status);
        publishInfo.setId(this._content_id);
        publishInfo.setUuid(this._uuid);
        publishInfo.setType(this._type);
        
        // An author UserInfo is always attached, and it holds only the stored id.
        UserInfo author = new UserInfo();
        author.setUserId(this._author_id);
        publishInfo.setAuthor(author);
        
        publishInfo.setTitle(this._title);
        publishInfo.setTextContent(this._text_content);
        publishInfo.setLikeCount(this._like_count);
        publishInfo.setCommentCount(this._comment_count);
        publishInfo.setLiked(this._liked);
        
        // Example: "5,9" gives [5, 9], and any piece that Long.valueOf rejects is skipped; an
        // empty column sets no list at all.
        if(!TextUtils.isEmpty(_groups)){
        	String[] groupArray = _groups.split(",");
        	
        	ArrayList<Long> groups = new ArrayList<Long>();
        	for(String temp : groupArray){
        		try {
        			Long id = Long.valueOf(temp);
        			groups.add(id);
				} catch (Exception ignore) {
					
				}
        	}
        	publishInfo.setSharedGroups(groups);
        }
		publishInfo.setCreateTime(this._create_time);
        publishInfo.setUpdateTime(this._update_time);
        publishInfo.setOnlyParticipatorVisible(this._only_participator_visible);
        
        // Malformed JSON is ignored, and the parent activity is then set to null.
        if (!TextUtils.isEmpty(this._related_activity_json)) {
        	 PublishInfo publishInfoVo = null;
        	 try {
				 publishInfoVo = new Gson().fromJson(_related_activity_json, PublishInfo.class);
			 } catch (JsonSyntaxException ignore) {
				 
			 }
             publishInfo.setParentActivity(publishInfoVo);
        }
        
        if (publishInfo.getType() == 4) {
        	
        	ActivityInfo activityInfo = new ActivityInfo();
        	 
        	activityInfo.setJoined(this._joined);
            activityInfo.setActivityType(this._activity_type);
            activityInfo.setMaxCount(this._max_count);
            activityInfo.setJoinedCount(this._joined_count);
            activityInfo.setStatus(this._activity_status);
            
            activityInfo.setStartTime(this._start_time);
            // Here _end_time is read as the activity end; the type 3 branch reads the same column
            // as the vote end time.
            activityInfo.setEndTime(this._end_time);
            activityInfo.setDeadline(this._deadline);
            activityInfo.setAddress(this._address);
            activityInfo.setLatitude(this._latitude);
            activityInfo.setLongitude(this._longitude);
            activityInfo.setPhoneNo(this._phone_no);
            activityInfo.setEmail(this._email);
            activityInfo.setJoinCode(this._join_code);
            activityInfo.setAllowInvite(this._allow_invite);
            activityInfo.setRecommendToFriends(this._recommend_to_friend);
            activityInfo.setReview(this._review);   // 设置是否需要报名审核
            activityInfo.setApplyStatus(this._activity_apply_status);
            
            // A TypeToken is needed so that Gson builds a list of ActivityEnrollInfoItem;
            // malformed JSON throws before the loop, so no enroll items are added.
            if (null != this._enroll_info) {
                try {
                	Type elementType = new TypeToken<List<ActivityEnrollInfoItem>>(){}.getType();
                    Gson gson = new Gson();
                    List<ActivityEnrollInfoItem> itemsList = (List<ActivityEnrollInfoItem>)gson.fromJson(this._enroll_info, elementType);
                    if (null != itemsList && !itemsList.isEmpty()) {
                        for (ActivityEnrollInfoItem item : itemsList) {
                            activityInfo.addEnrollInfos(item);
                        }
                    }
                } catch (JsonSyntaxException exp) {
                    exp.printStackTrace();
                }
            }
            
            // Malformed chat group JSON prints the stack trace and leaves the chat group unset.
            if (null != this._chat_group) {
            	try {
            		Gson gson = new Gson();
            		GroupInfo chatGroup = gson.fromJson(this._chat_group, GroupInfo.class);
            		activityInfo.setChatGroup(chatGroup);
            	} catch (JsonSyntaxException exp) {
                    exp.printStackTrace();
                }
            }
            
            publishInfo.setActivityInfo(activityInfo);
        }else if(publishInfo.getType() == 3){
        	publishInfo.setVoteEndTime(this._end_time);
        	publishInfo.setVoted(this._voted);
        	publishInfo.setMaxChoice(this._max_choice);
        	publishInfo.setVoteType(this._vote_type);
        	publishInfo.setIsRegisteredBallot(this._is_registered_ballot);
        }
        
        
        // The cover is restored only when the row references one.
        if (null != this._cover) {
        	publishInfo.setCover(this._cover.convertToWZMediaFile());                                         
        }
		
		return publishInfo;
	}
	
	
	/**
	 * Saves the cover row; it does nothing when there is no cover.
	 */
	public void saveCover() {
		if (null != this._cover) {
			this._cover.save();
		}
	}
}
