/*
 * Pairs an sdk_version string with an int array; LayoutConfig lists these.
 */
package com.teltenor.dam.models.config;

public class LayoutConfigExclude {
    public String sdk_version;
    public int[] data;
}
