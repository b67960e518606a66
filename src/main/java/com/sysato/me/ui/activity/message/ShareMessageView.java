/*
 * Renders a shared publish item or a shared group as a card with an icon, a title and text, fixed
 * at five ninths of the screen width. bindContent chooses setupSharePublish or setupShareGroup by
 * the content class. Both build their strings through a share object and pass them to
 * setShareViews, after which only the publish path may show an audio player. Clicks and long
 * clicks on the card go to the MessageActionListener.
 */
package com.sysato.me.ui.activity.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.chat.message.PublishContent;
import com.sysato.me.chat.message.ShareGroupContent;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupShareObject;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.PublishShareObject;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.view.PublishVoiceContentView;

public class ShareMessageView extends BaseMessageView {

    /**
     * Five ninths of the screen width, 600 px on a 1080 px screen. It is set in inflateLayout
     * because bindViews reads it while the super constructor is still running.
     */
    private int layoutWidth;

    private LinearLayout shareLayout;
    private ImageView shareIcon;
    private TextView shareTitle;
    private TextView shareContent;
    private PublishVoiceContentView audioContent;

    public ShareMessageView(Context context, boolean isReceived) {
        super(context, isReceived);
    }

    @Override
    protected void inflateLayout() {
        layoutWidth = DisplayUtils.getScreenWidth(this.getContext()) * 5 / 9;
        int layout = received ? R.layout.chat_received_share_message : R.layout.chat_send_share_message;
        LayoutInflater.from(this.getContext()).inflate(layout, this);
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        shareLayout = (LinearLayout) findViewById(R.id.chat_message_share_layout);
        // A fixed width with wrapped height, so the card width does not depend on the length of
        // the text.
        LayoutParams layoutParams = (LayoutParams) new LinearLayout.LayoutParams(layoutWidth, LayoutParams.WRAP_CONTENT);
        shareLayout.setLayoutParams(layoutParams);
        shareLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (contentClickListener != null) {
                    contentClickListener.onContentLongClick(ShareMessageView.this);
                }
                return true;
            }
        });
        shareLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentClickListener != null) {
                    contentClickListener.onContentClick(ShareMessageView.this);
                }
            }
        });

        shareIcon = (ImageView) findViewById(R.id.chat_message_share_icon);
        shareTitle = (TextView) findViewById(R.id.chat_message_share_title);
        shareContent = (TextView) findViewById(R.id.chat_message_share_content);
        audioContent = (PublishVoiceContentView) findViewById(R.id.chat_message_share_audio_content);
    }

    @Override
    protected void bindContent() {
        // Content of any other class leaves the card views as they were.
        if (message != null && message.getContent() != null) {
            if (message.getContent() instanceof PublishContent) {
                PublishInfo publish = ((PublishContent) message.getContent()).getPublishInfo();
                setupSharePublish(publish);
            } else if (message.getContent() instanceof ShareGroupContent) {
                GroupInfo group = ((ShareGroupContent) message.getContent()).getGroupInfo();
                setupShareGroup(group);
            }
        }
    }

    private void setupSharePublish(PublishInfo publish) {
        String title = null;
        String content = null;
        String icon = null;
        WZMediaFile audio = null;

        if (publish != null) {
            PublishShareObject object = new PublishShareObject(publish, null);
            title = object.getTitle(this.getContext(), 6);
            content = object.getContent(this.getContext(), 6);

            // The icon falls back from the cover to the cover or first image, and that fallback is
            // skipped when the type is 4. When neither applies, icon stays null and setShareViews
            // shows the default logo.
            if (publish.getCover() != null) {
                icon = publish.getCover().getUrl();
            } else if (publish.hasImage() && publish.getType() != 4) {
                icon = publish.getCoverOrFirstImage().getUrl();
            }
            
            audio = publish.getAudio();
        }

        // setShareViews resets the text to 3 lines, so the audio branch below must run after it to
        // cut the text down to one line.
        setShareViews(title, content, icon);

        // Set audio content view.
        if (audio != null) {
            audioContent.setVisibility(View.VISIBLE);
            audioContent.setAudio(audio);
            shareContent.setMaxLines(1);
        } else {
            audioContent.setVisibility(View.GONE);
            shareContent.setMaxLines(3);
        }
    }

    /**
     * A group share has no audio, so audioContent is hidden.
     */
    private void setupShareGroup(GroupInfo groupInfo) {
        String title = null;
        String content = null;
        String icon = null;

        if (groupInfo != null) {
            GroupShareObject object = new GroupShareObject(groupInfo, null);
            title = object.getTitle(this.getContext(), 6);
            content = object.getContent(this.getContext(), 6);

            icon = groupInfo.getThumbnailUrl();
        }

        setShareViews(title, content, icon);
        audioContent.setVisibility(View.GONE);
    }

    /**
     * Used by both setups. A null title or content clears that text, and an empty icon falls back
     * to the bundled logo drawable.
     */
    private void setShareViews(String title, String content, String icon) {
        shareTitle.setText(title);
        shareContent.setText(content);

        shareContent.setMaxLines(3);

        if (TextUtils.isEmpty(icon)) {
            shareIcon.setImageResource(R.drawable.logo_share);
        } else {
            ImageLoader.getInstance().displayImage(icon, shareIcon, ImageLoaderConfig.imageOptions);
        }
    }

}
