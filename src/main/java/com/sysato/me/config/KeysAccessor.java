/*
 * Decrypts a packed key string and serves individual labelled values from it. The constructor runs
 * loadKeys, which splits the input into an encrypted hex payload and a hex AES key. It decrypts
 * the payload to UTF-8 text and splits that text on ";" into "label:value" entries. Each getter
 * reads its label from string resources through the stored Context and returns the matching
 * entry's value. If decoding failed or no entry matches, the getter returns null.
 */
package com.sysato.me.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.intracircle.cnt.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class KeysAccessor {

	/**
	 * Stays null when decoding fails. Calling loadKeys again replaces the entries with the result
	 * of the new string.
	 */
	private String[] entries = null;
	private Context context = null;
	
	public KeysAccessor(Context context, String keysString) {
		this.context = context;
		loadKeys(keysString);
	}
	
	
	/**
	 * Each failure caught in decodeKeyString leaves entries null instead of throwing. A payload
	 * containing non-hex characters still throws NumberFormatException from hexToBytes.
	 */
	public void loadKeys(String keysString) {
		entries = splitEntries(decodeKeyString(keysString));
	}
	
	public String getWeChatAppId() {
		return lookupKey(R.string.label_wc_appid);
	}
	
	public String getWeChatAppSecret() {
		return lookupKey(R.string.label_wc_appsecret);
	}
	
	public String getQqAppId() {
		return lookupKey(R.string.label_qq_appid);
	}
	
	public String getQqAppKey() {
		return lookupKey(R.string.label_qq_appkey);
	}
	
	public String getUmengAppKey() {
		return lookupKey(R.string.label_umeng_appkey);
	}
	
	public String getAdTrackingAppId() {
		return lookupKey(R.string.label_adtracking_appid);
	}
	
	/**
	 * Stops at the first entry whose text starts with the label followed by ":". That entry yields
	 * a value only if it splits into exactly two parts. For example, "label:a:b" gives 3 parts,
	 * and "label:" gives 1 part because split drops the trailing empty string, so both return null
	 * without checking later entries.
	 */
	private String lookupKey(int labelId) {
		String key = null;
				
		if(entries == null) {
			Log.w("WZKeysAccessor", "Get key must after decoding.");
		} else {
			String label = context.getString(labelId);
			for(String entry : entries) {
				
				if(entry.startsWith(label + ":")) {
					String[] pair = entry.split(":");
					if(pair.length == 2) {
						key = pair[1];
					}
					break;
				}
			}
		}
		
		return key;
	}
	
	private String[] splitEntries(String keysString) {
		String[] entries = null;
		
		if(!TextUtils.isEmpty(keysString)) {
			entries = keysString.split(";");
		}
		return entries;
	}
	
	// The encrypted keys hex is followed by the AES code hex between the "EllDCD" and "EllD" markers.
	private String decodeKeyString(String wrappedString) {
		String decodedString = null;
		
		if(TextUtils.isEmpty(wrappedString)) {
			Log.w("WZKeysAccessor", "Try to decode an empty key string.");
		} else {
			// Everything before the last "EllDCD" is treated as the encrypted payload. The text
			// from that marker on holds the key.
			int endIndex = wrappedString.lastIndexOf("EllDCD");
			
			if(endIndex == -1) {
				Log.w("WZKeysAccessor", "Missing code.");
			} else {
				String keyHexWrapper = wrappedString.substring(endIndex);
				
				int codeEndIndex = keyHexWrapper.lastIndexOf("EllD");
				
				if(codeEndIndex == -1) {
					Log.w("WZKeysAccessor", "Code is invalid");
				} else {
					// The key hex starts right after the six-character "EllDCD" marker and ends at
					// the last "EllD" in the remainder.
					String codeHexString = keyHexWrapper.substring("EllDCD".length(), codeEndIndex);
					String keyHexString = wrappedString.substring(0, endIndex);

					byte[] rawCode = hexToBytes(codeHexString);
					byte[] rawKey = hexToBytes(keyHexString);
					
					SecretKeySpec codeSpec = new SecretKeySpec(rawCode, "AES");
					
					Cipher cipher;
					try {
						// The plain "AES" transformation uses the provider's default mode and
						// padding. A key that is not 16, 24 or 32 bytes long raises
						// InvalidKeyException, which is caught here and leaves the result null.
						cipher = Cipher.getInstance("AES");
						cipher.init(Cipher.DECRYPT_MODE, codeSpec);
						byte[] originalKey = cipher.doFinal(rawKey);
						
						decodedString = new String(originalKey, "UTF-8");
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (NoSuchPaddingException e) {
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.printStackTrace();
					} catch (InvalidKeyException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return decodedString;
	}
	
	private byte[] hexToBytes( String hexString ) { 
	     byte[] result = null;
	     
	     if(TextUtils.isEmpty(hexString)) {
	    	 result = null;
	     } else {
	    	 // Two hex characters make one byte, and an odd trailing character is ignored. For
	    	 // example, "0aff" gives {10, -1}, since the cast turns 255 into -1.
	    	 int len = hexString.length()/2; 
		     result = new byte[len]; 
		     
		     for (int i = 0; i < len; i++) {
		    	 int valueInt = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),16).intValue();
		    	 result[i] = (byte) valueInt;
		     }
	     }
	     
	     return result; 
	 } 
}
