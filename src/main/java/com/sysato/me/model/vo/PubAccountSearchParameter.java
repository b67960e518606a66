/*
 * Mutable holder for a public-account search: the keywords, the URL of the next page and a boolean
 * set by callers. None of the accessors validate or derive anything.
 */
package com.sysato.me.model.vo;

public class PubAccountSearchParameter {
	
	private String keyWords;
	
	private String nextUrl;
	
	private boolean isNext;

	public String getKeyWords() {
	
		return keyWords;
	}

	public void setKeyWords(String keyWords) {
	
		this.keyWords = keyWords;
	}

	public String getNextUrl() {
	
		return nextUrl;
	}

	public void setNextUrl(String nextUrl) {
	
		this.nextUrl = nextUrl;
	}

	public boolean isNext() {
	
		return isNext;
	}

	public void setNext(boolean isNext) {
	
		this.isNext = isNext;
	}
	
}
