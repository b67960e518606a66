/*
 * Gson model of one opened share of a red packet: owner, status, timestamps, a share URL, the
 * amount, the parent packet and a nested split record. JSON keys such as value and web_url are
 * renamed through @SerializedName. clone copies the whole object graph through JSON.
 */
package com.sysato.me.model.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RedPacketOpendInfo implements Serializable {

    private static final long serialVersionUID = 8844679307780705011L;

    public String no;
    public UserProfile owner;
    public Integer status;
    @SerializedName("create_time")
    public String createTime;
    @SerializedName("update_time")
    public String updateTime;
    @SerializedName("web_url")
    public String shareUrl;
    @SerializedName("packet")
    public RedPacketInfo packetInfo;
    @SerializedName("value")
    public Long amount;
    @SerializedName("type")
    public Integer packetType;
    @SerializedName("unpack_packet")
    public RedPacketSplitOpenInfo splitInfo;
    @SerializedName("unpacked_count") 
    public Integer openCount;

    @Override
    public RedPacketOpendInfo clone() {
        RedPacketOpendInfo cloneObject = null;

        try {
            // Serializing to JSON and parsing it back yields new instances of the nested profile,
            // packet and split objects too. The static serialVersionUID is left out of the JSON.
            // On any exception the trace is printed and null is returned.
            cloneObject = new Gson().fromJson(new Gson().toJson(this), RedPacketOpendInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cloneObject;
    }

}
