package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

import java.util.ArrayList;

/**
 * Where to upload each file asked for, in the order the files were sent ("data").
 */
public class GetUploadUrlResponse extends BaseResponse {

    private ArrayList<UploadUrl> data;

    public ArrayList<UploadUrl> getData() {
        return data;
    }

    public static class UploadUrl {
        private Integer id;
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
