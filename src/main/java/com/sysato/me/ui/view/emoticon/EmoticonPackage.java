/*
 * Describes one emoticon package: its icon, its emoticons, grid dimensions, and whether titles and
 * a delete button show.
 */
package com.sysato.me.ui.view.emoticon;

import java.util.List;

public interface EmoticonPackage {
	
	public String getIconUri();
	public boolean isShowTitle();
	public boolean isShowDeleteBtn();
	public List<? extends EmoticonItem> getEmoticonList();
	public int getRow();
	public int getLine();
}
