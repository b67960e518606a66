/*
 * Builds one KeysAccessor from the packed key string in the app's string resources and forwards
 * each getter to it. The values are decoded once, at construction, and a getter returns null when
 * decoding or the lookup fails.
 */
package com.sysato.me.config;

import android.content.Context;

import cn.intracircle.cnt.R;

public class ThirdPartyKeys {

	private KeysAccessor keyStore; 
	
	public ThirdPartyKeys(Context context) {
		// Decryption runs here, on the constructing thread, once for each ThirdPartyKeys instance.
		keyStore = new KeysAccessor(context, context.getString(R.string.meta_thirdparty_keys_string));
	}
	
	public String getAdTrackingAppId() {
		return keyStore.getAdTrackingAppId();
	}
	
	public String getQqAppId() {
		return keyStore.getQqAppId();
	}
	
	public String getQqAppKey() {
		return keyStore.getQqAppKey();
	}
	
	public String getUmengAppKey() {
		return keyStore.getUmengAppKey();
	}
	
	public String getWeChatAppId() {
		return keyStore.getWeChatAppId();
	}
	
	public String getWeChatAppSecret() {
		return keyStore.getWeChatAppSecret();
	}
}
