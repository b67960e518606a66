/*
 * Abstract chat partner, user or group, exposing id, name, thumbnail URL and underlying source.
 */
package com.sysato.me.chat.message;

public abstract class ChatTarget {

    public abstract long getId();

    public abstract String getName();

    public abstract String getThumbnailUrl();

    public abstract Object getSource();
}
