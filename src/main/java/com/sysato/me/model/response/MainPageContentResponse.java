/*
 * Holds the home page payload: one MainPageData with four Publish lists and one list of AdActivity
 * entries. Each list is filled through its own setter or by direct field access.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

import java.util.List;

public class MainPageContentResponse extends BaseResponse {

    public MainPageData data;

    public void setData(MainPageData data) {
        this.data = data;
    }

    /**
     * MainPageData is an inner, non-static class, so each instance is tied to an enclosing
     * MainPageContentResponse instance.
     */
    public class MainPageData {
        public List<Publish> start_activity; // 快要开始
        public List<Publish> activity_show; // 看秀
        public List<Publish> friend_joined_activity; // 好友参与
        public List<Publish> activity_you_like; // 你可能喜欢
        /**
         * Unlike the other four sections, this list holds AdActivity pairs of an activity and an
         * advertise object rather than bare Publish entries.
         */
        public List<AdActivity> advertise_activity;

        public void setStart_activity(List<Publish> start_activity) {
            this.start_activity = start_activity;
        }

        public void setActivity_show(List<Publish> activity_show) {
            this.activity_show = activity_show;
        }

        public void setFriend_joined_activity(List<Publish> friend_joined_activity) {
            this.friend_joined_activity = friend_joined_activity;
        }

        public void setActivity_you_like(List<Publish> activity_you_like) {
            this.activity_you_like = activity_you_like;
        }

        public void setAdvertise_activity(List<AdActivity> advertise_activity) {
            this.advertise_activity = advertise_activity;
        }
    }
}
