/*
 * Mutable holder pairing an event type with timestamp, content and index fields.
 */
package com.sysato.me.chat.message;

public class MessageEvent {

    public  enum EventType {
    	MSG_STATUS_CHANGED,
    	MSG_THREAD_CLEARD
    }

    public EventType type;
    public long timestamp;
    public String content;
    public int index;
}
