/*
 * JSON model that pairs a url with a type code: 1 is TYPE_WEB and 2 is TYPE_CONTENT.
 */
package com.teltenor.dam.models.config;

import com.teltenor.dam.models.BaseJsonModel;

public class ZhiCmd extends BaseJsonModel {
  public static final int TYPE_WEB = 1;
  public static final int TYPE_CONTENT = 2;

  public int type;
  public String url;
}
