/*
 * Builds a fixed two-level region lookup once, in a static initializer. The key "000000" maps to
 * the provincial regions, and each provincial code maps to its own districts or cities. A lookup
 * goes parent code, then child code, then CityInfo; for example, getting "440000" and then
 * "440300" yields the CityInfo named 深圳市.
 */
package com.sysato.me.locate;

import java.util.HashMap;

/**
 * 行政区划表：上级区划编码 -> 下级区划（编码 -> 区划）。带下级的是 DistrictTag，其余是 CityTag。
 * "000000" 下是各省级区划。
 */
public class RegionTable {

	/**
	 * Filled only while the class loads. A parent code with no entry, such as a city code, gives
	 * null from get.
	 */
	public static final HashMap<String, HashMap<String, CityInfo>> citiesByProvince = new HashMap<String, HashMap<String, CityInfo>>();

	static {
		add("000000", new DistrictTag("110000", "北京市"), new DistrictTag("310000", "上海市"),
				new DistrictTag("440000", "广东省"), new DistrictTag("330000", "浙江省"),
				new DistrictTag("320000", "江苏省"), new DistrictTag("510000", "四川省"));
		add("110000", new CityTag("110101", "东城区"), new CityTag("110102", "西城区"),
				new CityTag("110105", "朝阳区"), new CityTag("110108", "海淀区"));
		add("310000", new CityTag("310101", "黄浦区"), new CityTag("310104", "徐汇区"),
				new CityTag("310105", "长宁区"), new CityTag("310115", "浦东新区"));
		add("440000", new CityTag("440100", "广州市"), new CityTag("440300", "深圳市"),
				new CityTag("440400", "珠海市"), new CityTag("440600", "佛山市"), new CityTag("441900", "东莞市"));
		add("330000", new CityTag("330100", "杭州市"), new CityTag("330200", "宁波市"),
				new CityTag("330300", "温州市"));
		add("320000", new CityTag("320100", "南京市"), new CityTag("320200", "无锡市"),
				new CityTag("320500", "苏州市"));
		add("510000", new CityTag("510100", "成都市"), new CityTag("510700", "绵阳市"));
	}

	/**
	 * Builds a fresh child map keyed by each region's code and puts it under parentCode. This
	 * replaces any earlier map for that parent rather than merging into it, and a repeated child
	 * code keeps the last region given.
	 */
	private static void add(String parentCode, CityInfo... regions) {
		HashMap<String, CityInfo> children = new HashMap<String, CityInfo>();
		for (CityInfo region : regions) {
			children.put(region.getCode(), region);
		}
		citiesByProvince.put(parentCode, children);
	}
}
