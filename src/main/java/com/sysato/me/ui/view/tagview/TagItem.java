/*
 * Abstract tag entry for a tag group: subclasses supply the name, and the selection flag is kept
 * here so it is serialized along with the item.
 */
package com.sysato.me.ui.view.tagview;

import java.io.Serializable;

/**
 * TagGroup 中的一个标签：名称、是否选中、能否删除
 */
public abstract class TagItem implements Serializable {
    private static final long serialVersionUID = 7046186712331473208L;

    private boolean selected;

    public abstract String getName();

    /**
     * Every tag can be deleted unless a subclass overrides this and returns false.
     */
    public boolean deleteEnable() {
        return true;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
