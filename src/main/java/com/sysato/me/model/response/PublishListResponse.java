/*
 * Carries one page of Publish items in data, which stays null when the answer has no data key.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.ArrayList;

/**
 * One page of publishes ("data"), with the total count and the next page.
 */
public class PublishListResponse extends BaseListResponse {

    private ArrayList<Publish> data;

    public ArrayList<Publish> getData() {
        return data;
    }
}
