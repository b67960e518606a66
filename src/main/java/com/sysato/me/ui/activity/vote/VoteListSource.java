/*
 * Lets a vote list screen reload votes, page cached votes from a base id, and ask whether more
 * remain.
 */
package com.sysato.me.ui.activity.vote;

import com.sysato.me.model.vo.PublishInfo;

import java.util.List;

public interface VoteListSource {
    
    public boolean reloadVotes(boolean latest);
    public boolean hasMore();
    public boolean hasMoreAfter(Long base);
    public List<PublishInfo> loadVotes(Long base, int limit);
    
}
