/*
 * Plain data holder for one activity reminder entry. It carries an id and join code, a numeric
 * type and apply status, two Publish references, the owner and sender profiles, and a comment text
 * with its creation time string. It may also carry an ActivityApplyComment and an ActivityCheckIn.
 * Every field has a getter and setter that read or store it unchanged, with no checks or defaults
 * beyond Java's zero and null.
 */
package com.sysato.me.model.response;

public class ActivityRemindInfo {
	
	private long id;
	private long join_code;
	private int type;
	/**
	 * Both activity and publish have type Publish; nothing here ties one to the other, so either
	 * may be set alone.
	 */
	private Publish activity;
	private Publish publish;
	private UserProfile owner;
    private UserProfile sender;
    private String comment;
    /**
     * Kept as a raw string; no parsing or format check happens here.
     */
    private String create_time;
    private int apply_status;
    
    private ActivityApplyComment comments;
	private ActivityCheckIn sign;

	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getJoin_code() {
		return join_code;
	}
	
	public void setJoin_code(long join_code) {
		this.join_code = join_code;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public Publish getActivity() {
		return activity;
	}
	
	public void setActivity(Publish activity) {
		this.activity = activity;
	}
	
	public Publish getPublish() {
		return publish;
	}
	
	public void setPublish(Publish publish) {
		this.publish = publish;
	}
	
	public UserProfile getOwner() {
		return owner;
	}
	
	public void setOwner(UserProfile owner) {
		this.owner = owner;
	}
	
	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public String getCreate_time() {
		return create_time;
	}
	
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	
	public UserProfile getSender() {
		return sender;
	}
	
	public void setSender(UserProfile sender) {
		this.sender = sender;
	}

	public int getApply_status() {
		return apply_status;
	}

	public void setApply_status(int apply_status) {
		this.apply_status = apply_status;
	}

	public ActivityApplyComment getComments() {
		return comments;
	}

	public void setComments(ActivityApplyComment comments) {
		this.comments = comments;
	}

	public ActivityCheckIn getSign() {
		return sign;
	}

	public void setSign(ActivityCheckIn sign) {
		this.sign = sign;
	}
}
