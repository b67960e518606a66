/*
 * Gson model of one split opening: the opener, the total value, the share this opener owns, when
 * it was opened, and the opened packet it came from. All of these use keys renamed through
 * @SerializedName.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RedPacketSplitOpenInfo implements Serializable {

    private static final long serialVersionUID = -5676738042678463593L;
    
    public Integer id;
    public UserProfile owner;
    @SerializedName("value")
    public Long totalAmount;
    @SerializedName("owned_value")
    public Long splitAmount;
    @SerializedName("unpacked_time")
    public String opendTime;
    @SerializedName("tiny_packet")
    public RedPacketOpendInfo opendPacket;

}
