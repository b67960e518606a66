/*
 * A Gson exclusion strategy that skips every field whose name is in the array passed to the
 * constructor, on any class, and never skips whole classes. Names must match exactly, including
 * case, and a name listed twice becomes a single map entry.
 */
package com.sysato.me.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON字段排除策略类
 */
public class FieldExclusionStrategy implements ExclusionStrategy {

    private Map<String, String> excludedFields;

    public FieldExclusionStrategy(String[] fieldsToExclude) {
        excludedFields = new HashMap<String, String>();

        for (String fieldName : fieldsToExclude) {
            excludedFields.put(fieldName, fieldName);
        }
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    /**
     * 判断是否跳过指定FieldAttributes
     * @param fa 要判断的FieldAttributes
     * @return boolean
     */
    @Override
    public boolean shouldSkipField(FieldAttributes fa) {
        return excludedFields.containsKey(fa.getName());
    }
}
