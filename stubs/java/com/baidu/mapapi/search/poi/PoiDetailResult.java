// Stand-in for the Baidu search SDK: a place's details (never produced by the stand-in).
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
