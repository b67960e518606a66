/*
 * Reads a push payload's action, type and push_time, and classifies it by comparing type with the
 * ordinals of the private PushType enum. INTENT_MESSAGE is 0 and NOTIFICATION is 1, so reordering
 * the enum changes these codes. isValid gates the other three checks, which return false for an
 * invalid body.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;

public class PushBody {
	
	public static class WalletData {

		@SerializedName(value = "trade_no")
        public String tradeNo;
	}

    private enum PushType {
        INTENT_MESSAGE, NOTIFICATION
    }

    public Integer action;
    public Integer type;
    @SerializedName(value = "push_time") public String pushTime;

    /**
     * A null type is invalid; type 0 is valid even without an action, and any other type needs a
     * non-null action.
     */
    public boolean isValid() {
        if (type == null) {
            return false;
        }

        if (type == PushType.INTENT_MESSAGE.ordinal()) {
            return true;
        }

        if (action == null) {
            return false;
        }
        
        return true;
    }

    public boolean isReferAccountPush() {
        if (!isValid()){
            return false;
        }

        if (type.intValue() == PushType.INTENT_MESSAGE.ordinal()) {
            return true;
        }

        // After isValid passes, action is non-null here, so unboxing cannot throw; action 601
        // returns false and every other value returns true.
        switch (action){
            case 601:
            	return false;
        }

        return true;
    }

    public boolean isNotification() {
        return isValid()?type.intValue() == PushType.NOTIFICATION.ordinal():false;
    }

    public boolean isMessagePush() {
        return isValid()?type.intValue() == PushType.INTENT_MESSAGE.ordinal():false;
    }

}
