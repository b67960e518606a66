/*
 * Carries one ObjectQRShareUrl as the data of a BaseResponse. It holds an id, a share URL string
 * and a creation time string.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class ObjectQRShareUrlResponse extends BaseResponse {

    public ObjectQRShareUrl data;

    public void setData(ObjectQRShareUrl data) {
        this.data = data;
    }

    /**
     * Declared as a non-static inner class, so each instance belongs to an enclosing response.
     */
    public class ObjectQRShareUrl {
        public Long id;
        public String share_url;
        public String create_time;

        public void setId(Long id) {
            this.id = id;
        }

        public void setShare_url(String share_url) {
            this.share_url = share_url;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }
    }
}
