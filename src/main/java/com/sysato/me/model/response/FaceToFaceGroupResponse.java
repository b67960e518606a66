/*
 * Wraps the joined group two levels deep, so callers reach it through getData().getGroup(). Either
 * step is null when the server omits that level.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

/**
 * Answer to joining a face-to-face group by its code: the group sits one level down, under
 * data.group.
 */
public class FaceToFaceGroupResponse extends BaseResponse {

	private FaceToFaceGroup data;

	public FaceToFaceGroup getData() {
		return data;
	}

	public static class FaceToFaceGroup {

		private Group group;

		public Group getGroup() {
			return group;
		}
	}
}
