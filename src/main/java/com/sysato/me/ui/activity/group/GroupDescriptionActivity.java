/*
 * Shows a group's description text and images, and closes at once if no group is supplied.
 * onCreate reads the serialized GroupInfo under "group_info", from saved state after recreation or
 * otherwise from the launching intent, and onSaveInstanceState writes it back under the same key.
 * Views are bound before updateContent decides what is visible, and tapping a pager image opens a
 * preview of the whole image list at that index.
 */
package com.sysato.me.ui.activity.group;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.imagepagerview.ImagePagerView;

import java.util.ArrayList;

public class GroupDescriptionActivity extends WZActivity {

  private TextView descriptionText;
  private ImagePagerView imagePagerView;
  private GroupInfo groupInfo;
  private PhotoPreviewHelper imagePreviewer;

  private ImagePagerView.ImageClickListener itemClickListener = new ImagePagerView.ImageClickListener() {
    @Override
    public void onItemClick(ImagePagerView pagerView, View itemView, int index) {
      if (groupInfo != null) {
        ArrayList<WZMediaFile> files = groupInfo.getImageDesc();
        // The index goes through unchanged, so it must match a position in the same getImageDesc
        // list handed to the pager.
        imagePreviewer.previewPhotos(files, index);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_description);

    // Saved state wins over the intent, so a recreated activity shows the group that was stored in
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      groupInfo = (GroupInfo) savedInstanceState.getSerializable("group_info");
    } else {
      groupInfo = (GroupInfo) getIntent().getSerializableExtra("group_info");
    }
    // Finishing before any view binding means updateContent never runs with a null group.
    if (groupInfo == null) {
      finish();
    } else {
      clearLoadingState();
      updateContent();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("group_info", groupInfo);
  }

  // Binds the views and sets up the click handlers
  private void clearLoadingState() {
    Button backBtn = (Button) findViewById(R.id.group_description_back_btn);
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    descriptionText = (TextView) findViewById(R.id.group_description_text);
    imagePagerView = (ImagePagerView) findViewById(R.id.group_description_images);
    imagePagerView.setOnItemClickListener(itemClickListener);

    imagePreviewer = new PhotoPreviewHelper(this);
  }

  private void updateContent() {
    String description = groupInfo.getDescription();
    ArrayList<WZMediaFile> images = groupInfo.getImageDesc();
    // When both parts are empty, the text view stays visible to show the placeholder string. A
    // null or "" description with a null or empty list takes this path.
    if (TextUtils.isEmpty(description) && (images == null || images.isEmpty())) {
      imagePagerView.setVisibility(View.GONE);
      descriptionText.setText(R.string.group_detail_group_desc_empty);
      return;
    }

    // Otherwise each part is shown or hidden on its own. For example, an empty description with
    // three images hides the text and shows the pager.
    if (TextUtils.isEmpty(description)) {
      descriptionText.setVisibility(View.GONE);
    } else {
      descriptionText.setVisibility(View.VISIBLE);
      descriptionText.setText(description);
    }

    if (images != null && !images.isEmpty()) {
      imagePagerView.setVisibility(View.VISIBLE);
      imagePagerView.setImages(images);
    } else {
      imagePagerView.setVisibility(View.GONE);
    }
  }
}
