/*
 * Lays out up to twelve vote options as a two-column grid of cells from an inflated layout, binds
 * each option to the cell with the same index, and reports taps to an OptionListener. The
 * constructor finds the twelve cells and gives each an OptionViewHolder, stored as the view tag,
 * plus an OptionClickListener keyed by its index. setVoteInfo binds options to cells and hides
 * unused cells and rows. refreshImages must then be called to fill in images, names, results and
 * selector states, because binding only resets a cell. Selector states come from VoteOptionCache
 * and, on tap, are mirrored across cells through the shared index-to-view map.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.ui.activity.common2.VoteOptionCache;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.util.DateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VoteGridPanel extends LinearLayout {
    
    /**
     * Progress drawables for the result bars, picked by cell index modulo the array length; index
     * 11 gives 11 % 10 = 1, the second entry.
     */
    private static int[] voteOptionBackgrounds = {
        R.drawable.vote_option_bg_01,
        R.drawable.vote_option_bg_02,
        R.drawable.vote_option_bg_03,
        R.drawable.vote_option_bg_04,
        R.drawable.vote_option_bg_05,
        R.drawable.vote_option_bg_06,
        R.drawable.vote_option_bg_07,
        R.drawable.vote_option_bg_08,
        R.drawable.vote_option_bg_09,
        R.drawable.vote_option_bg_10,
    };
    
    /**
     * Current vote; null until setVoteInfo is called, and it can be set back to null.
     */
    private PublishInfo voteInfo;
    private ArrayList<WZVoteOption> voteOptions;
    /**
     * Cell index (0 to 11) to cell view; left cells have even keys and right cells odd keys. Every
     * click listener holds this same map through a weak reference.
     */
    private HashMap<Integer, View> optionViews;
    /**
     * Field initializers run after super(context), so getContext() already works here; the value
     * must exist before initOptionViews runs in the constructor body.
     */
    private int panelWidth = getPanelWidth();
    
    private OptionListener listener;
    
    public VoteGridPanel(Context context, OptionListener listener) {
        super(context);
        this.listener = listener;
        
        // Inflation must come before initOptionViews, which looks the cells up by id in this
        // layout.
        LayoutInflater.from(context).inflate(R.layout.vote_grid_panel, this);
        
        this.initOptionViews();
    }
    
    /**
     * Passing null empties the grid, because refreshOptions then hides every cell.
     */
    public void setVoteInfo(PublishInfo voteInfo) {
        this.voteInfo = voteInfo;
        if (this.voteInfo != null) {
            voteOptions = this.voteInfo.getVoteOptions();
        }
        else {
            voteOptions = null;
        }
        
        refreshOptions();
    }
    
    /**
     * Closed when the user has already voted or the end time is not after now; an end time equal
     * to the current time counts as closed, and a null end time never closes the vote on its own.
     */
    private boolean isVoteClosed() {
        return (voteInfo.isVoted() || (voteInfo.getVoteEndTime() != null && voteInfo.getVoteEndTime().compareTo(DateUtils.getCurrentIsoTime()) <= 0));
    }
    
    /**
     * Returns the largest count, or 0 when there are no options; counts 3, 7 and 5 give 7, which
     * becomes every result bar's maximum.
     */
    private int getMaxVoteCount() {
        int maxCount = 0;
        for (WZVoteOption option : voteInfo.getVoteOptions()) {
            if (option.getCount() > maxCount) {
                maxCount = option.getCount();
            }
        }
        return maxCount;
    }
    
    /**
     * Screen width minus the item padding on both sides; for example, 1080 px with 24 px padding
     * gives 1032 px.
     */
    private int getPanelWidth() {
        Context context = getContext();
        
        int screenWidth = DisplayUtils.getScreenWidth(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.vote_content_item_padding);
        return screenWidth - padding * 2;
    }
    
    private void initOptionViews() {
        optionViews = new HashMap<Integer, View>(12);
        
        // Every cell shares these params: half the panel width and a fixed height, so a 1032 px
        // panel gives 516 px wide cells.
        LinearLayout.LayoutParams layoutParams = new LayoutParams(panelWidth / 2, getContext()
                .getResources().getDimensionPixelSize(R.dimen.vote_image_option_grid_item_hight));
        
        // The ids map six rows of two cells to indices in reading order, row by row, left cell
        // then right cell.
        View itemView = findViewById(R.id.vote_item_one_one);
        optionViews.put(0, itemView);
        
        itemView = findViewById(R.id.vote_item_one_two);
        optionViews.put(1, itemView);
        
        itemView = findViewById(R.id.vote_item_two_one);
        optionViews.put(2, itemView);
        
        itemView = findViewById(R.id.vote_item_two_two);
        optionViews.put(3, itemView);
        
        itemView = findViewById(R.id.vote_item_three_one);
        optionViews.put(4, itemView);
        
        itemView = findViewById(R.id.vote_item_three_two);
        optionViews.put(5, itemView);
        
        itemView = findViewById(R.id.vote_item_four_one);
        optionViews.put(6, itemView);
        
        itemView = findViewById(R.id.vote_item_four_two);
        optionViews.put(7, itemView);
        
        itemView = findViewById(R.id.vote_item_five_one);
        optionViews.put(8, itemView);
        
        itemView = findViewById(R.id.vote_item_five_two);
        optionViews.put(9, itemView);
        
        itemView = findViewById(R.id.vote_item_six_one);
        optionViews.put(10, itemView);
        
        itemView = findViewById(R.id.vote_item_six_two);
        optionViews.put(11, itemView);
        
        for (Map.Entry<Integer, View> entry : optionViews.entrySet()) {
            int optionIndex = entry.getKey();
            View optionView = entry.getValue();
            
            // The holder and its click listener must exist before refreshOptions runs, because it
            // reads the tag back with a cast.
            OptionViewHolder viewHolder = createViewHolder(optionView, optionIndex, listener, optionViews);
            optionView.setLayoutParams(layoutParams);
            
            layoutOptionCell(viewHolder, optionViews.size());

        }
    }
    
    /**
     * Makes the background fill the cell and insets the content by the spacing d on top and bottom
     * and on the inner side. Index 0 gets margins (0, d, d, d) and index 1 gets (d, d, 0, d),
     * which leaves a 2d gap between the columns and none at the outer edges.
     */
    private void layoutOptionCell(OptionViewHolder viewHolder, int optionSize) {
        int dimen = getContext().getResources().getDimensionPixelSize(R.dimen.vote_image_option_grid_item_spacing);
        
        RelativeLayout.LayoutParams fillLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        
        boolean isRightView;
        if (((viewHolder.position + 1) % 2 > 0)) {
            isRightView = true;
        }
        else {
            isRightView = false;
        }
        
        viewHolder.bgLayout.setLayoutParams(fillLayoutParams);
        
        contentLayoutParams.setMargins(isRightView == true ? 0 : dimen, dimen, isRightView == true ? dimen : 0, dimen);
        viewHolder.contentLayout.setLayoutParams(contentLayoutParams);
    }
    
    /**
     * A cell whose index has an option is bound and shown; any other cell is made invisible. Each
     * even-index cell also controls its row's parent: the row is shown when its left cell has an
     * option and gone otherwise. With 3 options, cells 0 to 2 are visible, cell 3 is invisible,
     * and the rows holding cells 4 to 11 are gone.
     */
    private void refreshOptions() {
        boolean isMultiChoice = false;
        boolean isClosed = false;
        int maxCount = 0;
        // With no vote set, both flags stay false and maxCount stays 0.
        if (voteInfo != null) {
            isMultiChoice = voteInfo.isMutilChoice();
            isClosed = isVoteClosed();
            maxCount = getMaxVoteCount();
        }
        
        for (Map.Entry<Integer, View> entry : optionViews.entrySet()) {
            int optionIndex = entry.getKey();
            View optionView = entry.getValue();
            
            if (voteOptions != null && optionIndex < voteOptions.size()) {
                WZVoteOption option = voteOptions.get(optionIndex);
                OptionViewHolder viewHolder = (OptionViewHolder) optionView.getTag();
                // The voted icon is shown only when this option is among the voted ids and the
                // vote as a whole is marked voted.
                boolean isOptionVoted = option.isVoted(voteInfo.getVotedOptionsIds());
                viewHolder.bind(option, voteInfo.getId(), isMultiChoice, isClosed, maxCount,
                        isOptionVoted && voteInfo.isVoted());
                // The listener needs the current option and mode, because it passes them to
                // OptionListener and uses the mode when syncing selectors.
                viewHolder.clickListener.setOption(option, isMultiChoice);
                optionView.setVisibility(View.VISIBLE);
                if ((optionIndex % 2) == 0) {
                    ((View)optionView.getParent()).setVisibility(View.VISIBLE);
                }
            }
            else {
                // INVISIBLE rather than GONE, so a lone left cell keeps its half-width place in
                // the row.
                optionView.setVisibility(View.INVISIBLE);
                if ((optionIndex % 2) == 0) {
                    ((View)optionView.getParent()).setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Gathers the cell's child views into a new holder, tags the cell with it, and wires one click
     * listener for the cell's index.
     */
    private OptionViewHolder createViewHolder(View optionView, int optionIndex, OptionListener listener, HashMap<Integer, View> optionViews) {
        OptionViewHolder viewHolder = new OptionViewHolder(getContext());
        optionView.setTag(viewHolder);
        
        viewHolder.bgLayout = (RelativeLayout) optionView.findViewById(R.id.vote_image_option_item_bg_layout);
        viewHolder.contentLayout = (RelativeLayout) optionView.findViewById(R.id.vote_image_option_item_content_layout);
        viewHolder.infoLayout = (LinearLayout) optionView.findViewById(R.id.vote_image_option_information_layout_wrapper_ll);
        
        viewHolder.image = (ImageView) optionView.findViewById(R.id.vote_image_option_image);
        viewHolder.selector = (ImageView) optionView.findViewById(R.id.vote_image_option_selector);
        
        // setClickListener only attaches to views already assigned, so the image, selector and
        // info layout must be looked up before this call.
        OptionClickListener clickListener = new OptionClickListener(optionIndex);
        clickListener.setListener(listener);
        clickListener.setOptionViews(optionViews);
        viewHolder.setClickListener(clickListener);
        
        viewHolder.descIcon = (ImageView) optionView.findViewById(R.id.vote_image_option_desc_icon);
        viewHolder.descText = (TextView) optionView.findViewById(R.id.vote_image_option_desc);
        
        viewHolder.resultLayout = (RelativeLayout) optionView.findViewById(R.id.vote_image_option_result_layout);
        viewHolder.percentBar = (ProgressBar) optionView.findViewById(R.id.vote_image_option_count_percent);
        viewHolder.countText = (TextView) optionView.findViewById(R.id.vote_image_option_count);
        
        // The index drives both the left or right margin choice and the choice of result-bar
        // drawable.
        viewHolder.position = optionIndex;
        
        return viewHolder;
    }
    
    /**
     * Fills in content only for cells that have an option, and does nothing while no vote is set.
     * It is needed after each setVoteInfo, because binding leaves cells reset.
     */
    public void refreshImages() {
        if (voteInfo != null) {
            for (Map.Entry<Integer, View> entry : optionViews.entrySet()) {
                OptionViewHolder viewHolder = (OptionViewHolder) entry.getValue().getTag();
                if (voteOptions != null && viewHolder.position < voteOptions.size()) {
                    viewHolder.updateViews();
                }
            }
        }
    }
    
    /**
     * Caches one cell's child views together with the data last bound to it, so refresh and click
     * handling skip repeated view lookups.
     */
    private static class OptionViewHolder {
        
        long voteId;
        WZVoteOption option;
        Context context;
        
        RelativeLayout bgLayout;
        RelativeLayout contentLayout;
        
        LinearLayout infoLayout;
        ImageView image;
        ImageView selector;        
        ImageView descIcon;
        TextView descText;
        RelativeLayout resultLayout;
        ProgressBar percentBar;
        TextView countText;
        
        int position;
        OptionClickListener clickListener;
        
        /**
         * The process-wide Universal Image Loader instance.
         */
        private ImageLoader imageLoader;
        
        private boolean multiChoice;
        private boolean voted;
        private int maxCount;
        
        public OptionViewHolder(Context context) {
            this.context = context;
            
            imageLoader = ImageLoader.getInstance();
        }
        
        /**
         * Stores the data and resets the cell; its content only appears on the next updateViews.
         */
        public void bind(WZVoteOption option, long voteId, boolean multiChoice, boolean closed, int maxCount, boolean optionVoted) {
            this.option = option;
            this.voteId = voteId;
            this.multiChoice = closed;
            this.maxCount = maxCount;
            this.voted = optionVoted;
            
            resetViews();
        }
        
        /**
         * A null listener leaves any click listeners already attached in place.
         */
        public void setClickListener(OptionClickListener listener) {
            clickListener = listener;
            if (clickListener != null) {
                if (image != null) {
                    image.setOnClickListener(clickListener);
                }
                
                if (selector != null) {
                    selector.setOnClickListener(clickListener);
                }
                
                if (infoLayout != null) {
                    infoLayout.setOnClickListener(clickListener);
                }
            }
        }
        
        /**
         * The image tag holds the uri last requested for this ImageView. When it differs from the
         * bound option's image uri, the pending load is cancelled and the bitmap cleared, so the
         * previous option's picture does not linger.
         */
        private void resetViews() {
            selector.setVisibility(View.GONE);
            resultLayout.setVisibility(View.GONE);
            
            descText.setVisibility(View.GONE);
            descIcon.setVisibility(View.GONE);
            
            if (option != null && !TextUtils.isEmpty((CharSequence) image.getTag()) && !((String) image.getTag()).equals(option.getImageUri())) {
                imageLoader.cancelDisplayTask(image);
                image.setImageBitmap(null);
            }
        }
        
        /**
         * Does nothing while unbound. The image is reloaded only when the tag is empty or differs,
         * and the requested uri is recorded in the tag so later refreshes skip the reload.
         */
        public void updateViews() {
            if (option == null) {
                return;
            }
            
            String uri = (String) image.getTag();
            if (TextUtils.isEmpty(uri) || !uri.equals(option.getImageUri())) {
                imageLoader.cancelDisplayTask(image);
                imageLoader.displayImage(option.getThumbnailUri(), image, ImageLoaderConfig.imageOptions);
                image.setTag(option.getThumbnailUri());
            }
            
            if (!TextUtils.isEmpty(option.getName())) {
                descText.setVisibility(View.VISIBLE);
                descText.setText(option.getName());
            }
            
            // The icon is only ever turned on here; resetViews hides it again on the next bind.
            if (voted) { 
                descIcon.setVisibility(View.VISIBLE);
            }
            
            // In this branch the bar's maximum is the grid's largest count and its progress is
            // this option's count, so a count of 3 against a maximum of 7 fills 3/7 of the bar.
            if (multiChoice) {
                selector.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                countText.setText(String.valueOf(option.getCount()));
                percentBar.setProgressDrawable(context.getResources().getDrawable(
                        voteOptionBackgrounds[position % voteOptionBackgrounds.length]));
                
                percentBar.setMax(maxCount);
                percentBar.setProgress(option.getCount());
            }
            else {
                resultLayout.setVisibility(View.GONE);
                selector.setVisibility(View.VISIBLE);
            }
            
            // The selected state is looked up by option id and vote id, so a pick recorded in the
            // cache survives rebinding.
            if (VoteOptionCache.containsOption(option.getId(), voteId)) {
                selector.setSelected(true);
            }
            else {
                selector.setSelected(false);
            }
        }
    }
    
    /**
     * Per-cell click handler shared by the image, the selector and the info layout; it dispatches
     * on the clicked view's id.
     */
    private static class OptionClickListener implements OnClickListener {
        
        private int position;
        private WZVoteOption option;
        private boolean multiChoice;
        
        /**
         * Weak so the listener does not keep the grid's map alive; once the map is cleared,
         * selections are no longer mirrored.
         */
        private WeakReference<HashMap<Integer, View>> optionViewsRef;
        
        private OptionListener listener;
        
        public OptionClickListener(int position) {
            this.position = position;
        }
        
        public void setOption(WZVoteOption option, boolean multiChoice) {
            this.option = option;
            this.multiChoice = multiChoice;
        }
        
        public void setListener(OptionListener listener) {
            this.listener = listener;
        }
        
        /**
         * Selecting marks this index's selector. In single-choice mode it also clears every other
         * cell's selector; in multi-choice mode it stops as soon as the target is marked.
         * Deselecting only touches the tapped view.
         */
        private void updateSelection(View v, int position, boolean selected) {
            if (selected) {
                // Without the map, a selection is dropped and no view changes.
                if (optionViewsRef == null || optionViewsRef.get() == null) {
                    return;
                }
                
                View optionView;
                OptionViewHolder viewHolder;
                for (Map.Entry<Integer, View> entry : optionViewsRef.get().entrySet()) {
                    int optionIndex = entry.getKey();
                    optionView = entry.getValue();
                    viewHolder = (OptionViewHolder) optionView.getTag();
                    
                    if (optionIndex == position) {
                        viewHolder.selector.setSelected(true);
                        if (multiChoice) {
                            return;
                        }
                    }
                    else if (!multiChoice) {
                        viewHolder.selector.setSelected(false);
                    }
                }
            }
            else {
                v.setSelected(selected);
            }
        }
        
        public void setOptionViews(HashMap<Integer, View> optionViews) {
            this.optionViewsRef = new WeakReference<HashMap<Integer, View>>(optionViews);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.vote_image_option_image:
                if (listener != null) {
                    listener.onOptionImageClick(position, option);
                }
                break;
            case R.id.vote_image_option_selector:
                // Toggle: a selected selector is reported as a deselect, and an unselected one as
                // a select.
                boolean selected = true;
                if (v.isSelected()) {
                    selected = false;
                }
                
                // With no listener the toggle is applied; a listener that returns false vetoes it,
                // and the selector keeps its state.
                boolean resutl = true;
                if (listener != null) {
                    resutl = listener.onOptionSelect(position, option, selected);
                }
                
                if (resutl) {
                    updateSelection(v, position, selected);
                }
                break;
            // The boolean returned by onOptionInfoClick is not used here.
            case R.id.vote_image_option_information_layout_wrapper_ll:
                if (listener != null) {
                    listener.onOptionInfoClick(position, option);
                }
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Callbacks for taps on a cell, each given the cell index and its option; onOptionSelect
     * returns whether the toggled state should be shown.
     */
    public interface OptionListener {
        
        void onOptionImageClick(int position, WZVoteOption option);
        boolean onOptionSelect(int position, WZVoteOption option, boolean selected);
        boolean onOptionInfoClick(int position, WZVoteOption option);
    }
}
