package com.sysato.me.ui.activity.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.R;

import com.selnevo.image.bubble.BubbleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.chat.message.ImageMessage;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.ImageCaptureUtils;

/**
 * Shows an image message inside a bubble view whose longer side is at most a third of the screen
 * width.
 */
public class ImageMessageView extends BaseMessageView {

    private com.selnevo.image.bubble.BubbleStyle bubbleStyle;
    /**
     * Set inside inflateLayout, which runs from the superclass constructor, so it must keep no
     * field initializer or the initializer would reset it afterwards.
     */
    private int maxSize;

    private BubbleImageView imageView;
    private RelativeLayout contentLayout;

    public ImageMessageView(Context context, boolean isReceived) {
        super(context, isReceived);
    }

    /**
     * Replaces any previous image view with a fresh one. contentLayout and bubbleStyle must
     * already be set, so this only works after inflateLayout and bindViews have bound them.
     */
    public void recreateImageView() {
        if (imageView != null) {
            contentLayout.removeView(imageView);
        }

        imageView = new BubbleImageView(this.getContext());
        imageView.setParam(bubbleStyle);
        contentLayout.addView(imageView);
    }

    @Override
    protected void inflateLayout() {
        // Must be set before the bubble style below reads it; a 1080 px wide screen gives 360.
        maxSize = DisplayUtils.getScreenWidth(this.getContext()) / 3;
        int layout = received ? R.layout.chat_received_image_message : R.layout.chat_send_image_message;
        LayoutInflater.from(this.getContext()).inflate(layout, this);
        
        // The style must exist before bindViews calls recreateImageView, which hands it to the new
        // view.
        if (received) {
            applyLeftBubbleStyle();
        } else {
            applyRightBubbleStyle();
        }
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        contentLayout = (RelativeLayout) findViewById(R.id.chat_message_image_content_layout);
        contentLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (contentClickListener != null) {
                    contentClickListener.onContentLongClick(ImageMessageView.this);
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
        contentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentClickListener != null) {
                    contentClickListener.onContentClick(ImageMessageView.this);
                }
            }
        });

        // Runs after contentLayout is found, because the image view is added to it.
        recreateImageView();
    }

    @Override
    protected void bindContent() {
        // Defaults used when there is no usable media: no image and a maxSize square box.
        String imagePath = null;
        int width = maxSize;
        int height = maxSize;

        if (message != null && message.getContent() != null) {
            // This cast only holds because the factory creates this view solely for ImageMessage
            // content.
            WZMediaFile media = ((ImageMessage) message.getContent()).getMedia();
            if (media != null && media.isImage()) {
                String localPath = media.getLocalUrl();
                imagePath = media.getThumbnailUrl();

                // A local file takes precedence over the remote thumbnail URL.
                if (FileUtils.isLocalFile(localPath)) {
                    imagePath = FileUtils.toFileUri(localPath);

                    // A rotation by an odd multiple of 90 degrees swaps width and height.
                    int rotation = ImageCaptureUtils.getExifRotation(localPath) / 90;
                    // Integer division maps 90 and 270 to 1 and 3, which swap, and 0 and 180 to 0
                    // and 2, which do not.
                    if (rotation % 2 > 0) {
                        width = media.getImage_height();
                        height = media.getImage_width();
                    } else {
                        width = media.getImage_width();
                        height = media.getImage_height();
                    }

                } else if (!TextUtils.isEmpty(imagePath)) {
                    width = media.getImage_width();
                    height = media.getImage_height();
                } else {
                    // An empty thumbnail URL is passed to the loader as null.
                    imagePath = null;
                }
            }
        }

        // Missing or zero dimensions fall back to a maxSize square inside calculateImageSize.
        int[] size = calculateImageSize(width, height, maxSize);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size[0], size[1]);
        imageView.setLayoutParams(layoutParams);
        ImageLoader.getInstance().displayImage(imagePath, imageView, ImageLoaderConfig.imageOptions);
    }

    /**
     * Used for sent messages. It reads maxSize, so it must run after maxSize is assigned.
     */
    private void applyRightBubbleStyle() {
        bubbleStyle = new com.selnevo.image.bubble.BubbleStyle();
        
        bubbleStyle.a = maxSize;
        bubbleStyle.b = maxSize / 2;
        bubbleStyle.d = R.drawable.chat_msg_right_bubble_top_right;
        bubbleStyle.c = R.drawable.chat_msg_right_bubble_top_left;
        bubbleStyle.e = R.drawable.chat_msg_right_bubble_bottom_left;
        bubbleStyle.f = R.drawable.chat_msg_right_bubble_bottom_right;
        bubbleStyle.g = R.drawable.chat_msg_right_bubble_left;
        bubbleStyle.h = R.drawable.chat_msg_right_bubble_right;
        bubbleStyle.i = R.drawable.chat_msg_right_bubble_top_bottom;
        bubbleStyle.j = R.drawable.chat_msg_right_bubble_top_bottom;

        bubbleStyle.k = R.drawable.chat_msg_right_bubble_border_top_left;
        bubbleStyle.l = R.drawable.chat_msg_right_bubble_border_top_right;
        bubbleStyle.m = R.drawable.chat_msg_right_bubble_border_bottom_left;
        bubbleStyle.n = R.drawable.chat_msg_right_bubble_border_bottom_right;
        bubbleStyle.o = R.drawable.chat_msg_right_bubble_border_left;
        bubbleStyle.p = R.drawable.chat_msg_right_bubble_border_right;
        bubbleStyle.q = R.drawable.chat_msg_right_bubble_border_top_bottom;
        bubbleStyle.r = R.drawable.chat_msg_right_bubble_border_top_bottom;
    }

    /**
     * Used for received messages. The same ordering rule applies as for the right style.
     */
    private void applyLeftBubbleStyle() {
    	bubbleStyle = new com.selnevo.image.bubble.BubbleStyle();
        
        bubbleStyle.a = maxSize;
        bubbleStyle.b = maxSize / 2;
        bubbleStyle.d = R.drawable.chat_msg_left_bubble_top_right;
        bubbleStyle.c = R.drawable.chat_msg_left_bubble_top_left;
        bubbleStyle.e = R.drawable.chat_msg_left_bubble_bottom_left;
        bubbleStyle.f = R.drawable.chat_msg_left_bubble_bottom_right;
        bubbleStyle.g = R.drawable.chat_msg_left_bubble_left;
        bubbleStyle.h = R.drawable.chat_msg_left_bubble_right;
        bubbleStyle.i = R.drawable.chat_msg_left_bubble_top_bottom;
        bubbleStyle.j = R.drawable.chat_msg_left_bubble_top_bottom;

        bubbleStyle.k = R.drawable.chat_msg_left_bubble_border_top_left;
        bubbleStyle.l = R.drawable.chat_msg_left_bubble_border_top_right;
        bubbleStyle.m = R.drawable.chat_msg_left_bubble_border_bottom_left;
        bubbleStyle.n = R.drawable.chat_msg_left_bubble_border_bottom_right;
        bubbleStyle.o = R.drawable.chat_msg_left_bubble_border_left;
        bubbleStyle.p = R.drawable.chat_msg_left_bubble_border_right;
        bubbleStyle.q = R.drawable.chat_msg_left_bubble_border_top_bottom;
        bubbleStyle.r = R.drawable.chat_msg_left_bubble_border_top_bottom;
    }

    /**
     * Scales the longer side down to maxSize, keeping the aspect ratio, but never scales up. For
     * example, 1200x800 with a max of 360 gives 360x240, while 200x100 stays 200x100. Square
     * images take the height branch.
     */
    private int[] calculateImageSize( int width, int height, int maxSize ) {
        int[] size = new int[2];
        if (width > 0 && height > 0) {
            if ( width > height ) {
                if (width <= maxSize) {
                    // Changes only the local parameter, which shadows the field.
                    maxSize = width;
                }
                size[0] = maxSize;
                // Integer division truncates: 1000x333 with a max of 360 gives a height of 119.
                size[1] = height * maxSize / width;
            }
            else {
                if (height <= maxSize) {
                    maxSize = height;
                }
                size[1] = maxSize;
                size[0] = width * maxSize / height;
            }

        } else {
            size[0] = maxSize;
            size[1] = maxSize;
        }
        return size;
    }

}
