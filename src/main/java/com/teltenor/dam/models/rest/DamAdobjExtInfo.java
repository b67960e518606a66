/*
 * Holds a single public file_md5 string and extends BaseJsonModel.
 */
package com.teltenor.dam.models.rest;

import com.teltenor.dam.models.BaseJsonModel;

/**
 * Adobj.extinfo中的JSON
 */
public class DamAdobjExtInfo extends BaseJsonModel {
    public String file_md5;
}
