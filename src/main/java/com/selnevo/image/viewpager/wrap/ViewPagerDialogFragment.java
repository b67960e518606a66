/*
 * Shows a list of images full screen in a dialog fragment, one pager page per image, under a title
 * bar whose buttons depend on the config's view mode. The caller passes the list, the config and a
 * start index, and may set a listener. The fragment then edits that list and its items in place:
 * deleting removes the entry from the list, the select button flips item.selected, and the origin
 * checkbox writes item.enabled. Every page change and every edit ends in showState, which redraws
 * the counter, the select state and the origin label from the current item. Every dismissal ends
 * in the listener's onFinish.
 */
package com.selnevo.image.viewpager.wrap;

import cn.intracircle.cnt.R;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selnevo.image.model.ImageItem;
import com.selnevo.image.model.ImagePickerConfig;
import com.selnevo.image.model.ImagePickerConfig.ViewMode;
import com.selnevo.image.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * 全屏大图浏览：左右翻页，可按配置删除、勾选、选原图
 */
public class ViewPagerDialogFragment extends DialogFragment {

    /**
     * The caller's own list, stored as given, so a deletion here also shrinks the list the caller
     * holds.
     */
    private ArrayList<ImageItem> images;
    private ImagePickerConfig config;
    /**
     * The page to open on; it is read only once, in onCreateView.
     */
    private int index;
    private ImagePagerListener listener;

    private ViewPager viewPager;
    private TextView indexView;
    /**
     * Stays null unless the mode adds this button; showState checks for null before using it.
     */
    private ImageView selectView;
    /**
     * Stays null when there is no origin text or the mode is ViewOnly; showState checks for null
     * before using it.
     */
    private CheckBox originView;

    /** 由系统重建（旋转屏幕或进程被回收后）：图片、配置和监听都已不在，见onCreate */
    public ViewPagerDialogFragment() {
    }

    /**
     * This is the constructor callers use; a system re-creation goes through the empty one, which
     * leaves images null.
     */
    public ViewPagerDialogFragment(ArrayList<ImageItem> images, ImagePickerConfig config, int index) {
        this.images = images;
        this.config = config;
        this.index = index;
    }

    public void setListener(ImagePagerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 重建的浏览没有可看的图片，不再显示
        if (images == null) {
            // Turning off the dialog before dismissing stops an empty dialog window from being
            // built for a fragment that has nothing to show; ImagePickerTest expects the fragment
            // to be gone after the activity is recreated.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This pairs with the dismiss in onCreate; without it, config.titleBarTranslucentColor and
        // images.size() would be read on null.
        if (images == null) {
            return null;
        }
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        viewPager = new ViewPager(context);
        viewPager.setAdapter(new ImagePagerAdapter());
        // The start page is set before the page listener is attached, so this jump fires no
        // onPageSelected; the showState call at the end draws the first state instead.
        viewPager.setCurrentItem(index);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showState();
            }
        });
        root.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setBackgroundColor(config.titleBarTranslucentColor);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(context);
        back.setImageDrawable(config.backDrawable);
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleBar.addView(back, new LinearLayout.LayoutParams(dip(48), dip(48)));
        indexView = new TextView(context);
        indexView.setTextColor(Color.WHITE);
        // A zero width with weight 1 lets the counter fill the space, which pushes any delete or
        // select button to the end of the bar; tests reach the delete button as the bar's last
        // child.
        titleBar.addView(indexView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // At most one action button is added: delete in ViewAndDelete mode, or select in
        // Pick_Multiple mode when selectable is set.
        if (config.viewMode == ViewMode.ViewAndDelete) {
            ImageView delete = new ImageView(context);
            delete.setImageDrawable(config.deleteDrawable);
            delete.setScaleType(ImageView.ScaleType.CENTER);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCurrent();
                }
            });
            titleBar.addView(delete, new LinearLayout.LayoutParams(dip(48), dip(48)));
        } else if (config.viewMode == ViewMode.Pick_Multiple && config.selectable) {
            selectView = new ImageView(context);
            selectView.setId(R.id.image_picker_select);
            selectView.setImageDrawable(config.selectDrawable);
            selectView.setScaleType(ImageView.ScaleType.CENTER);
            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageItem item = currentItem();
                    // The item is null when the pager's position is not inside the list, and the
                    // click then does nothing.
                    if (item != null) {
                        item.selected = !item.selected;
                        showState();
                    }
                }
            });
            titleBar.addView(selectView, new LinearLayout.LayoutParams(dip(48), dip(48)));
        }
        root.addView(titleBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dip(48), Gravity.TOP));

        // The checkbox is added whenever origin text is set and the mode is not ViewOnly, so it
        // can also appear in pick modes.
        if (config.originImageText != null && config.viewMode != ViewMode.ViewOnly) {
            // 勾选“原图”即 enabled，上传时不压缩
            originView = new CheckBox(context);
            originView.setText(config.originImageText);
            originView.setTextColor(Color.WHITE);
            originView.setBackgroundColor(config.titleBarTranslucentColor);
            // showState calls setChecked, which can fire this listener; in that case it only
            // writes the item's own enabled value back.
            originView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ImageItem item = currentItem();
                    if (item != null) {
                        item.enabled = isChecked;
                    }
                }
            });
            root.addView(originView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dip(48), Gravity.BOTTOM));
        }

        showState();
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs for the back button, for the last deletion and for any other dismissal; the
        // listener is told only if one was set.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onFinish();
        }
    }

    private ImageItem currentItem() {
        int position = viewPager.getCurrentItem();
        // Returns null instead of throwing when the position is not below the size, for example
        // position 0 of an empty list.
        return position < images.size() ? images.get(position) : null;
    }

    private void deleteCurrent() {
        int position = viewPager.getCurrentItem();
        if (position >= images.size()) {
            return;
        }
        // The order matters: remove from the list, refresh the pager, report the removed position,
        // then close or redraw. Example: deleting page 3 of 3 leaves 2 images, the pager moves to
        // the new last page, and the counter reads "2/2".
        images.remove(position);
        // Because getItemPosition answers POSITION_NONE, every page is rebuilt, so no page keeps
        // showing the removed image.
        viewPager.getAdapter().notifyDataSetChanged();
        if (listener != null) {
            listener.onItemDeleted(position);
        }
        // When the last image is deleted the preview closes, and onDismiss then reports onFinish.
        if (images.isEmpty()) {
            dismiss();
        } else {
            showState();
        }
    }

    private void showState() {
        ImageItem item = currentItem();
        // The counter is 1-based: position 0 of 3 reads "1/3". An empty list shows an empty
        // string.
        indexView.setText(images.isEmpty() ? "" : (viewPager.getCurrentItem() + 1) + "/" + images.size());
        if (selectView != null && item != null) {
            selectView.setSelected(item.selected);
        }
        if (originView != null && item != null) {
            originView.setChecked(item.enabled);
            // “原图”后带上本地文件的大小（KB），远程图片为 0
            long size = item.uri != null && item.uri.startsWith("file://")
                    ? new File(item.uri.substring("file://".length())).length() / 1024 : 0;
            originView.setText(String.format(config.originImageText, size));
        }
    }

    private int dip(int value) {
        // Converts dp to pixels with this fragment's resources, so it may only run while the
        // fragment is attached.
        return ImageUtils.dipToPx(getResources(), value);
    }

    /**
     * Builds every page straight from images, so the page count always follows the list after a
     * deletion.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by the PhotoView that instantiateItem returned.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            ImageItem item = images.get(position);
            // A thumbnail drawable is used only when the item has no uri. Otherwise the uri is
            // loaded with config.defaultImage shown while loading and on failure, and without a
            // loader the page stays blank.
            if (item.thumbnail != null && item.uri == null) {
                photoView.setImageDrawable(item.thumbnail);
            } else {
                ImageLoader loader = ImageUtils.getImageLoader(container.getContext());
                if (loader != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(config.defaultImage).showImageOnFail(config.defaultImage)
                            .cacheInMemory(true).cacheOnDisk(true).build();
                    loader.displayImage(item.uri, photoView, options);
                }
            }
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added for this position.
            container.removeView((View) object);
        }
    }
}
