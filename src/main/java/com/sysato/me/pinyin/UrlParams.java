/*
 * Wraps one URL string and answers questions about it: whether it contains particular page paths,
 * whether the whole string matches Android's web-URL pattern, and what its query parameters hold.
 * The query is parsed lazily on the first getParam or getCode call and cached in params, so later
 * lookups reuse the same map.
 */
package com.sysato.me.pinyin;

import android.text.TextUtils;
import android.util.Patterns;

import com.sysato.me.util.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlParams {
	private String url;
	private Map<String, String> params = null;
	
	public UrlParams(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * Each path check is a plain substring test against the whole string, not a parse of the path,
	 * and a null or empty URL gives false.
	 */
	public boolean isCheckinUrl() {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		
		return url.contains("/checkin.html?");
	}
	
	public boolean isActivityUrl() {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		
		return url.contains("/activity.html?");
	}
	
	public boolean isTicketUrl() {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		
		return url.contains("/ticket.html?");
	}
	
	public boolean isUserUrl() {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		
		return url.contains("/user.html?");
	}
	
	public boolean isWbQrcodeUrl() {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		
		return url.contains("/wbqrcode.html?");
	}
	
	public boolean isWebUrl() {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		
		Pattern p = Patterns.WEB_URL;
        Matcher m = p.matcher(url);
        // matches() requires the entire string to fit Patterns.WEB_URL, not just a part of it.
        return m.matches();
	}
	
	public String getCode() {
		return getParam("code");
	}
	
	public String getParam(String key) {
		// Returns null when the URL is empty, when parsing failed, or when the key is absent from
		// the map.
		if (TextUtils.isEmpty(url) || parseParams() == null) {
			return null;
		}
		
		return params.get(key);
	}
	
	// Parses the query parameters once and caches them
	private Map<String, String> parseParams() {
		// If parseQuery throws, params stays null, so the next call tries to parse again.
		if (null == params) {
			try {
				params = UrlUtils.parseQuery(url);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return params;
	}
}
