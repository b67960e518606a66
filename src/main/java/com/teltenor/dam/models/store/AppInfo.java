/*
 * Wraps a single DamModels.AppInfoResponse protobuf message and answers per-slot questions about
 * its third-party slots. Instances come only from fromBase64String or fromProtoBufBytes, which
 * swallow decode or parse failures and leave the model null; toBase64String reverses the Base64
 * path. The public GDT queries rely on two private scans over the slot list: one finds the first
 * slot matching both a slot id and a third id, and the other finds the highest-priority slot for a
 * slot id. With a null model every query returns null or false instead of failing.
 */
package com.teltenor.dam.models.store;

import com.teltenor.device.EncodingUtils;
import com.teltenor.device.StringUtils;
import com.teltenor.dam.models.rest.DamModels;

public class AppInfo {

    private static final String GDT_SOURCE = "GDT";

    private DamModels.AppInfoResponse mInfoModel;

    private AppInfo(){

    }

    /**
     * Returns a non-null AppInfo even when the input cannot be decoded or parsed, so callers see a
     * failure only through null results from the queries or from toBase64String.
     */
    public static AppInfo fromBase64String(String base64String){
        AppInfo appInfo = new AppInfo();
        try{
            byte[] bytes = EncodingUtils.decodeBase64(base64String);
            if(bytes != null){
                DamModels.AppInfoResponse params = DamModels.AppInfoResponse.parseFrom(bytes);
                appInfo.mInfoModel = params;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return appInfo;
    }

    public String toBase64String(){
        String result;
        // A wrapper whose parse failed serializes to null rather than to an empty string.
        if(mInfoModel == null){
            result = null;
        }else{
            byte[] bytes =mInfoModel.toByteArray();
            result = EncodingUtils.encodeBase64(bytes);
        }
        return result;
    }

    public static AppInfo fromProtoBufBytes(byte[] bytes){
        AppInfo appInfo = new AppInfo();
        try {
            DamModels.AppInfoResponse response = DamModels.AppInfoResponse.parseFrom(bytes);
            appInfo.mInfoModel = response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    /**
     * 获取第一个与给定的slotId和thidId都匹配的第三方Slot
     * @param slotId
     * @param thidId
     * @return
     */
    private DamModels.AppSlot getFirstMatchedThirdSlot(String slotId, String thidId){
        DamModels.AppSlot result = null;
        if(mInfoModel != null){
            // Scans in list order and stops at the first hit, so later slots with the same slot id
            // and third id are ignored.
            for(int i = 0; i < mInfoModel.getSlotsCount(); ++i){
                DamModels.AppSlot slot = mInfoModel.getSlots(i);
                if(slot != null && StringUtils.equals(slot.getSlotId(), slotId)
                        && StringUtils.equals(slot.getThirdId(), thidId)){
                    result = slot;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 获取与给定的slotId匹配且优先级最高的三方Slot
     * @param slotId
     * @return
     */
    private DamModels.AppSlot getHighestMatchedThirdSlot(String slotId){
        DamModels.AppSlot result = null;
        if(mInfoModel != null){
            for(int i = 0; i < mInfoModel.getSlotsCount(); ++i){
                DamModels.AppSlot slot = mInfoModel.getSlots(i);
                if(slot != null && StringUtils.equals(slot.getSlotId(), slotId)){
                    if(result == null){
                        result = slot;
                    }else{
                        // The strict comparison keeps the earlier slot on a tie: with priorities
                        // 5, 12, 12 the first slot with 12 wins.
                        if(slot.getPriority() > result.getPriority()){
                            result = slot;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取第一个与给定的slotId都匹配的GDT的appKey
     * @param slotId
     * @return
     */
    public String getGDTAppKey(String slotId){
        DamModels.AppSlot slot = this.getFirstMatchedThirdSlot(slotId, GDT_SOURCE);
        return slot != null ? slot.getThirdAppid() : null;
    }

    /**
     * 获取第一个与给定的slotId都匹配的GDT的slotId
     * @param slotId
     * @return
     */
    public String getGDTSlotId(String slotId){
        DamModels.AppSlot slot = this.getFirstMatchedThirdSlot(slotId, GDT_SOURCE);
        return slot != null ? slot.getThirdSlotid() : null;
    }

    /**
     * GDT是否是最高优先级的
     * @param slotId
     * @return
     */
    public boolean isGDTHighestPriority(String slotId){
        boolean res = false;
        if(mInfoModel != null){
            DamModels.AppSlot slot = this.getHighestMatchedThirdSlot(slotId);
            // True only when the top slot for this slot id is a GDT slot with a priority above 10,
            // so a GDT slot at exactly 10 returns false.
            if(slot != null && StringUtils.equals(slot.getThirdId(), "GDT") && slot.getPriority() > 10){
                res = true;
            }
        }
        return res;
    }
}
