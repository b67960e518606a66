/*
 * Value holder that implements EmoticonItem. The shorter constructors chain into the longer ones,
 * leaving content or type null when they are not given.
 */
package com.sysato.me.ui.view.emoticon;

public class SimpleEmoticon implements EmoticonItem {
	
	private String uri;
	private String name;
	private String content;
	private EmoticonType type;
	
	public SimpleEmoticon(String name, String uri) {
		
		this.name = name;
		this.uri = uri;
	}
	
	public SimpleEmoticon(String name, String uri, String content) {
		
		this(name, uri);
		this.content = content;
	}
	
	public SimpleEmoticon(String name, String uri, EmoticonType type) {
		
		this(name, uri, null, type);
	}
	
	public SimpleEmoticon(String name, String uri, String content, EmoticonType type) {
		
		this(name, uri, content);
		this.type = type;
	}
	
	@Override
	public EmoticonType getType() {
		
		// An unset type reads as SMALL, so emoticons built without a type report themselves as
		// small.
		return type == null ? EmoticonType.SMALL : type;
	}

	@Override
	public String getUri() {
		
		return uri;
	}
	
	@Override
	public String getContent() {
		
		return content;
	}

	@Override
	public String getName() {
		
		return name;
	}
}
