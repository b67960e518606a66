/*
 * Ties a count to an event through the same primaryId field that Event uses.
 */
package com.teltenor.dam.models.store;

import com.teltenor.dam.models.BaseJsonModel;

/**
 * 某一事件的累计次数
 */
public class EventStatistics extends BaseJsonModel {
    public String primaryId;
    public int count;
}
