/*
 * Plain holder for one public, mutable PublishInfo reference.
 */
package com.sysato.me.ui.view;

import com.sysato.me.model.vo.PublishInfo;

public class PublishInfoHolder {

	public PublishInfo info;
}
