/*
 * Keeps an ordered in-memory list of posts plus a next-page token, and serves windows of it
 * starting just after a given post id. Changes lock on the list object, and additions skip any
 * post whose id is already listed. Id lookups go through indexAfterPublish, while replace and
 * remove match on uuid.
 */
package com.sysato.me.model.vo;

import java.util.ArrayList;
import java.util.List;

public class PublishList {

    String nextPage;
    List<PublishInfo> publishList;

    public PublishList() {
        publishList = new ArrayList<PublishInfo>();
    }

    public void reset() {
        synchronized (publishList) {
            publishList.clear();
        }

        nextPage = null;
    }

    public String getNextPage() {
        return nextPage;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    public boolean isEmpty() {
        return publishList.isEmpty();
    }

    /**
     * With a null afterId the window starts at 0. Otherwise it starts right after that post, and
     * the method returns null when the post is absent or last. Example: ids [10, 20, 30], afterId
     * 10, count 5 gives start 1 and an end clipped from 6 to 3, so [20, 30].
     */
    public List<PublishInfo> getPublishInfos(Long afterId, int count) {
        if (publishList.isEmpty()) {
            return null;
        }

        int startAt = 0;
        List<PublishInfo> publishInfos = new ArrayList<PublishInfo>();
        synchronized (publishList) {
            if (afterId != null) {
                startAt = indexAfterPublish(afterId);
                if (startAt < 0) {
                    return null;
                } else if (startAt == publishList.size()) {
                    return null;
                }
            }

            int endAt = startAt + count;
            if (endAt > publishList.size()) {
                endAt = publishList.size();
            }

            for (int i = startAt; i < endAt; i++) {
                publishInfos.add(publishList.get(i));
            }

            return publishInfos;
        }
    }

    /**
     * 在列表末尾添加数据
     */
    public void appendPublishs(List<PublishInfo> publishs) {
        if (publishs == null || publishs.isEmpty()) {
            return;
        }

        synchronized (publishList) {
            for (PublishInfo publishInfo : publishs) {
                // Deduplication is by getId(), so repeats within the same batch are dropped too.
                if (indexAfterPublish(publishInfo.getId()) < 0) { // 避免出现重复
                    publishList.add(publishInfo);
                }
            }
        }
    }

    /**
     * 添加到列表的第一个
     */
    public void addFront(PublishInfo publishInfo) {
        if (publishInfo != null) {
            synchronized (publishList) {
                // Same id check as appendPublishs, so an already listed post is not moved to the
                // front.
                if (indexAfterPublish(publishInfo.getId()) < 0) {
                    publishList.add(0, publishInfo);
                }
            }
        }
    }

    /**
     * 用指定的新的publishinfo 替换掉老的publishinfo
     */
    public void replacePublish(PublishInfo publishInfo) {
        // Replaces the first entry with the same uuid and keeps its position; nothing changes when
        // no uuid matches.
        if (publishInfo != null) {
            synchronized (publishList) {
                int i = 0;
                for (PublishInfo oldPubish : publishList) {
                    if (oldPubish.getUuid().equals(publishInfo.getUuid())) {
                        publishList.set(i, publishInfo);
                        break;
                    }

                    ++i;
                }
            }
        }
    }

    public void removePublish(PublishInfo publishInfo) {
        if (publishInfo != null) {
            synchronized (publishList) {
                for (PublishInfo oldPublish : publishList) {
                    // The break right after the removal stops the for-each before its iterator
                    // advances over the changed list.
                    if (oldPublish.getUuid().equals(publishInfo.getUuid())) {
                        publishList.remove(oldPublish);
                        break;
                    }
                }
            }
        }
    }
    /**
     * 判断列表中某个动态后面是否还有动态
     */
    public boolean hasPublishAfter(long publishId) {
        synchronized (publishList) {
            int index = indexAfterPublish(publishId);
            return (index >= 0 && index < publishList.size());
        }
    }

    /**
     * 查找某个动态 ID在列表中之后的位置
     *
     * @return 如果返回 -1 表示没有找到对应的动态, 否则返回该动态在列表中的索引加 1
     */
    private int indexAfterPublish(long publishId) {
        // Scans from the front, so the first matching id wins. Every caller holds the publishList
        // lock.
        int index = 0;
        for (PublishInfo publishInfo : publishList) {
            ++index; // 索引后移
            if (publishInfo.getId() == publishId) { // 找到该动态 返回其后一个位置
                return index;
            }
        }

        return -1; // 表示没有找到该动态
    }

}
