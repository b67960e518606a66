/*
 * MediaMessage subclass with no members of its own; its display text follows the media's type
 * code.
 */
package com.sysato.me.chat.message;

import com.sysato.me.model.vo.WZMediaFile;

import java.io.Serializable;

public class ImageMessage extends MediaMessage implements Serializable {
	private static final long serialVersionUID = 3399651580496657427L;

	public ImageMessage(WZMediaFile media) {
        super(media);
    }
}
