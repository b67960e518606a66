/*
 * Abstract base for something shown as a QR code: it keeps the QR URL as settable state, and
 * subclasses supply the type code, id, title, resource ids and wrapped object.
 */
package com.sysato.me.model.vo;

import android.content.Context;

import java.io.Serializable;

public abstract class QRShareObject implements Serializable {

	private static final long serialVersionUID = -7285826199651120235L;
	
	private String mQRUrl = null;
	
	public void setQRUrl( String url ) {
		mQRUrl = url;
	}
	
	public String getQRUrl() {
		return mQRUrl;
	}
	
	public abstract int getObjectType();
	
	public abstract long getObjectId();
	
	public abstract int getNavigationTitleRes();
	
	public abstract int getQRIconRes();
	
	public abstract String getTitle( Context context );
	
	public abstract int getQRAlertInfoRes();
	
	public abstract Object getObject();
	
	/**
	 * ACTIVITY_CHECK_IN is 2 and ACTIVITY is 3, so the constants are declared out of numeric
	 * order.
	 */
	public interface Type {
		public static final int GROUP = 0;
		public static final int USER  = 1;
		public static final int ACTIVITY = 3;
		public static final int ACTIVITY_CHECK_IN = 2;
	}
	

	
}
