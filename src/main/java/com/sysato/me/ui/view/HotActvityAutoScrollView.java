/*
 * Shows a looping, auto-advancing pager of hot-activity cover images with a page indicator and a
 * title line, optionally led by one DamFocus content page. loadItems rebuilds the items list and
 * the pager's slider items in the same order and stores each slider's position under "item_index"
 * in its bundle. onSliderClick reads that index back into items, and setActivityTitle maps the
 * adapter position back into items. initViews, getViewPager and createPagerAdapter supply the
 * layout, pager and adapter to the base pager. loadItems reads pagerAdapter, so createPagerAdapter
 * must already have run.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.teltenor.lib.DamFocus;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.log.PublishDetailActivity;
import com.sysato.me.ui.view.autoscrollviewpager.BaseAutoScrollIndicatorViewPager;
import com.sysato.me.ui.view.autoscrollviewpager.adapter.AutoScrollPagerAdapter;
import com.sysato.me.ui.view.autoscrollviewpager.slider.SliderItem;

import java.util.ArrayList;
import java.util.List;

public class HotActvityAutoScrollView extends BaseAutoScrollIndicatorViewPager implements ViewPager.OnPageChangeListener, SliderItem.OnSliderClickListener {

    private HomeHotActivityPageIndicator indicator;
    private TextView titleView;

    /**
     * Holds PublishInfo entries plus at most one ContentHolder, always at index 0. Its order
     * matches the sliders added to the pager, so a slider's "item_index" addresses its entry here.
     */
    private List<Object> items = new ArrayList<Object>();
    private AutoScrollPagerAdapter pagerAdapter;
    /**
     * Starts with null content, so no default page is inserted until loadItems receives a non-null
     * DamFocusContent. The holder is kept across calls, so later calls that pass null still show
     * that content first.
     */
    private ContentHolder defaultContent = new ContentHolder(null);

    public HotActvityAutoScrollView(Context context) {
        this(context, null);
    }

    public HotActvityAutoScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotActvityAutoScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setScrollDurationFactor(3);
        this.setInterval(3 * 1000);
    }

    @Override
    public void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_home_hot_activitys, this, true);
        indicator = (HomeHotActivityPageIndicator) findViewById(R.id.home_hot_activity_indicator);
        titleView = (TextView) findViewById(R.id.home_hot_activity_title);
    }

    @Override
    public ViewPager getViewPager() {
        return (ViewPager) findViewById(R.id.home_hot_activity_pager_view);
    }

    /**
     * Passes no default content, so a DamFocus page set by an earlier loadItems call is still
     * shown first.
     */
    public void setHotActivitys(List<PublishInfo> listHotActivitys) {
        loadItems(listHotActivitys, null);
    }

    public void loadItems(List<PublishInfo> listHotActivitys, DamFocus.DamFocusContent defaultContent) {
        // Auto-scroll is stopped and both the local list and the pager items are cleared before
        // anything is added. This keeps items and sliders in step; startAutoScroll at the end
        // resumes scrolling.
        this.stopAutoScroll();

        this.items.clear();
        this.clearItems();

        if (listHotActivitys != null && !listHotActivitys.isEmpty()) {
            this.items.addAll(listHotActivitys);
        }

        // With no activities the view is hidden and the default content is neither stored nor
        // inserted, even when one is passed.
        if (this.items.isEmpty()) {
            this.setVisibility(GONE);
        } else {
            // Compares by reference, so passing the same content object again keeps its holder and
            // the container it remembers, which lets bindTo unbind it from the old page.
            if (defaultContent != null && defaultContent != this.defaultContent.content) {
                this.defaultContent = new ContentHolder(defaultContent);
            }

            if (this.defaultContent.content != null) {
                // Inserting at index 0 shifts every activity by one: two activities A and B give
                // items [holder, A, B] with item_index 0, 1 and 2.
                this.items.add(0, this.defaultContent);
            }

            this.setVisibility(VISIBLE);
            this.indicator.setVisibility(View.VISIBLE);
            this.titleView.setVisibility(View.VISIBLE);

            int position = 0;
            for (Object i : this.items) {
                if (i instanceof PublishInfo) {
                    PublishInfo info = (PublishInfo)i;
                    WZMediaFile media = info.getCover();

                    // A missing cover yields a null URL, so getView loads no image and attaches no
                    // click handling for that page.
                    HotActivityItem item = new HotActivityItem(context, (media != null ? media.getThumbnailUrl() : null));
                    item.setOnSliderClickListener(this);
                    item.getBundle().putInt("item_index", position);

                    this.addItem(item);
                } else {
                    ContentHolder cnt = (ContentHolder)i;
                    // Content pages get no slider click listener, and onSliderClick would ignore
                    // them anyway because the entry is not a PublishInfo.
                    HotActivityItem item = new HotActivityItem(context, cnt);
                    item.getBundle().putInt("item_index", position);

                    this.addItem(item);
                }

                position++;
            }
        }

        // create a default item
        if (this.pagerAdapter.getItemCount() <= 0) {
            // The placeholder page is added when nothing else was, including when the view is
            // GONE, so the adapter never ends up empty. It stores no "item_index", so a click on
            // it reads -1 and is ignored.
            HotActivityItem item = new HotActivityItem(context, "");
            this.addItem(item);
        }

        this.setPageIndicator(this.indicator);
        // The view listens through the indicator, so every page change reaches onPageSelected and
        // updates the title.
        this.indicator.setOnPageChangeListener(this);

        this.setActivityTitle(0);
        this.startAutoScroll();
    }

    @Override
    public AutoScrollPagerAdapter createPagerAdapter() {
        // The reference is kept so loadItems can count pages and setActivityTitle can map looped
        // positions to real ones.
        pagerAdapter = new AutoScrollPagerAdapter(context);
        return pagerAdapter;
    }

    /**
     * One pager page, built either from an image URL or from a ContentHolder, depending on which
     * constructor was used.
     */
    private class HotActivityItem extends SliderItem {

        private String imageUrl;
        private ViewGroup loadingView;
        private ImageView imageView;
        private int placeholderRes = R.drawable.activity_default_image;

        private ProgressBar progressBar;
        private ContentHolder contentHolder;

        protected HotActivityItem(Context context, ContentHolder cnt) {
            super(context);

            this.contentHolder = cnt;
        }

        protected HotActivityItem(Context context, String image) {
            super(context);

            this.imageUrl = image;
        }

        @Override
        public View getView() {

            // A fresh layout is inflated on each call and the fields are overwritten, so the
            // loading callbacks and bindContent always act on the most recently created page view.
            loadingView = (ViewGroup) LayoutInflater.from(HotActvityAutoScrollView.this.getContext()).inflate(R.layout.image_loading_view, null);

            imageView = (ImageView) loadingView.findViewById(R.id.image_loading_view_image);
            progressBar = (ProgressBar) loadingView.findViewById(R.id.image_loading_view_progress_bar);

            progressBar.setVisibility(View.INVISIBLE);

            // URL pages get an image and click handling; content pages get their bound content
            // instead.
            if (this.imageUrl != null) {
                loadImage(imageUrl);
                this.attachClickListener(loadingView);
            }

            if (this.contentHolder != null) {
                this.bindContent(this.contentHolder);
            }

            return loadingView;
        }

        private void loadImage(String imageUrl) {
            // Cancels any earlier request on this ImageView so a stale image cannot land on a
            // reused view.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            ImageLoader.getInstance().displayImage(imageUrl, imageView, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageDrawable(HotActvityAutoScrollView.this.getResources().getDrawable(placeholderRes));
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);

                    if (loadedImage == null) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageDrawable(HotActvityAutoScrollView.this.getResources().getDrawable(placeholderRes));
                    }
                    else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    // On failure the placeholder is centered at its own size instead of cropped,
                    // and the spinner is hidden.
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageDrawable(HotActvityAutoScrollView.this.getResources().getDrawable(placeholderRes));
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        private void bindContent(ContentHolder holder) {
            // Binds the item's own holder; getView passes the same object, so the parameter and
            // the field agree.
            contentHolder.bindTo(loadingView);
        }
    }

    private void setActivityTitle(int position) {
        String title = null;
        // Maps the adapter's looped position to an index into items, so the title follows items
        // order, default page first.
        position = this.pagerAdapter.getRealPosition(position);

        // Out-of-range positions leave visibility unchanged and clear the title, because title
        // stays null.
        if (!this.items.isEmpty() && position < this.items.size()) {
            Object o = this.items.get(position);

            if (o instanceof PublishInfo) {
                this.indicator.setVisibility(View.VISIBLE);
                this.titleView.setVisibility(View.VISIBLE);

                PublishInfo info = (PublishInfo)o;
                title =info.getTitle();
            } else {
                // A content page hides the indicator and title rather than showing an empty title.
                this.indicator.setVisibility(View.INVISIBLE);
                this.titleView.setVisibility(View.INVISIBLE);
            }
        }

        this.titleView.setText(title);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        this.setActivityTitle(position);
    }

    @Override
    public void onSliderClick(SliderItem slider) {

        // Defaults to -1 when no index was stored, as for the placeholder page, which the range
        // check then rejects.
        int index = slider.getBundle().getInt("item_index", -1);
        if (index < 0 || index >= this.items.size()) {
            return;
        }

        Object object = this.items.get(index);
        if (!(object instanceof PublishInfo)) {
            return;
        }

        PublishInfo publishInfo = (PublishInfo)object;

        // The click is recorded before the detail screen opens, and only for activity pages.
        EventTracker.trackHomePageClick(context, EventTracker.HomePageClick.HOME_PAGE_CLICK_HOT);

        Intent intent = new Intent(getContext(), PublishDetailActivity.class);
        // The PublishInfo travels as the "publish_info" extra, so it must be Serializable or
        // Parcelable.
        intent.putExtra("publish_info", publishInfo);
        getContext().startActivity(intent);
    }

    /**
     * Wraps one DamFocusContent and remembers the container it was last bound to. Only holders
     * with non-null content are placed in items, so bindTo never sees null content.
     */
    private class ContentHolder {

        DamFocus.DamFocusContent content;
        ViewGroup container;

        ContentHolder(DamFocus.DamFocusContent content) {
            this.content = content;
        }

        void bindTo(ViewGroup container) {
            // Unbinds from the previous page view before binding to the new one, so the content
            // stays attached to only the latest page the pager created.
            if (this.container != null) {
                this.content.unbind(this.container);
            }

            this.content.bind(container);
            this.container = container;
        }
    }
}
