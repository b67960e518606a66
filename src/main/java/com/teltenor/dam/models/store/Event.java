/*
 * One locally kept event, keyed by primaryId and carrying its app id, type, time and report
 * status.
 */
package com.teltenor.dam.models.store;

import com.teltenor.dam.models.BaseJsonModel;

/**
 * 本地保存的事件；reportStatus 1待上报 2已上报
 */
public class Event extends BaseJsonModel {
    public String primaryId;
    public String appid;
    public String type;
    public String time;
    public int reportStatus;
}
