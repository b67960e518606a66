/*
 * Contract for one emoticon: its image URI, content, display name and kind, with delete-button,
 * small and large kinds.
 */
package com.sysato.me.ui.view.emoticon;

public interface EmoticonItem {
	
	public enum EmoticonType {
		
		DEL_BTN(-2),
		SMALL(-1),
		LARGE(0);
		
		@SuppressWarnings("unused")
		private EmoticonType(int code) {
			
			this.code = code;
		}
		
		private int code;
	}
	
	public String getUri();
	public String getContent();
	public EmoticonType getType();
	public String getName();
}
