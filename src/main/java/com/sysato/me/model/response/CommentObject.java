/*
 * Pairs a Comment with the raw JSON of its target object, and getFormatObject exposes that JSON
 * parsed as a Publish.
 */
package com.sysato.me.model.response;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class CommentObject {
	
	private Comment comment;
	private JsonObject object;
	private Object mObject;
	
	public Comment getComment() {
		return comment;
	}
	
	public void setComment(Comment comment) {
		this.comment = comment;
	}
	
	public JsonObject getObject() {
		return object;
	}
	
	public void setObject(JsonObject object) {
		this.object = object;
	}
	
	public Object getFormatObject() {
        // Parses only when nothing is cached and both comment and JSON are set; later setObject
        // calls leave the cached value unchanged.
        if (mObject == null && comment != null && object != null) {
            mObject = new Gson().fromJson(object, Publish.class);
        }
        return mObject;
    }
	
	public void setFormatObject(Object obj) {
        mObject = obj;
    }
}
