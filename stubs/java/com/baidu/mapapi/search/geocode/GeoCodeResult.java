// Stand-in for the Baidu search SDK: a forward geocode result (never produced by the stand-in).
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
