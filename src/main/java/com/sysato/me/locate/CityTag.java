/*
 * A city entry built only from an id and name given to CityInfo.
 */
package com.sysato.me.locate;

public class CityTag extends CityInfo {

	private static final long serialVersionUID = -4515143846917537272L;
	
	public CityTag(String id, String name) {
		super(id, name);
	}

}
