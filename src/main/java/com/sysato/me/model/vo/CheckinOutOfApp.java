/*
 * Serializable holder for an activity id, a check-in id and a check-in code, with public fields
 * and no behavior.
 */
package com.sysato.me.model.vo;

import java.io.Serializable;

public class CheckinOutOfApp implements Serializable {

	private static final long serialVersionUID = -7050835284463043002L;
	public long activityId;
	public long checkinId;
	public String checkinCode;
}
