/*
 * Pairs a remind id with an apply count, and converts lists of these pairs to and from a JSON
 * string shaped as an object whose applyInfos array holds remindId and applyCount entries. Writing
 * uses org.json; reading uses Gson, which fills the private fields by matching the same key names.
 */
package com.sysato.me.model.vo;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityApplyInfo {

    private long remindId;
    private int applyCount;

    public ActivityApplyInfo() {
    }

    public ActivityApplyInfo(long remindId, int applyCount) {
        this.remindId = remindId;
        this.applyCount = applyCount;
    }

    public long getRemindId() {
        return remindId;
    }

    public void setRemindId(long remindId) {
        this.remindId = remindId;
    }

    public int getApplyCount() {
        return applyCount;
    }

    public void setApplyCount(int applyCount) {
        this.applyCount = applyCount;
    }
    
    /**
     * A null list gives null; an empty list gives an object with an empty applyInfos array.
     */
    public static String getApplyInfosJson(ArrayList<ActivityApplyInfo> infos) {
        if (infos == null) {
            return null;
        }
        
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        
        // If a JSONException is thrown, the remaining entries and the applyInfos key are skipped,
        // so the string returned may be just an empty object.
        try {
            for (ActivityApplyInfo info : infos) {
                JSONObject obj = new JSONObject();
                obj.put("remindId", info.remindId);
                obj.put("applyCount", info.applyCount);
                array.put(obj);
            }
            
            object.put("applyInfos", array);
        } catch (JSONException e) {
        }
        
        return object.toString();
    }
    
    /**
     * Empty or null text gives null; otherwise each element of the applyInfos array becomes one
     * instance, in order. Parse errors are not caught here and propagate to the caller.
     */
    public static ArrayList<ActivityApplyInfo> getApplyInfos(String json) {
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();

            JsonObject object = parser.parse(json).getAsJsonObject();
            JsonArray arrays = object.getAsJsonArray("applyInfos");
            
            ArrayList<ActivityApplyInfo> applyInfos = new ArrayList<ActivityApplyInfo>();
            
            for (JsonElement accept : arrays) {
                // Gson builds each instance through the no-arg constructor and sets remindId and
                // applyCount by field name, so a missing key leaves that value at 0.
                ActivityApplyInfo info = gson.fromJson(accept, ActivityApplyInfo.class);
                applyInfos.add(info);
            }
            
            return applyInfos;
        }
        
        return null;
    }
}
