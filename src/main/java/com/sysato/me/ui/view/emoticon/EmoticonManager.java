/*
 * Supplies the emoticon packages that are available for display.
 */
package com.sysato.me.ui.view.emoticon;

import java.util.List;

public interface EmoticonManager {
	
	public List<? extends EmoticonPackage> getEmoticonPackageList();
}
