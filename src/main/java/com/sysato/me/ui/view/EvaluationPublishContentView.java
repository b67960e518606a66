/*
 * A summary card for a published post. It sets the author name, hides the optional parts and
 * reveals parts by the post's numeric type. Types 4 and 3 show a label, an icon and a title. Types
 * 2 and 5 show the text content and the first image's thumbnail, and type 2 can also show audio.
 * Any other type leaves only the author name visible. The image view's tag stores the last loaded
 * URL, so rebinding the same post skips reloading.
 */
package com.sysato.me.ui.view;

import android.content.Context;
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
import com.sysato.me.model.vo.WZMediaFile;

public class EvaluationPublishContentView extends RelativeLayout {

	private static ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * One loader and one set of options are shared by every instance.
	 */
	private static DisplayImageOptions displayOptions = ImageLoaderConfig.imageOptions;

	private TextView authorName;
	private ImageView imageView;
	private TextView typeLabel;
	private ImageView typeIcon;
	private TextView typeTitle;
	private TextView typeContent;
	private PublishVoiceContentView audioView;

	private Context context;
	
	public EvaluationPublishContentView(Context context) {
		this(context, null, 0);
	}
	
	public EvaluationPublishContentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public EvaluationPublishContentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		this.context = context;
		this.initViews();
	}
	
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.evaluation_publish_content_view, this);
		imageView = (ImageView) findViewById(R.id.evaluation_publish_image_content);
		authorName = (TextView) findViewById(R.id.evaluation_publish_author_name);
		typeLabel = (TextView) findViewById(R.id.evaluation_publish_type);
		typeContent = (TextView) findViewById(R.id.evaluation_publish_type_content);
		typeIcon = (ImageView) findViewById(R.id.evaluation_publish_type_icon);
		typeTitle = (TextView) findViewById(R.id.evaluation_publish_type_title);
		audioView = (PublishVoiceContentView) findViewById(R.id.evaluation_publish_audio_content);
	}
	
	public void setPublish(PublishInfo publish) {
		// The author name is set before hideAll and is not touched by it, so it shows for every
		// type. getAuthor must not return null.
		this.setAuthorName(publish.getAuthor().getDisplayName());
		this.hideAll();
        // Types 4 and 3 differ only in their label string and icon.
        if (publish.getType() == 4) {
        	typeLabel.setVisibility(View.VISIBLE);
        	typeIcon.setVisibility(View.VISIBLE);
        	typeTitle.setVisibility(View.VISIBLE);
        	typeLabel.setText(this.getResources().getString(R.string.post_a_activity));
        	typeIcon.setImageResource(R.drawable.activity_icon);
        	typeTitle.setText(publish.getTitle());
        } else if (publish.getType() == 3) {
        	typeLabel.setVisibility(View.VISIBLE);
        	typeIcon.setVisibility(View.VISIBLE);
        	typeTitle.setVisibility(View.VISIBLE);
        	typeLabel.setText(this.getResources().getString(R.string.post_a_vote));
        	typeIcon.setImageResource(R.drawable.vote_icon);
        	typeTitle.setText(publish.getTitle());
        } else if (publish.getType() == 2) {
            if (publish.hasAudio()) {
            	audioView.setVisibility(View.VISIBLE);
            	audioView.setAudio(publish.getAudio());
            }

            if (publish.hasImage()) {
            	imageView.setVisibility(View.VISIBLE);
                String tag = (String) imageView.getTag();
                // The cast and get(0) rely on hasImage meaning that the list holds at least one
                // media file.
                String fullUrl = ((WZMediaFile) publish.getImages().get(0)).getThumbnailUrl();
                // When the URL matches the tag, ignoring case, nothing is reloaded. Otherwise the
                // pending load is cancelled so it cannot overwrite the newer image.
                if (tag == null || !tag.equalsIgnoreCase(fullUrl)) {
                    imageLoader.cancelDisplayTask(imageView);
                    imageLoader.displayImage(fullUrl, imageView, displayOptions);
                    imageView.setTag(fullUrl);
                }
            }
            
            typeContent.setVisibility(View.VISIBLE);
        	typeContent.setText(publish.getTextContent());
        }
        else if(publish.getType() == 5){
            if(publish.hasImage()){
            	imageView.setVisibility(View.VISIBLE);
                String tag = (String) imageView.getTag();
                String fullUrl = ((WZMediaFile) publish.getImages().get(0)).getThumbnailUrl();
                if (tag == null || !tag.equalsIgnoreCase(fullUrl)) {
                    imageLoader.cancelDisplayTask(imageView);
                    imageLoader.displayImage(fullUrl, imageView, displayOptions);
                    imageView.setTag(fullUrl);
                }
            }

            typeContent.setVisibility(View.VISIBLE);
            typeContent.setText(publish.getTextContent());
        }
	}
	
    private void setAuthorName(String name) {
    	authorName.setText(name);
    }
    
    /**
     * Resets every optional part, which makes reusing one view for different posts safe. The
     * author name view is not reset.
     */
    private void hideAll() {
    	typeLabel.setVisibility(View.GONE);
    	typeIcon.setVisibility(View.GONE);
    	typeTitle.setVisibility(View.GONE);
    	typeContent.setVisibility(View.GONE);
    	audioView.setVisibility(View.GONE);
    	imageView.setVisibility(View.GONE);
    	typeContent.setVisibility(View.GONE);
    }
}
