/*
 * Declares a paged source of PublishInfo items: a page is asked for after a last id with a request
 * size, alongside hasMore, refresh and joined-status checks.
 */
package com.sysato.me.ui.activity.activity;

import com.sysato.me.model.vo.PublishInfo;

import java.util.List;

public interface PublishInfoSource {

    public boolean isRefreshNeeded(boolean activateView);

    public boolean hasMore();

    public List<PublishInfo> queryPublishInfos(Long lastId, int reqSize);

    public boolean hasJoined(Long infoId);
}
