/*
 * Holds one page of posts and the URL of the next page. addAll appends the given list as is, and
 * it must not be null.
 */
package com.sysato.me.model.vo;

import java.util.ArrayList;

public class PublishInfoList {

    private String nextUrl;
    private ArrayList<PublishInfo> mPublishInfos = new ArrayList<PublishInfo>();

    public ArrayList<PublishInfo> getPublishInfos() {
        return mPublishInfos;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public void setNextUrl(String nextPage) {
        this.nextUrl = nextPage;
    }

    public void addAll(ArrayList<PublishInfo> infos) {
        mPublishInfos.addAll(infos);
    }


}
