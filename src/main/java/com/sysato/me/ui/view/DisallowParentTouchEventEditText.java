/*
 * An EditText that, until setParentTouchEnable(true) is called, asks its parent not to intercept
 * any touch event it receives. A scrolling container therefore cannot take gestures that start on
 * the field.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class DisallowParentTouchEventEditText extends EditText{

	private boolean parentTouchEnabled = false;
	
	public DisallowParentTouchEventEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	 public DisallowParentTouchEventEditText(Context context, AttributeSet attrs) {
	        this(context, attrs, 0);
	 }
	 
	 public void setParentTouchEnable(boolean enable) {
		 parentTouchEnabled = enable;
	 }
	 
	 @Override
	 public boolean dispatchTouchEvent(MotionEvent event) {
	     if (!parentTouchEnabled){
	    	 // The request is repeated on every dispatched event, before the field handles it. It
	    	 // needs a parent to be present.
	    	 this.getParent().requestDisallowInterceptTouchEvent(true);
	     }	     
		 return super.dispatchTouchEvent(event);
	 }
}
