/*
 * Turns a publish record and the user sharing it into the title, body text and image URL that a
 * share action needs. Each text getter picks a string by the share target code first and by the
 * publish type second, then formats the record's title into it. The record itself is passed on as
 * the share data.
 */
package com.sysato.me.model.vo;

import android.content.Context;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

public class PublishShareObject extends ShareObject {
	
	private static final long serialVersionUID = -2455351487813388742L;
	
	private PublishInfo            mPublishInfo = null;
	private UserInfo               mShareUserInfo = null;
	
	public PublishShareObject( PublishInfo publishInfo, UserInfo shareUserInfo ) {
		mPublishInfo = publishInfo;
		mShareUserInfo = shareUserInfo;
	}
	
	@Override
	public String getTitle( Context context, int shareTargetApp ) {
		String title = null;
		
		mPublishInfo.getTitle();
		
		// publish types: 3 = vote, 4 = activity
		switch (shareTargetApp) {
			default:
				switch( mPublishInfo.getType() ) {
					case 4:
						// Only this branch reads the sharing user: its nickname fills the first
						// placeholder and the record title fills the second.
						title = String.format(context.getString(R.string.activity_share_title), mShareUserInfo.getNickName(), mPublishInfo.getTitle());
						break;
					case 3:
						title = String.format(context.getString(R.string.vote_share_title), mPublishInfo.getTitle());
						break;
					default:
						title = context.getString(R.string.blog_share_title);
						break;
				}
				break;
			case 6:
				switch( mPublishInfo.getType() ) {
					case 4:
						title = String.format(context.getString(R.string.activity_share_title_quanerli), mPublishInfo.getTitle());
						break;
					case 3:
						title = String.format(context.getString(R.string.vote_share_title_quanerli), mPublishInfo.getTitle());
						break;
					default:
						title = context.getString(R.string.blog_share_title_quanerli);
						break;
				}
				break;
			case 2:
				switch( mPublishInfo.getType() ) {
				case 4:
					title = String.format(context.getString(R.string.activity_share_content_on_title_content), mPublishInfo.getTitle());
					break;
				case 3:
					title = String.format(context.getString(R.string.vote_share_content_on_title_content), mPublishInfo.getTitle());
					break;
				default:
					// Blog posts use their own text as the title, and fall back to a fixed string
					// when that text is null or empty.
					title = mPublishInfo.getTextContent();
					if (TextUtils.isEmpty(title)) {
						title = context.getString(R.string.blog_share_on_title_content);
					}
					break;
				}
				break;
		}
		
		return title;
	}

	@Override
	public String getContent( Context context, int shareTargetApp ) {
		// Every target except 7 gets the raw text content unchanged, which may be null or empty.
		String content = mPublishInfo.getTextContent();
		
		
		switch( shareTargetApp ) {
			case 7:
				switch( mPublishInfo.getType() ) {
					case 4:
						content = String.format(context.getString(R.string.activity_share_content_on_title_content), mPublishInfo.getTitle());
						break;
					case 3:
						content = String.format(context.getString(R.string.vote_share_content_on_title_content), mPublishInfo.getTitle());
						break;
					default:
						content = mPublishInfo.getTextContent();
						if (TextUtils.isEmpty(content)) {
							content = context.getString(R.string.blog_share_on_title_content);
						}
						break;
				}
				break;
		}
		
		return content;
	}
	
	@Override
	public String getImageIconUrl() {
		String imageUrl = "";
		
		if( mPublishInfo != null ) {
			WZMediaFile coverImage = null;
			
			// Activities take only their cover and other types take getCoverOrFirstImage; with no
			// record or no image the result stays an empty string.
			if( mPublishInfo.getType() == 4 ) {
				coverImage = mPublishInfo.getCover();
			} else {
				coverImage = mPublishInfo.getCoverOrFirstImage();
			}
			
			if( coverImage != null ) {
				imageUrl = coverImage.getUrl();
			}
		}
		
		return imageUrl;
	}

	@Override
	public Object getShareData() {
		return mPublishInfo;
	}

}
