/*
 * Shows an activity's text with auto-linked content above a vertical column of its images, each
 * scaled to a common width. setActivity rebuilds both from a PublishInfo. An image tap asks the
 * PhotoPreviewHelper to preview the publish's full image list starting at that image's position. A
 * long press on the text offers a copy action that puts the text on the clipboard.
 * setShowFromSecondImage must be called before setActivity to take effect, while the previewer is
 * looked up at tap time.
 */
package com.sysato.me.ui.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.util.TextViewUtils;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;

public class ActivityDetailView extends LinearLayout implements View.OnLongClickListener {

    private Context context;
    private TextView contentView;


    /**
     * When true, setActivity drops the first image from the list it shows and shifts every tap
     * position by one.
     */
    private boolean showFromSecondImage;

    private LinearLayout imageContainer;
    private PhotoPreviewHelper imagePreviewer;
    private PublishInfo publishInfo;

    /**
     * The screen width minus the content margin on each side. Every image is given this width.
     */
    private int imageWidth;
    private int verticalPadding;

    private WzListDialog copyDialog;

    public ActivityDetailView(Context context) {
        this(context, null);
    }

    public ActivityDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivityDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_activity_detail_view, this);

        contentView = (TextView) findViewById(R.id.tv_activity_detail_content);
        contentView.setLinkTextColor(context.getResources().getColor(R.color.text_link_color));
        imageContainer = (LinearLayout) findViewById(R.id.ll_activity_detail_content_image);

        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        contentView.measure(w, h);

        imageWidth = DisplayUtils.getScreenWidth(getContext()) - getContext().getResources().getDimensionPixelSize(
                R.dimen.activity_detail_content_margin_left_right) * 2;

        verticalPadding = getResources().getDimensionPixelSize(R.dimen.list_item_top_bottom_padding);

        contentView.setOnLongClickListener(this);
    }

    public void setShowFromSecondImage(boolean show) {
        this.showFromSecondImage = show;
    }
    
    public void setImagePreviewer(PhotoPreviewHelper previewer) {
        this.imagePreviewer = previewer;
    }

    /**
     * Requires a non-null publishInfo, since it is used at once. Calling it again clears and
     * rebuilds the image column.
     */
    public void setActivity(PublishInfo publishInfo) {
        this.publishInfo = publishInfo;
        
        contentView.setText(this.publishInfo.getTextContent());
        TextViewUtils.addAutoLinks(contentView);

        imageContainer.removeAllViews();

        ArrayList<WZMediaFile> images = this.publishInfo.getImages();
        if (images != null && !images.isEmpty()) {
            imageContainer.setVisibility(View.VISIBLE);

            if (showFromSecondImage) {
                // The removal is made on the list returned by getImages.
                images.remove(0);
            }

            int i = 0;
            for (WZMediaFile image : images) {
                WZImageLoadingView view = new WZImageLoadingView(getContext());
                view.setLayoutParams(buildImageLayoutParams(image));
                view.setDefaultImageRes(R.drawable.activity_default_image);
                view.setFailedImageRes(R.drawable.image_failed_icon);

                view.loadImage(image.getThumbnailUrl());

                // Bottom padding separates the images; the last one gets none.
                if (i < images.size() - 1) {
                    view.setPadding(0, 0, 0, verticalPadding);
                }

                // The tag is the position passed to previewPhotos with getAllImages. It is i
                // shifted by one when the first image is skipped or a cover is set. Example: with
                // the first of A, B and C skipped, B gets tag 1 and C gets tag 2.
                view.setTag(i + ((showFromSecondImage || this.publishInfo.getCover() != null) ? 1 : 0));
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (imagePreviewer != null) {
                            // Falls back to position 0 if the tag is not an Integer.
                            int position = view.getTag() instanceof Integer ? ((Integer) view.getTag()).intValue() : 0;
                            imagePreviewer.previewPhotos(publishInfo.getAllImages(), position);
                        }
                    }
                });
                imageContainer.addView(view);
                
                i++;
            }
        } else {
            imageContainer.setVisibility(View.GONE);
        }
    }

    private LinearLayout.LayoutParams buildImageLayoutParams(WZMediaFile image) {

        int width = imageWidth;
        // The height keeps the image's aspect ratio using integer arithmetic. Example: width 1000
        // and an 800 by 600 image give 1000 * 600 / 800 = 750.
        int height = width * image.getImage_height() / image.getImage_width();

        return new LinearLayout.LayoutParams(width, height);
    }

    @Override
    public boolean onLongClick(View v) {

        switch (v.getId()) {
        case R.id.tv_activity_detail_content:

            WzListDialog.WzListDialogBuilder detailImageDialogBuilder = new WzListDialog.WzListDialogBuilder(
                    context);
            detailImageDialogBuilder.setDeleteRes(R.string.common_copy, new OnClickListener() {

                @Override
                public void onClick(View view) {
                    copyContent();
                    copyDialog.dismiss();
                }
            });

            copyDialog = detailImageDialogBuilder.createWithoutActions();
            break;
        }

        copyDialog.show();

        return false;
    }

    private void copyContent() {

        // Copies only when a publish is bound and its text is non-null. The clip is plain text
        // with the label text, and a confirmation toast follows.
        if (publishInfo != null) {

            if (publishInfo.getTextContent() != null) {

                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("text", publishInfo.getTextContent()));

                ToastUtils.showToast(context.getString(R.string.common_copied));
            }
        }
    }
}
