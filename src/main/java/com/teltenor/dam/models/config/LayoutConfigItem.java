/*
 * Holds an int id, a url and an md5 string; LayoutConfig lists these.
 */
package com.teltenor.dam.models.config;

public class LayoutConfigItem {
    public int id;
    public String url;
    public String md5;
}
