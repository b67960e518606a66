/*
 * Holds one download event as a Base64 string of DownloadAction protobuf bytes, keyed by a random
 * UUID assigned in createEvent. eventAction decodes and parses the string back, and returns null
 * when the string is empty or parsing throws.
 */
package com.teltenor.dam.models.store;

import com.teltenor.device.EncodingUtils;
import com.teltenor.device.StringUtils;
import com.teltenor.dam.models.BaseJsonModel;
import com.teltenor.dam.models.rest.DamModels;

import java.util.UUID;

public class DNEvent extends BaseJsonModel {

    public String key;
    public String event;

    public static DNEvent createEvent(byte[] protobufBytes){
        DNEvent event = new DNEvent();
        // Each call gets a fresh key, so encoding the same bytes twice yields two distinct events.
        event.key = UUID.randomUUID().toString();
        event.event = EncodingUtils.encodeBase64(protobufBytes);
        return event;
    }

    public DamModels.DownloadAction eventAction(){
        DamModels.DownloadAction action = null;
        if(!StringUtils.isEmpty(event)){
            byte[] bytes = EncodingUtils.decodeBase64(event);

            try {
                action = DamModels.DownloadAction.parseFrom(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return action;
    }
}
