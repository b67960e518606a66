/*
 * Gson model of one red packet: its cover, description, owner, status, timestamps, total amount
 * and count, and the amount and count already opened. @SerializedName maps server keys such as
 * unpack_num and used onto the field names. tiny_packet nests an opened share.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.model.vo.WZMediaFile;

import java.io.Serializable;

public class RedPacketInfo implements Serializable {

    private static final long serialVersionUID = -2967876488775916979L;
    
    /**
     * Stays -1 when the JSON has no id, because Gson builds this class through its default
     * constructor and so keeps the initializer.
     */
    public Long id = -1L;
    public String no;
    public WZMediaFile cover;
    public String desc;
    public UserProfile owner;
    public Integer status;
    @SerializedName("create_time")
    public String createTime;
    @SerializedName("update_time")
    public String updateTime;
    @SerializedName("amount")
    public Long totalAmount;
    @SerializedName("unpack_num")
    public Integer totalCount;
    @SerializedName("used")
    public Long opendAmount;
    @SerializedName("unpacked_count")
    public Integer opendCount;
    public Integer type;
    @SerializedName("tiny_packet")
    public RedPacketOpendInfo opendInfo;
    
}
