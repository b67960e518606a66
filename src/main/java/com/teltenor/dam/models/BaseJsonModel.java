/*
 * Base class for JSON-backed models: fromJsonString parses leniently into the given class and
 * returns null for null or empty input or when parsing throws, while toJsonString serialises the
 * instance itself.
 */
package com.teltenor.dam.models;

import com.teltenor.common.json.JsonMapper;

public class BaseJsonModel {
  public static <T> T fromJsonString(Class<T> clz, String json) {
    T model = null;

    if (json != null && json.length() != 0) {
      try {
        JsonMapper jsonMapper = new JsonMapper();
        jsonMapper.setLenient(true);
        model = jsonMapper.fromJson(clz, json);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return model;
  }

  public String toJsonString() {
    JsonMapper jsonMapper = new JsonMapper();

    return jsonMapper.toJson(this);
  }
}
