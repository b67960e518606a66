/*
 * Callback that receives the emoticon whose cell was tapped.
 */
package com.sysato.me.ui.view.emoticon;

public interface EmoticonClickListener {
	
	public void onClick(EmoticonItem emoticon);
}
