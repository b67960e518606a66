/*
 * A list row for a saved draft. The constructor inflates the layout and hides every part.
 * setPublishInfo hides them again, then shows the creation time, an optional local image, the text
 * and a type-specific title or audio player. Numeric types 2 to 5 choose the title string and
 * which parts appear; other types show only the time, image and text. The image view's tag
 * remembers the last loaded URL, so rebinding with the same draft skips reloading.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.util.DateUtils;

public class DraftboxItemView extends RelativeLayout {

	/**
	 * One loader and one set of options are shared by all rows.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	private static DisplayImageOptions displayOptions = ImageLoaderConfig.imageOptions;

	private TextView createTimeView;	
	private TextView titleView;
	private ImageView imageView;
	private TextView textContentView;
	private PublishVoiceContentView audioView;

	private Context context;
	
	public DraftboxItemView(Context context) {
		this(context, null, 0);
	}
	
	public DraftboxItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DraftboxItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		this.context = context;
		this.initViews();
	}
	
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.list_item_draftbox, this);
		
		imageView = (ImageView) findViewById(R.id.draftbox_image_content);
		titleView = (TextView) findViewById(R.id.draftbox_publish_title_content);
		textContentView = (TextView) findViewById(R.id.draftbox_publish_text_content);
		audioView = (PublishVoiceContentView) findViewById(R.id.draftbox_publish_audio_content);
		createTimeView = (TextView) findViewById(R.id.draftbox_publish_create_time);
		
		this.hideAll();
	}
	
	private void hideAll() {
		imageView.setVisibility(View.GONE);
		titleView.setVisibility(View.GONE);
		textContentView.setVisibility(View.GONE);
		audioView.setVisibility(View.GONE);
		createTimeView.setVisibility(View.GONE);
	}
	
	
	public void setPublishInfo(PublishInfo publishInfo) {
		
		// Hiding everything first means a reused row shows only the parts this draft needs.
		this.hideAll();
		
		createTimeView.setVisibility(View.VISIBLE);
		// The ISO creation-time string is parsed and then shown as a relative time.
		createTimeView.setText(DateUtils.formatRelativeTime(DateUtils.parseIsoDate(publishInfo.getCreateTime())));
		
		// A cover always qualifies; other images qualify only when the type is not 4.
		if ((publishInfo.hasImage() && publishInfo.getType() != 4) || publishInfo.getCover() != null) {
			imageView.setVisibility(View.VISIBLE);
			
			StringBuffer displayImageUrl = new StringBuffer("file:///");
			String tag = (String) imageView.getTag();
			
			String fullUrl = null;
			// A cover takes precedence over the first image.
			if (publishInfo.getCover() != null) {
				fullUrl = displayImageUrl.append(publishInfo.getCover().getLocalUrl()).toString();
			} else if (publishInfo.hasImage() && publishInfo.getType() != 4) {
				fullUrl = displayImageUrl.append(publishInfo.getCoverOrFirstImage().getLocalUrl()).toString();
			}
			
			// When the URL matches the tag, ignoring case, nothing is reloaded. Otherwise any
			// pending load is cancelled first so it cannot land on this view after the new one.
			if (tag == null || !tag.equalsIgnoreCase(fullUrl)) {
				imageLoader.cancelDisplayTask(imageView);
				imageLoader.displayImage(fullUrl, imageView, displayOptions);
				imageView.setTag(fullUrl);
			}
		}
		
		if (!TextUtils.isEmpty(publishInfo.getTextContent())) {
			textContentView.setVisibility(View.VISIBLE);
			textContentView.setText(publishInfo.getTextContent());
		}
		
		// Types 4 and 3 put the title into the format string. Types 2 and 5 put the text content
		// there and hide the separate text view, so the text appears only once.
		if (publishInfo.getType() == 4) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(String.format(context.getString(R.string.publish_draftbox_type_content), 
					context.getString(R.string.publish_draftbox_activity), publishInfo.getTitle()));
		} else if (publishInfo.getType() == 3) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(String.format(context.getString(R.string.publish_draftbox_type_content), 
					context.getString(R.string.publish_draftbox_vote), publishInfo.getTitle()));
		} else if (publishInfo.getType() == 2) {
			textContentView.setVisibility(View.GONE);
			
			// The audio player appears only for type 2 drafts that have audio.
			if (publishInfo.hasAudio()) {
				audioView.setVisibility(View.VISIBLE);
				audioView.setAudio(publishInfo.getAudio());
			}
			
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(String.format(context.getString(R.string.publish_draftbox_type_content), 
					context.getString(R.string.publish_draftbox_log), publishInfo.getTextContent()));
		}else if(publishInfo.getType() == 5){
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(String.format(context.getString(R.string.publish_draftbox_type_content), 
					context.getString(R.string.activity_show_notice), publishInfo.getTextContent()));
			textContentView.setVisibility(View.GONE);
		}
	}
}
