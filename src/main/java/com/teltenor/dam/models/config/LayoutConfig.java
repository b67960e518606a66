/*
 * Public fields hold a list of LayoutConfigItem entries and a list of LayoutConfigExclude entries.
 */
package com.teltenor.dam.models.config;

import com.teltenor.dam.models.BaseJsonModel;

import java.util.List;

/**
 * 云端布局配置：可用布局及各SDK版本停用的布局
 */
public class LayoutConfig extends BaseJsonModel {
    public List<LayoutConfigItem> data;
    public List<LayoutConfigExclude> android_disable;
}
