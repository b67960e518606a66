/*
 * Carries one page of application thread entries in data, on top of the shared list response
 * fields.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The thread of an application; handed on in a Bundle, so it is Serializable.
 */
public class ActivityApplyCommentResponse extends BaseListResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Left null by parsing when the response has no list; getData returns it as is.
	 */
	private ArrayList<ActivityApplyComment> data;

	public ArrayList<ActivityApplyComment> getData() {
		return data;
	}
}
