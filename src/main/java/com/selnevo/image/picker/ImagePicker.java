/*
 * Shows a list of ImageItem objects as a grid of square tiles inside the caller's LinearLayout. In
 * Pick_Single and Pick_Multiple it adds a title bar with back and done buttons, and the grid fills
 * the rest; in the viewing modes the grid expands to its full height. A click goes first to the
 * grid's outside listener, then, by item and mode, to ImagePickerListener or to a full-screen
 * ViewPagerDialogFragment preview. The picker keeps the caller's list, and the pager shares its
 * ImageItem objects, so selection and deletion act on shared state. refresh redraws the tiles and
 * the done label after each change.
 */
package com.selnevo.image.picker;

import cn.intracircle.cnt.R;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selnevo.image.model.ImageItem;
import com.selnevo.image.model.ImagePickerConfig;
import com.selnevo.image.model.ImagePickerConfig.ViewMode;
import com.selnevo.image.util.ImageUtils;
import com.selnevo.image.viewpager.wrap.ImagePagerListener;
import com.selnevo.image.viewpager.wrap.ViewPagerDialogFragment;

import java.util.ArrayList;

/**
 * 图片网格：选择模式下整屏选图（标题栏、勾选、完成），查看模式下嵌在页面中显示、预览、删除图片
 */
public class ImagePicker {

    private final Context context;
    private final ImagePickerConfig config;
    private final ImagePickerListener listener;
    private final CustGridView gridView;
    private final GridAdapter adapter = new GridAdapter();
    /**
     * Exists only in the picking modes, where the title bar is built; refresh skips it otherwise.
     */
    private Button doneButton;
    /**
     * The preview needs this; without it showImage returns without showing anything.
     */
    private FragmentManager fragmentManager;
    /* 调用者的列表，删除时直接改动它 */
    private ArrayList<ImageItem> items = new ArrayList<ImageItem>();

    public ImagePicker(LinearLayout container, ImagePickerConfig config, ImagePickerListener listener) {
        this.context = container.getContext();
        this.config = config;
        this.listener = listener;
        container.setOrientation(LinearLayout.VERTICAL);

        boolean picking = isPicking();
        if (picking) {
            container.addView(createTitleBar(), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dip(48)));
        }

        // The grid expands to its full content height only outside the picking modes.
        gridView = new CustGridView(context, !picking);
        gridView.setId(R.id.image_picker_grid);
        gridView.setNumColumns(config.columnCount);
        gridView.setHorizontalSpacing(dip(4));
        gridView.setVerticalSpacing(dip(4));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onTileClick(position);
            }
        });
        // When picking, height 0 with weight 1 fills the space under the title bar and the grid
        // scrolls. When viewing, wrap content with the expanded grid shows every row.
        container.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                picking ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, picking ? 1 : 0));
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setOnItemActionListener(CustGridView.OnItemActionListener listener) {
        gridView.setOnItemActionListener(listener);
    }

    /* 列表对象被保留，删除图片时从中移除 */
    public void setImages(ArrayList<ImageItem> images) {
        // The caller's list is kept, not copied, so changes by either side show on the next
        // refresh.
        this.items = images;
        refresh();
    }

    public void removeImage(int index) {
        // Out-of-range indexes are ignored.
        if (index < 0 || index >= items.size()) {
            return;
        }
        items.remove(index);
        refresh();
        // Reports the same list object that was just shortened.
        listener.onImagesChanged(items);
    }

    /* 从第 index 格起大图浏览（占位格不在其中） */
    public void showImage(int index) {
        final ArrayList<ImageItem> images = new ArrayList<ImageItem>();
        // start counts the previewable items before index, turning a grid position into a pager
        // position. Example: items [placeholder, A, B, C] with index 2 (B) give images [A, B, C]
        // and start 1.
        int start = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).checked) {
                continue;
            }
            if (i < index) {
                start++;
            }
            images.add(items.get(i));
        }
        // Nothing opens when only placeholders exist or no FragmentManager was set.
        if (images.isEmpty() || fragmentManager == null) {
            return;
        }

        ViewPagerDialogFragment fragment = new ViewPagerDialogFragment(images, config, start);
        fragment.setStyle(ViewPagerDialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        fragment.setListener(new ImagePagerListener() {
            @Override
            public void onItemDeleted(int position) {
                // 浏览列表里少了的那张即被删除的，交给调用者在原列表中删除
                for (int i = 0; i < items.size(); i++) {
                    ImageItem item = items.get(i);
                    // The pager deletes from the copy, whose positions skip placeholders. So the
                    // deleted item is found as the first non-placeholder item missing from the
                    // copy, and its index in items is reported. The picker does not remove it
                    // itself; the listener can call removeImage.
                    if (!item.checked && !images.contains(item)) {
                        listener.onItemAction(ImagePicker.this, i, item.uri);
                        break;
                    }
                }
            }

            @Override
            public void onFinish() {
                // The pager works on the same ImageItem objects, so selection toggles made there
                // show here after this refresh.
                refresh();
                listener.onImagesChanged(isPicking() ? getSelectedItems() : items);
            }
        });
        fragment.show(fragmentManager, "image_pager");
    }

    private boolean isPicking() {
        return config.viewMode == ViewMode.Pick_Single || config.viewMode == ViewMode.Pick_Multiple;
    }

    private ArrayList<ImageItem> getSelectedItems() {
        ArrayList<ImageItem> selected = new ArrayList<ImageItem>();
        for (ImageItem item : items) {
            // Placeholder items never count as selected; a new list is built on each call.
            if (item.selected && !item.checked) {
                selected.add(item);
            }
        }
        return selected;
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
        if (doneButton != null) {
            String text = config.doneText == null ? "" : config.doneText;
            if (config.viewMode == ViewMode.Pick_Multiple) {
                // With 2 selected and maxCount 9, the label reads doneText followed by "(2/9)";
                // Pick_Single shows doneText alone.
                text += "(" + getSelectedItems().size() + "/" + config.maxCount + ")";
            }
            doneButton.setText(text);
        }
    }

    private void onTileClick(int position) {
        // An outside OnItemActionListener sees the click first and can consume it.
        if (gridView.dispatchItemAction(position)) {
            return;
        }
        ImageItem item = items.get(position);
        // Placeholder tiles go to onItemClick in every mode. In the picking modes other tiles are
        // reported through onItemAction; in the viewing modes the click is reported and the
        // preview opens at that tile.
        if (item.checked) {
            listener.onItemClick(item);
        } else if (isPicking()) {
            listener.onItemAction(this, position, item.uri);
        } else {
            listener.onItemClick(item);
            showImage(position);
        }
    }

    private void toggleSelection(ImageItem item) {
        // Deselecting is always allowed, but selecting at the cap is refused. Example: maxCount 9
        // with 9 selected shows the alert formatted with 9 and changes nothing.
        if (!item.selected && getSelectedItems().size() >= config.maxCount) {
            if (config.maxSelectionAlert != null) {
                Toast.makeText(context, String.format(config.maxSelectionAlert, config.maxCount), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        item.selected = !item.selected;
        refresh();
        listener.onImagesChanged(getSelectedItems());
    }

    private View createTitleBar() {
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(config.titleBarColor);
        bar.setGravity(Gravity.CENTER_VERTICAL);

        ImageView back = new ImageView(context);
        back.setImageDrawable(config.backDrawable);
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only notifies the listener; closing the screen is left to it.
                listener.onCancel();
            }
        });
        bar.addView(back, new LinearLayout.LayoutParams(dip(48), ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(context);
        title.setText(config.title);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The label stays empty until the first refresh, e.g. from setImages.
        doneButton = new Button(context);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the currently selected items, excluding placeholders.
                listener.onImagesSelected(getSelectedItems());
            }
        });
        bar.addView(doneButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    private int dip(int value) {
        return ImageUtils.dipToPx(context.getResources(), value);
    }

    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled tile is reused as it is. getChildAt below relies on the image having been
            // added first and the check second.
            FrameLayout tile = (FrameLayout) convertView;
            if (tile == null) {
                tile = new FrameLayout(context) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // 正方形格子
                        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                    }
                };
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tile.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView check = new ImageView(context);
                check.setId(R.id.image_picker_check);
                check.setPadding(dip(4), dip(4), dip(4), dip(4));
                tile.addView(check, new FrameLayout.LayoutParams(dip(32), dip(32), Gravity.TOP | Gravity.RIGHT));
            }

            final ImageItem item = items.get(position);
            ImageView image = (ImageView) tile.getChildAt(0);
            ImageView check = (ImageView) tile.getChildAt(1);
            if (item.thumbnail != null) {
                ImageLoader loader = ImageUtils.getImageLoader(context);
                if (loader != null) {
                    // Cancels any pending load for this recycled view, so it cannot later replace
                    // the thumbnail.
                    loader.cancelDisplayTask(image);
                }
                image.setImageDrawable(item.thumbnail);
            } else {
                ImageLoader loader = ImageUtils.getImageLoader(context);
                if (loader != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(config.defaultImage).showImageOnFail(config.defaultImage)
                            .showImageForEmptyUri(config.defaultImage)
                            .cacheInMemory(true).cacheOnDisk(true).build();
                    loader.displayImage(item.uri, image, options);
                } else {
                    // Without a loader, every tile without a thumbnail shows the default image.
                    image.setImageDrawable(config.defaultImage);
                }
            }

            // Check boxes appear only in Pick_Multiple, and never on placeholders.
            boolean checkable = config.viewMode == ViewMode.Pick_Multiple && !item.checked;
            check.setVisibility(checkable ? View.VISIBLE : View.GONE);
            if (checkable) {
                check.setImageDrawable(config.checkDrawable);
                // The selected state lets a state-dependent checkDrawable show whether the item is
                // picked.
                check.setSelected(item.selected);
                // The listener is bound again on each call because the tile may now show a
                // different item.
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelection(item);
                    }
                });
            }
            return tile;
        }
    }
}
