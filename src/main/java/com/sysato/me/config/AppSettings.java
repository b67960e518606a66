/*
 * Keeps one shared in-memory copy of the app settings and mirrors them as strings through
 * PreferenceStore. loadFromPreferences parses the stored strings into the fields. Until it runs,
 * the getters return the field initialisers. saveToPreferences writes back every field except the
 * user id, which setUserId persists on its own. setPushClientId and setForceUpgrade also write
 * through immediately, while setHomePageIndex changes only memory. Auth data is kept as one JSON
 * string, and getAuthInfo converts any older per-field token keys into that form the first time it
 * finds them.
 */
package com.sysato.me.config;

import android.text.TextUtils;

import com.sysato.me.model.vo.AuthInfo;

/**
 * Process-wide settings held in memory and mirrored as strings into the "sysato" preferences
 * through PreferenceStore.
 */
public class AppSettings {

	/**
	 * Defaults to 0. That is also the value loadFromPreferences falls back to when no user id was
	 * ever stored.
	 */
	private long userId = 0;
	private String pushClientId = "";
	private int homePageIndex = 0;
	private String forceUpgrade = "";
	/**
	 * Stored as "1" or "0"; see loadFromPreferences for how other stored values are read back.
	 */
	private boolean checkUpgrade = true;
	
	private AppSettings() {
		;
	}
	
	/**
	 * The JVM initialises this holder class once, on the first getInstance call, so every caller
	 * gets the same instance without explicit locking.
	 */
	private static class InstanceHolder {
		private static final AppSettings instance = new AppSettings(); 
	}
	
	public static AppSettings getInstance() {
		return InstanceHolder.instance;
	}
	
	public void saveToPreferences() {
		PreferenceStore.putString("woozai_push_client_id", pushClientId);
		PreferenceStore.putString("woozai_home_page_index", "" + homePageIndex);
		PreferenceStore.putString("woozai_force_upgrade", forceUpgrade);
		// The boolean is encoded as "1"/"0" because every setting here is stored through
		// putString.
		PreferenceStore.putString("woozai_check_upgrade", (checkUpgrade ? "1" : "0"));
	}
	
	public void loadFromPreferences() {
		String value = PreferenceStore.getStringWithDefault(
				"woozai_logged_user_id", "0");
		// A stored value that is not a decimal number makes Long.valueOf throw
		// NumberFormatException, which this method does not catch. The same applies to the home
		// page index below.
		userId = Long.valueOf(value);
		
		pushClientId = PreferenceStore.getStringWithDefault(
				"woozai_push_client_id", "");
		value = PreferenceStore.getStringWithDefault(
				"woozai_home_page_index", "0");
		homePageIndex = Integer.valueOf(value);
		
		forceUpgrade = PreferenceStore.getStringWithDefault(
				"woozai_force_upgrade", "");
		
		value = PreferenceStore.getStringWithDefault(
				"woozai_check_upgrade", "1");
		// Only a stored "0" turns the check off. A missing key (default "1") or any other text
		// counts as true.
		checkUpgrade = value.equalsIgnoreCase("0") ? false : true;
	}
	
	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
		
		// Persisted at once, so the stored id survives even if saveToPreferences is never called.
		PreferenceStore.putString("woozai_logged_user_id", "" + userId);
	}

	public String getPushClientId() {
		return pushClientId;
	}

	public void setPushClientId(String pushClientId) {
		// A null argument is kept as "" in memory, so getPushClientId never returns null.
		if(pushClientId == null) {
			this.pushClientId = "";
		} else {
			this.pushClientId = pushClientId;
		}
		
		PreferenceStore.putString("woozai_push_client_id", pushClientId);
	}

	
	public int getHomePageIndex() {
		return homePageIndex;
	}

	public void setHomePageIndex(int homePageIndex) {
		// Unlike the other setters, this one does not write to preferences. The value is stored
		// only when saveToPreferences runs.
		this.homePageIndex = homePageIndex;
	}

	public void setForceUpgrade(String forceUpgrade) {
		if(forceUpgrade == null) {
			this.forceUpgrade = "";
		} else {
			this.forceUpgrade = forceUpgrade;
		}
		
		PreferenceStore.putString("woozai_force_upgrade", forceUpgrade);
	}

	/**
	 * Returns null when there is neither a JSON record nor an older access token. A non-empty JSON
	 * record wins over the older keys.
	 */
	public AuthInfo getAuthInfo() {
		AuthInfo authInfo = null;
		
		String jsonString = PreferenceStore.getString2("auth_info");
		if(!TextUtils.isEmpty(jsonString)) {
			authInfo = AuthInfo.getAuthInfoFromJson(jsonString);
		} else {
			String accessToken = PreferenceStore.getString2("woozai_access_token");
			
			if(!TextUtils.isEmpty(accessToken)) {
				// migrate the separately stored token values into the JSON auth info
				String refreshToken = PreferenceStore.getString2("woozai_refresh_token");
				String tokenType = PreferenceStore.getString2("woozai_token_type");
			    String scope = PreferenceStore.getString2("woozai_scope");
			    // A missing refresh time reads as 0, and a missing expiry reads as "0" below.
			    long updateTime = PreferenceStore.getLong2("refresh_token_time", 0);
			    
				String value = PreferenceStore.getStringWithDefault(
						"woozai_token_expires", "0");
				long expiresIn = Long.valueOf(value);
				
			    authInfo = new AuthInfo();
			    authInfo.setAccessToken(accessToken);
			    authInfo.setExpiresIn(expiresIn);
			    authInfo.setRefreshToken(refreshToken);
			    authInfo.setScope(scope);
			    authInfo.setTokenType(tokenType);
			    authInfo.setUpdate_time(updateTime);
			    
			    // The JSON record is saved before the older keys are blanked. The next call
			    // therefore takes the JSON branch, and the empty access token keeps this
			    // conversion from running twice.
			    saveAuthInfo(authInfo);
			    
			    PreferenceStore.putString("woozai_access_token", "");
			    PreferenceStore.putString("woozai_refresh_token", "");
			    PreferenceStore.putString("woozai_token_type", "");
			    PreferenceStore.putString("woozai_scope", "");
			    PreferenceStore.putString("woozai_token_expires", "");
			    PreferenceStore.putLong("refresh_token_time", 0);
			}
		}
		
		return authInfo;
	}
	
	public void saveAuthInfo(AuthInfo authInfo) {
		// A null argument stores "", which getAuthInfo treats the same as no record, so this
		// clears the saved login data.
		if(authInfo == null) {
			PreferenceStore.putString("auth_info", "");
		} else {
			PreferenceStore.putString("auth_info", authInfo.getJsonString());
		}
	}
	
}
