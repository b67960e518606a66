/*
 * Wraps one public mutable int so it can be changed through a shared reference.
 */
package com.sysato.me.wallet;

public class IntValue {
	public int value;
	public IntValue(int value){
		this.value = value;
	}
}
