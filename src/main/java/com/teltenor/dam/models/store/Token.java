/*
 * Stores an addam token as Base64 TokenResp protobuf bytes alongside its submission fields, and
 * extracts the damid or token id from it on demand.
 */
package com.teltenor.dam.models.store;

import com.teltenor.device.EncodingUtils;
import com.teltenor.dam.models.BaseJsonModel;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.google.protobuf.InvalidProtocolBufferException;

public class Token extends BaseJsonModel {
    public String addamToken;
    public String submitDate;
    public int submitCount;
    public int active;

    /**
     * Each getter decodes and parses the stored string again. A null decode result or an
     * InvalidProtocolBufferException gives an empty string, while other exceptions are not caught
     * here.
     */
    public String getDamidFromAddamToken(){
        String damid = "";
        byte[] bytes = EncodingUtils.decodeBase64(addamToken);
        if(bytes == null){
            damid = "";
        }else{
            try {
                DamModels.TokenResp resp = DamModels.TokenResp.parseFrom(bytes);
                if(resp != null){
                    damid = resp.getDamid();
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        return damid;
    }

    public String getTokenidFromAddamToken(){
        String token = "";
        byte[] bytes = EncodingUtils.decodeBase64(addamToken);
        if(bytes == null){
            token = "";
        }else{
            try {
                DamModels.TokenResp resp = DamModels.TokenResp.parseFrom(bytes);
                if(resp != null){
                    token = resp.getToken();
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        return token;
    }

    /**
     * Bytes stored here are read back by the getters above, which Base64-decode addamToken.
     */
    public void setAddamTokenBytes(byte[] tokenBytes){
        addamToken = EncodingUtils.encodeBase64(tokenBytes);
    }
}
