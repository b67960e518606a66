/*
 * A district entry built only from an id and name given to CityInfo.
 */
package com.sysato.me.locate;

public class DistrictTag extends CityInfo {

	private static final long serialVersionUID = 6519838566529780229L;

	public DistrictTag(String id, String name) {
		super(id, name);
	}

}
