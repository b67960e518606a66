/*
 * Declares the operations a show-list screen delegates to its data source: requesting, refresh
 * checking, removal checking and paged loading.
 */
package com.sysato.me.ui.activity.show;

import com.sysato.me.model.vo.PublishInfo;

import java.util.List;

public interface ShowListProxy {

    public boolean requestList(final boolean refresh);
    
    public boolean refreshList();
    
    public boolean removePublish(final Long publishId);
    
    public List<PublishInfo> loadPublishes(Long lastId, final int pageSize);
    
}
