/*
 * MediaMessage subclass with no members of its own; its display text follows the media's type
 * code.
 */
package com.sysato.me.chat.message;

import com.sysato.me.model.vo.WZMediaFile;

import java.io.Serializable;

public class VoiceMessage extends MediaMessage implements Serializable {
	private static final long serialVersionUID = -1121405121880183240L;

	public VoiceMessage(WZMediaFile media) {
        super(media);
    }
}
