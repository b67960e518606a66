/*
 * Indexes enrollment items by tag name in insertion order. Callers can then test whether a tag is
 * present and collect the images attached across all items.
 */
package com.sysato.me.model.vo;

import com.sysato.me.ui.view.tagview.TagItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityEnrollInfo implements Serializable {

    private static final long serialVersionUID = 6163622753665535727L;

    public LinkedHashMap<String, ActivityEnrollInfoItem> enrollInfos = new LinkedHashMap<String, ActivityEnrollInfoItem>();

    /**
     * A null list leaves the map empty. An item whose name repeats overwrites the earlier value
     * but keeps the earlier position, because LinkedHashMap keeps insertion order when a key is
     * put again. Items are iterated as TagItem and cast back to store them.
     */
    public ActivityEnrollInfo(List<ActivityEnrollInfoItem> infoItems) {
        if (infoItems == null) {
            return;
        }

        for (TagItem item : infoItems) {
            this.enrollInfos.put(item.getName(), (ActivityEnrollInfoItem) item);
        }
    }

    public boolean hasEnrollTag(String tag) {
        return this.enrollInfos.containsKey(tag);
    }

    /**
     * Joins images in map order and skips items with null or empty image lists. Returns null, not
     * an empty list, when no item has any images.
     */
    public List<WZMediaFile> getImageEnrollInfo() {
        List<WZMediaFile> images = null;
        for (Map.Entry<String, ActivityEnrollInfoItem> entry : enrollInfos.entrySet()) {
            ActivityEnrollInfoItem item = entry.getValue();

            if (item.getImages() != null && !item.getImages().isEmpty()) {
                if (images == null) {
                    images = new ArrayList<WZMediaFile>();
                }

                images.addAll(item.getImages());
            }
        }

        return images;
    }
}
