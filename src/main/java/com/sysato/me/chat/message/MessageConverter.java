/*
 * Abstract strategy for turning an arbitrary source object into a LocalMessage.
 */
package com.sysato.me.chat.message;

public abstract class MessageConverter {
	
	public abstract LocalMessage convert(Object src);
}
