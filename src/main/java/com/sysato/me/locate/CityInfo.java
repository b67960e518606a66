/*
 * Holds one administrative region as a code and a name, both set once in the constructor with no
 * setters; RegionTable uses the code as its map key.
 */
package com.sysato.me.locate;

import java.io.Serializable;

/**
 * 行政区划：编码和名称
 */
public class CityInfo implements Serializable {
	private static final long serialVersionUID = 2870415218651129364L;

	private String code;
	private String name;

	public CityInfo(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
