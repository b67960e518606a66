/*
 * Stores a group as a group_info row and rebuilds a GroupInfo from that row. The constructor
 * copies the value object, keeps only the owner's user id, and turns the image list into a JSON
 * string through getImageDescToJSONString. convertGroupInfo reverses this: it creates an owner
 * UserInfo that carries only that id and parses the images back through getImageDesc. The writer
 * puts the array under an "imageDesc" key, and the reader parses the whole string as a GroupInfo
 * and reads its image list, so both sides rely on that key mapping onto GroupInfo's image field in
 * Gson.
 */
package com.sysato.me.model.persistence;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(id = "_id", name = "group_info")
public class DBGroupInfo extends Model{

	@Column(name = "group_id")
	public Long _group_id;
	@Column(name = "owner_id")
	public Long _owner_id;
	@Column(name = "group_owner_id")
	public Long _group_owner_id;
	@Column(name = "name")
	public String _name;
	@Column(name = "type")
	public Integer _type;
	@Column(name = "icon")
	public String _icon;
	@Column(name = "description")
	public String _description;
	@Column(name = "max_member")
	public Integer _max_member;
	@Column(name = "member_count")
	public Integer _member_count;
	@Column(name = "create_time")
	public String _create_time;
	@Column(name = "update_time")
	public String _update_time;
	@Column(name = "image_desc")
	public String _image_desc;
	@Column(name = "review_mode")
	public Boolean _review_mode;
	
	public DBGroupInfo(){
		
	}
	
	public DBGroupInfo(GroupInfo groupInfo, Long ownerId){
		_group_id = groupInfo.getIdObj();
		_owner_id = ownerId;
		
		// A group with no owner stores 0 instead of null, so after conversion the rebuilt owner
		// has user id 0.
		_group_owner_id = groupInfo.getOwner() != null ? groupInfo.getOwner().getUserId() : 0L;
		_name = groupInfo.getName();
		_type = groupInfo.getTypeObj();
		_icon = groupInfo.getIcon();
		_description = groupInfo.getDescription();
		_max_member = groupInfo.getMaxMemberObj();
		_member_count = groupInfo.getMemberCountObj();
		_create_time = groupInfo.getCreateTime();
		_update_time = groupInfo.getUpdateTime();
		// A null or empty image list stores null in this column.
		_image_desc = getImageDescToJSONString(groupInfo.getImageDesc());
		_review_mode = groupInfo.getGroupReviewOn();
	}
	
	public GroupInfo convertGroupInfo(){
		GroupInfo groupInfo = new GroupInfo();
		
		groupInfo.setId(_group_id);
		
		// The rebuilt owner holds only the user id; no other owner details are saved, so none come
		// back.
		UserInfo userInfo = new UserInfo();
		userInfo.setUserId(_group_owner_id);
		
		groupInfo.setOwner(userInfo);
		groupInfo.setName(_name);
		groupInfo.setType(_type);
		groupInfo.setIcon(_icon);
		groupInfo.setDescription(_description);
		groupInfo.setMaxMember(_max_member);
		groupInfo.setCreateTime(_create_time);
		groupInfo.setUpdateTime(_update_time);
		groupInfo.setMemberCount(_member_count);
		groupInfo.setImageDesc(getImageDesc());
		groupInfo.setGroupReviewOn(_review_mode);
		
		return groupInfo;
	}
	
	private ArrayList<WZMediaFile> getImageDesc(){
		ArrayList<WZMediaFile> list = null;
    	// A null or empty column returns a null list, not an empty one.
    	if(TextUtils.isEmpty(_image_desc)){
    		
    	}else{
    		Gson gson = new Gson();
    		try{
    			// Malformed JSON prints the stack trace and leaves the list null.
    			GroupInfo groupInfo = gson.fromJson(_image_desc, GroupInfo.class);
    			list = groupInfo.getImageDesc();
    		}catch(JsonSyntaxException e){
    			e.printStackTrace();
    		}
    	}
    	return list;
	}
	
	/**
	 * For two images this gives {"imageDesc":[{...},{...}]}; a null or empty list gives null.
	 */
	public static String getImageDescToJSONString(ArrayList<WZMediaFile> images){
    	String jsonString = null;
    	
    	if(null != images && !images.isEmpty()){
    		JSONObject jsonObject = new JSONObject();
    		JSONArray jsonArray = new JSONArray();
    		
    		try {
    			for(WZMediaFile wzMediaFile : images){
					jsonArray.put(wzMediaFile.toJsonObject());
				}
				jsonObject.put("imageDesc", jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		jsonString = jsonObject.toString();
    	}
    	
    	return jsonString;
    }
}
