/*
 * Serializable page of red packet items with a total count and a title; given items are copied
 * into a new ArrayList, but a null or empty input leaves items null.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RedPacketItemList implements Serializable {
    private static final long serialVersionUID = 7485025372255595491L;

    public int total;
    public String title;
    public List<RedPacketItem> items;

    public RedPacketItemList(int totalCount, List<? extends RedPacketItem> items, String title) {
        this.total = totalCount;
        this.title = title;
        if (items != null && !items.isEmpty()) {
            this.items = new ArrayList<RedPacketItem>();
            this.items.addAll(items);
        }
    }
}
