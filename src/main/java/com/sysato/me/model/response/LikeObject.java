/*
 * Pairs a Like with the raw JSON of its target object, and getFormatObject exposes that JSON
 * parsed as a Publish.
 */
package com.sysato.me.model.response;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class LikeObject {
	
	private Like like;
	private JsonObject object;
	private Object mObject;
	
	public Like getLike() {
		return like;
	}
	
	public void setLike(Like like) {
		this.like = like;
	}
	
	public JsonObject getObject() {
		return object;
	}
	
	public void setObject(JsonObject object) {
		this.object = object;
	}
	
	public Object getFormatObject() {
        // Parses with Gson only when nothing is cached and both like and JSON are set;
        // setFormatObject overwrites the cached value directly.
        if (mObject == null && like != null && object != null) {
            mObject = new Gson().fromJson(object, Publish.class);
        }
        return mObject;
    }
	
	public void setFormatObject(Object obj) {
        mObject = obj;
    }
}
