/*
 * Thin wrapper over one Gson instance that reads JSON into a given class, with an optional lenient
 * mode, and writes any object back to JSON.
 */
package com.teltenor.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

/**
 * Gson的封装
 */
public class JsonMapper {
    private final Gson gson = new GsonBuilder().create();
    private boolean lenient;

    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public <T> T fromJson(Class<T> clz, String json) {
        JsonReader reader = new JsonReader(new StringReader(json));
        // Strictness is set on the reader, so lenient parsing applies only to fromJson. toJson
        // always writes standard JSON.
        reader.setLenient(lenient);
        return gson.fromJson(reader, clz);
    }

    public String toJson(Object obj) {
        return gson.toJson(obj);
    }
}
