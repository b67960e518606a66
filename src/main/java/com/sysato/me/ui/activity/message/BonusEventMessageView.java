/*
 * Message view for a red-packet-opened event, reusing GroupEventMessageView's layout and binding
 * unchanged.
 */
package com.sysato.me.ui.activity.message;

import android.content.Context;

/**
 * "A red packet was opened" event, shown like a group event.
 */
public class BonusEventMessageView extends GroupEventMessageView {

    public BonusEventMessageView(Context context) {
        super(context);
    }
}
