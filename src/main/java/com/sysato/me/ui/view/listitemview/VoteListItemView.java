/*
 * Renders one vote post in a scrolling feed and turns taps on it into listener callbacks or new
 * screens. The constructor inflates the layout, caches the child views and wires click handlers
 * once. bindPublishInfo then fills those views for a given PublishInfo and list position. It picks
 * a sending, failed or content panel from the status, and a text option list or the VoteGridPanel
 * image grid from the vote type. Options the user picks before submitting are kept in
 * VoteOptionCache, keyed by the vote id; the text checkboxes and the grid listener both read and
 * write it, and the action button submits that cached set. Images are loaded separately, through
 * refreshImages, when the scroll callback reports the item visible.
 */
package com.sysato.me.ui.view.listitemview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.calrenex.ExpandableTextView.ExpandableTextView;
import com.sysato.me.account.AccountManager;
import com.sysato.me.data.friend.FriendManager;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.ui.activity.common2.VoteOptionCache;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.activity.log.PublishDetailActivity;
import com.sysato.me.ui.activity.log.VoteImageOptionPreviewActivity;
import com.sysato.me.ui.activity.vote.OptionVotedUserListActivity;
import com.sysato.me.ui.base.ScrollLoadListener;
import com.sysato.me.util.TextViewUtils;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.ui.view.VoteGridPanel;
import com.sysato.me.ui.view.WzListDialog;
import com.sysato.me.ui.view.imagepagerview.ImagePagerView;
import com.sysato.me.util.AlertDialogHelper;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves as the click handler for the header, counter, action and error-panel views registered in
 * the constructor, and as the long-click handler for the description. The scroll callback lets the
 * list defer image loading until the row is on screen.
 */
public class VoteListItemView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, ScrollLoadListener.ScrollItemCallback {

        /**
         * Progress-bar backgrounds for text options, picked by option index modulo the array
         * length. The eleventh option (index 10) therefore reuses the first drawable, and index 12
         * gets the third.
         */
        private static int[] optionBackgrounds = new int[] {
                R.drawable.vote_option_bg_01,
                R.drawable.vote_option_bg_02,
                R.drawable.vote_option_bg_03,
                R.drawable.vote_option_bg_04,
                R.drawable.vote_option_bg_05,
                R.drawable.vote_option_bg_06,
                R.drawable.vote_option_bg_07,
                R.drawable.vote_option_bg_08,
                R.drawable.vote_option_bg_09,
                R.drawable.vote_option_bg_10
        };

        private LinearLayout contentLayout;
        private RelativeLayout errorLayout;

        private UserAvatarView authorAvatar;
        private ImageView shareIcon;
        private TextView deletedText;
        private TextView authorName;
        private TextView timestampText;
        private TextView likeCountText;
        private TextView commentCountText;
        private LinearLayout relatedActivityLayout;
        private TextView relatedActivityTitle;
        private TextView titleText;
        private ExpandableTextView descText;
        private ImagePagerView imagePager;

        private LinearLayout optionsContainer;
        private LinearLayout imageOptionsContainer;
        private VoteGridPanel imageOptionsView;
        private TextView actionButton;

        private RelativeLayout failedLayout;
        private RelativeLayout sendingLayout;

        private TextView failedText;
        private ImageView deleteButton;
        private ImageView resendButton;

        /**
         * Wrapper above the text option list; together with the image grid container, it is one of
         * the two places the shared selection header can be attached.
         */
        private LinearLayout optionsWrapper;
        private RelativeLayout selectionDescHeader;
        /**
         * The selection header is located in and moved between containers by this tag, not by
         * reference.
         */
        private final String selectionDescTag = "SELECTION_DESC";
        private TextView selectionDescText;
        private TextView votedCountText;

        /**
         * The item and position currently bound. Handlers read these fields when clicked, not when
         * created, so after a recycled row is rebound they act on the new item.
         */
        private PublishInfo publishInfo;
        private int position;

        /**
         * Row-level view supplied by the host. bindPublishInfo sets its click listener without a
         * null check, so it must be set before a status-2 item is bound.
         */
        private View itemClickView;
        private PublishActionListener publishActionListener;

        /**
         * Copy menu rebuilt on each long press of the description; kept in a field so its own
         * button can dismiss it.
         */
        private WzListDialog actionMenuDialog;

        /**
         * Callbacks from the image-grid panel. onOptionSelect applies the same selection rules to
         * VoteOptionCache as onOptionToggled does for text checkboxes.
         */
        private VoteGridPanel.OptionListener optionListener = new VoteGridPanel.OptionListener() {
                @Override
                public boolean onOptionSelect(int position, WZVoteOption option, boolean selected) {

                        boolean result = false;

                        // Ignores positions outside the option list, and votes with no option
                        // list, and returns false for them.
                        if (publishInfo.getVoteOptions() != null && position < publishInfo.getVoteOptions().size()) {
                                // A change is refused only when adding a selection to a
                                // multi-choice vote whose cached count already equals maxChoice.
                                // For example, with maxChoice 3 and three options cached, a fourth
                                // selection is rejected, but deselecting one is still allowed.
                                if (!selected || !publishInfo.isMutilChoice() ||
                                        VoteOptionCache.countOptions(publishInfo.getId()) != publishInfo.getMaxChoice()) {

                                        if (selected) {
                                                // In a single-choice vote, a new pick clears every
                                                // cached option for this vote first, so at most one
                                                // stays cached.
                                                if (!publishInfo.isMutilChoice()) {
                                                        VoteOptionCache.removeOptions(publishInfo.getId());
                                                }
                                                VoteOptionCache.addOption(option, publishInfo.getId());
                                        } else {
                                                VoteOptionCache.removeOption(option.getId(), publishInfo.getId());
                                        }

                                        // Returning true tells the grid the cache accepted the
                                        // change.
                                        result = true;
                                }
                        }

                        return result;
                }

                @Override
                public void onOptionImageClick(int position, WZVoteOption option) {
                        // For vote type 1, an option without media or without a thumbnail URL
                        // opens nothing.
                        if (publishInfo.getVoteType() == 1 &&
                            (option.getMedia_files() == null || TextUtils.isEmpty(option.getMedia_files().getThumbnailUrl()))) {
                                return;
                        }

                        Intent intent = new Intent(getContext(), VoteImageOptionPreviewActivity.class);
                        intent.putExtra("vote_info", publishInfo);
                        intent.putExtra("option_index", position);

                        getContext().startActivity(intent);
                }

                @Override
                public boolean onOptionInfoClick(int position, WZVoteOption option) {

                        boolean result = false;

                        // The vote's author sees who picked each option, but only for registered
                        // ballots; everyone else gets the image preview. Both branches return
                        // false.
                        if (isCurrentUserAuthor() && publishInfo.isRegisteredBallot()) {
                                openVotedUserList(publishInfo, option.getId());
                        } else {
                                onOptionImageClick(position, option);
                        }

                        return result;
                }
        };

        /**
         * Forwards taps in the post's image pager with both the row position and the tapped image
         * index.
         */
        private ImagePagerView.ImageClickListener imagePagerListener = new ImagePagerView.ImageClickListener() {
                @Override
                public void onItemClick(ImagePagerView view, View clickItemView, int position) {
                        if (publishActionListener != null) {
                                publishActionListener.onImageClick(VoteListItemView.this.position, publishInfo, position);
                        }
                }
        };

        public VoteListItemView(Context context) {
                this(context, null);
        }

        public VoteListItemView(Context context, AttributeSet attrs) {
                this(context, attrs, 0);
        }

        /**
         * All three constructors end here. Views are looked up once, and listeners are attached
         * once; per-item data is applied later in bindPublishInfo.
         */
        public VoteListItemView(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);

                LayoutInflater inflater = LayoutInflater.from(context);
                inflater.inflate(R.layout.layout_publish_vote_item, this);

                contentLayout = (LinearLayout) findViewById(R.id.publish_content_layout);
                errorLayout = (RelativeLayout) findViewById(R.id.vote_item_error_layout);

                authorAvatar = (UserAvatarView) findViewById(R.id.publish_item_author_icon);
                shareIcon = (ImageView) findViewById(R.id.publish_item_share_icon);
                deletedText = (TextView) findViewById(R.id.publish_item_deleted_tv);
                authorName = (TextView) findViewById(R.id.publish_item_author_name);
                timestampText = (TextView) findViewById(R.id.publish_item_timestamp);
                likeCountText = (TextView) findViewById(R.id.publish_item_like_count);
                commentCountText = (TextView) findViewById(R.id.publish_item_comment_count);
                relatedActivityLayout = (LinearLayout) findViewById(R.id.related_activity_layout);
                relatedActivityTitle = (TextView) findViewById(R.id.related_activity_title);
                titleText = (TextView) findViewById(R.id.vote_content_item_title);
                descText = (ExpandableTextView) findViewById(R.id.vote_content_item_desc);
                // Sets the colour for links that TextViewUtils.addAutoLinks later adds to the
                // description.
                descText.getTextView().setLinkTextColor(context.getResources().getColor(R.color.text_link_color));
                imagePager = (ImagePagerView) findViewById(R.id.publish_item_publish_images);

                optionsContainer = (LinearLayout) findViewById(R.id.vote_content_item_options_container);
                imageOptionsContainer = (LinearLayout) findViewById(R.id.vote_content_item_image_options_container);
                // The grid panel is created in code rather than inflated, and it is handed
                // optionListener so its selections reach VoteOptionCache.
                imageOptionsView = new VoteGridPanel(context, optionListener);
                imageOptionsContainer.addView(imageOptionsView);
                actionButton = (TextView) findViewById(R.id.vote_content_item_action_btn);

                failedLayout = (RelativeLayout) findViewById(R.id.failed_layout);
                sendingLayout = (RelativeLayout) findViewById(R.id.sending_layout);

                failedText = (TextView) findViewById(R.id.publish_item_failed_text);
                deleteButton = (ImageView) findViewById(R.id.publish_item_delete_btn);
                resendButton = (ImageView) findViewById(R.id.publish_item_resend_btn);

                shareIcon.setOnClickListener(this);
                authorAvatar.setOnClickListener(this);
                authorName.setOnClickListener(this);
                likeCountText.setOnClickListener(this);
                commentCountText.setOnClickListener(this);
                relatedActivityLayout.setOnClickListener(this);
                actionButton.setOnClickListener(this);
                imagePager.setOnItemClickListener(imagePagerListener);
                descText.setOnLongClickListener(this);
                deleteButton.setOnClickListener(this);
                resendButton.setOnClickListener(this);

                optionsWrapper = (LinearLayout) findViewById(R.id.vote_content_item_options_container_wrapper);
                // Inflated with no parent, so the header is attached only when updateVoteOptions
                // places it at the top of the current option list.
                selectionDescHeader = (RelativeLayout) inflater.inflate(R.layout.vote_selection_desc_title, null);
                selectionDescHeader.setTag(selectionDescTag);
                selectionDescText = (TextView) selectionDescHeader.findViewById(R.id.vote_selection_desc_tv);
                votedCountText = (TextView) selectionDescHeader.findViewById(R.id.vote_voted_count_tv);
        }

        public void setPublishActionListener(PublishActionListener listener) {
                publishActionListener = listener;
        }

        public void setVoteItemView(View view) {
                itemClickView = view;
        }

        /**
         * Fills the views for one item. A null item, or a status other than 1, 2 or 3, leaves
         * whatever the previous binding showed. Status 1 shows the sending panel, 3 the failed
         * panel and 2 the full content.
         */
        public void bindPublishInfo(PublishInfo publishInfo, int position) {

                this.publishInfo = publishInfo;
                this.position = position;

                if (publishInfo != null) {

                        if (1 == publishInfo.getStatus()) {

                                errorLayout.setVisibility(View.VISIBLE);
                                contentLayout.setVisibility(View.GONE);

                                failedLayout.setVisibility(View.GONE);
                                sendingLayout.setVisibility(View.VISIBLE);

                                // The resend request is issued as soon as an item with this status
                                // is bound. The listener is used without a null check, so
                                // setPublishActionListener must come first.
                                publishActionListener.onResendClick(this.position, publishInfo);

                        } else if (3 == publishInfo.getStatus()) {

                                errorLayout.setVisibility(View.VISIBLE);
                                contentLayout.setVisibility(View.GONE);

                                failedLayout.setVisibility(View.VISIBLE);
                                sendingLayout.setVisibility(View.GONE);

                                failedText.setText(getContext().getString(R.string.create_vote_failed));

                        } else if (2 == publishInfo.getStatus()) {

                                errorLayout.setVisibility(View.GONE);
                                contentLayout.setVisibility(View.VISIBLE);

                                UserInfo author = publishInfo.getAuthor();
                                UserInfo storedUser = null;

                                // Prefers FriendManager's stored copy of the author and falls back
                                // to the author carried by the post. storedUser is null only when
                                // the post has no author.
                                if (author == null || (storedUser = FriendManager.getInstance().getUserInfo(author.getUserId())) == null) {
                                        storedUser = author;
                                }

                                authorAvatar.setUserInfo(storedUser);

                                if (storedUser != null)
                                        authorName.setText(storedUser.getDisplayName());

                                timestampText.setText(DateUtils.formatRelativeTime(DateUtils.parseIsoDate(publishInfo.getCreateTime())));
                                likeCountText.setSelected(publishInfo.isLiked());
                                // Re-enables the like counter that onClick disables while a like
                                // request is pending.
                                likeCountText.setEnabled(true);

                                // Counts are capped for display: 10000 shows as "9999+", and 9999
                                // shows as "9999".
                                if (publishInfo.getLikeCount() > 9999) {
                                        likeCountText.setText("9999+");
                                } else {
                                        likeCountText.setText("" + publishInfo.getLikeCount());
                                }

                                if (publishInfo.getCommentCount() > 9999) {
                                        commentCountText.setText("9999+");
                                } else {
                                        commentCountText.setText("" + publishInfo.getCommentCount());
                                }

                                // Audit status 3 shows the deleted label, which in turn hides the
                                // share icon below.
                                if (publishInfo.getAuditStatus() == 3) {
                                        deletedText.setVisibility(View.VISIBLE);
                                } else {
                                        deletedText.setVisibility(View.GONE);
                                }

                                // Share is hidden for deleted posts and unknown authors. Otherwise
                                // it is shown only when the author has role 1 or is the signed-in
                                // user.
                                if (deletedText.getVisibility() == View.VISIBLE || storedUser == null || (storedUser.getRole() != 1 &&
                                    storedUser.getUserId() != AccountManager.getInstance().getCurrentUser().getUserId())) {
                                        shareIcon.setVisibility(View.GONE);
                                } else {
                                        shareIcon.setVisibility(View.VISIBLE);
                                }

                                // Visibility is decided by the related-activity title string, but
                                // the text shown comes from the parent activity's title.
                                if (TextUtils.isEmpty(publishInfo.getRelatedActivityTitle())) {
                                        relatedActivityLayout.setVisibility(View.GONE);
                                } else {
                                        relatedActivityLayout.setVisibility(View.VISIBLE);
                                        relatedActivityTitle.setText(publishInfo.getParentActivity().getTitle());
                                }

                                titleText.setText(publishInfo.getTitle());
                                // The description is built from a format string. Auto-links are
                                // added after setText, because they apply to the text that is now
                                // in the view.
                                descText.setText(String.format(getContext().getString(R.string.publish_vote_detail_desc_str), publishInfo.getTextContent()));
                                TextViewUtils.addAutoLinks(descText.getTextView());

                                // Only visibility is set here; the images themselves are loaded in
                                // refreshImages when the row becomes visible.
                                if (publishInfo.hasImage()) {
                                        imagePager.setVisibility(View.VISIBLE);
                                } else {
                                        imagePager.setVisibility(View.GONE);
                                }

                                // With no option list, the option views keep whatever was bound
                                // before.
                                if (publishInfo.getVoteOptions() != null) {
                                        updateVoteOptions();
                                }

                                // The submit button is hidden once voting is closed, either
                                // because the user has voted or because the end time has passed.
                                if (publishInfo.getStatus() != 2 || isVotingClosed()) {
                                        actionButton.setVisibility(View.GONE);
                                } else {
                                        actionButton.setVisibility(View.VISIBLE);
                                }

                                Context context = getContext();

                                String allowDesc = publishInfo.isRegisteredBallot() ?
                                        context.getString(R.string.vote_detail_vote_by_registered_ballot) :
                                        context.getString(R.string.vote_detail_anonymous_vote);

                                // Multi-choice text depends on whether every option may be picked.
                                // With 4 options and maxChoice 4 the all-allowed string is used;
                                // with maxChoice 2 the count is formatted in. Single-choice votes
                                // use a fixed string.
                                String selectionDesc = publishInfo.isMutilChoice() ?
                                        (publishInfo.getVoteOptions() != null && publishInfo.getVoteOptions().size() == publishInfo.getMaxChoice() ?
                                                context.getString(R.string.vote_detail_multi_selection_desc_all_allowed) :
                                                String.format(context.getString(R.string.vote_detail_multi_selection_desc), publishInfo.getMaxChoice())) :

                                        context.getString(R.string.vote_detail_single_selection_desc);

                                // The ballot kind (registered or anonymous) is prefixed to the
                                // selection rule, separated by one space.
                                selectionDesc = allowDesc + " " + selectionDesc;
                                selectionDescText.setText(selectionDesc);

                                String votedPeopleCount = String.format(context.getString(R.string.vote_detail_voted_people_count), publishInfo.getVotedCount());
                                votedCountText.setText(votedPeopleCount);

                                // A fresh listener is set on every bind. It re-reads the current
                                // item and status when tapped, so a rebound row reports its new
                                // item.
                                itemClickView.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                if (publishActionListener != null && 2 == VoteListItemView.this.publishInfo.getStatus()) {
                                                        publishActionListener.onPublishClick(VoteListItemView.this.position, VoteListItemView.this.publishInfo);
                                                }
                                        }
                                });
                        }
                }
        }

        /**
         * Loads images on demand. It is called through onItemVisible, so image work happens only
         * for rows on screen, not during bindPublishInfo.
         */
        public void refreshImages() {

                if (publishInfo.hasImage()) {
                        imagePager.setVisibility(View.VISIBLE);
                        imagePager.setImages(publishInfo.getImages());
                }

                // Image-grid votes also load their option thumbnails.
                if (publishInfo.getVoteType() == 1) {
                        imageOptionsView.refreshImages();
                }
        }

        // The selection description header sits above whichever option list is shown.
        private void updateVoteOptions() {
                // Vote type 1 uses the image grid, and every other type uses the text list. The
                // single header view is detached from one container before being added to the
                // other, since an Android view can have only one parent.
                if (publishInfo.getVoteType() == 1) {
                        optionsContainer.setVisibility(View.GONE);
                        imageOptionsView.setVisibility(View.VISIBLE);
                        imageOptionsView.setVoteInfo(publishInfo);
                        removeViewWithTag(optionsWrapper, selectionDescTag);
                        addViewWithTag(imageOptionsContainer, selectionDescHeader);
                } else {
                        optionsContainer.setVisibility(View.VISIBLE);
                        imageOptionsView.setVisibility(View.GONE);
                        // Clearing the grid's vote keeps it from holding the previous item while
                        // hidden.
                        imageOptionsView.setVoteInfo(null);
                        updateOptionViews();
                        removeViewWithTag(imageOptionsContainer, selectionDescTag);
                        addViewWithTag(optionsWrapper, selectionDescHeader);
                }
        }

        /**
         * Removes the tagged header from this container if it is there; does nothing otherwise.
         */
        private void removeViewWithTag(ViewGroup parantView, Object tag) {
                View view = parantView.findViewWithTag(tag);
                if (view != null) {
                        parantView.removeView(view);
                }
        }

        /**
         * Inserts the view at the top only if a view with the same tag is not already present, so
         * repeated binds do not add it twice. An untagged view is never added.
         */
        private void addViewWithTag(ViewGroup parantView, View view) {
                Object tag = view.getTag();
                if (tag == null) {
                        return;
                }

                if (parantView.findViewWithTag(tag) == null) {
                        parantView.addView(view, 0);
                }
        }

        /**
         * Reuses existing option rows by index. Extra rows are trimmed from the end, and missing
         * rows are inflated. For example, 5 rows with 3 options removes 2, and 2 rows with 4
         * options reuses 2 and inflates 2.
         */
        private void updateOptionViews() {

                // Removal is from the end so the kept rows keep their indices, which
                // onOptionToggled relies on when it unchecks a row by index.
                while (optionsContainer.getChildCount() > publishInfo.getVoteOptions().size()) {
                        optionsContainer.removeViewAt(optionsContainer.getChildCount() - 1);
                }

                int index = 0;
                // Computed once, so every row scales its bar and pads its count against the same
                // largest count.
                int max = getMaxOptionCount();

                for (WZVoteOption option : publishInfo.getVoteOptions()) {

                        View optionView = null;

                        if (optionsContainer.getChildCount() > index) {
                                optionView = optionsContainer.getChildAt(index);
                        } else {
                                optionView = LayoutInflater.from(getContext()).inflate(R.layout.layout_vote_option_content, null);
                                optionsContainer.addView(optionView, index);
                        }

                        bindOption(optionView, option, index, max);

                        index++;
                }
        }

        /**
         * Voting counts as closed when the user has voted, or when the end time is at or before
         * the current time from DateUtils. A null end time means there is no deadline.
         */
        private boolean isVotingClosed() {
                return publishInfo.isVoted() ||
                        (publishInfo.getVoteEndTime() != null &&
                        publishInfo.getVoteEndTime().compareTo(DateUtils.getCurrentIsoTime()) <= 0);
        }

        /**
         * Returns the largest vote count among the options, or 0 for an empty list or all-zero
         * counts.
         */
        private int getMaxOptionCount() {
                int max = 0;

                for (WZVoteOption option : publishInfo.getVoteOptions()) {
                        if (option.getCount() > max) {
                                max = option.getCount();
                        }
                }

                return max;
        }

        private void bindOption(View optionView, WZVoteOption option, int index, int maxCount) {

                // Only the author of a registered-ballot vote can tap a row to see its voters.
                // Otherwise the listener is cleared, because a recycled row may still carry one
                // from an earlier item.
                if (isCurrentUserAuthor() && publishInfo.isRegisteredBallot()) {
                        optionView.setOnClickListener(new OptionClickListener(publishInfo, option.getId()));
                } else {
                        optionView.setOnClickListener(null);
                }

                ArrayList<Long> votedOptionsIds = publishInfo.getVotedOptionsIds();

                TextView optionName = (TextView) optionView.findViewById(R.id.vote_option_name);
                ImageView optionNameIcon = (ImageView) optionView.findViewById(R.id.vote_option_name_icon);
                optionName.setText(option.getName());

                RelativeLayout countLayout = (RelativeLayout) optionView.findViewById(R.id.vote_option_count_layout);
                RelativeLayout checkbox = (RelativeLayout) optionView.findViewById(R.id.vote_option_checkbox);

                // Closed votes show counts and bars instead of checkboxes.
                if (isVotingClosed()) {

                        bindOptionIcon(optionNameIcon, option, votedOptionsIds, publishInfo.isRegisteredBallot(), publishInfo.isVoted());

                        countLayout.setVisibility(View.VISIBLE);
                        checkbox.setVisibility(View.GONE);

                        ProgressBar progress = (ProgressBar) optionView.findViewById(R.id.vote_option_count_percent);
                        progress.setProgressDrawable(getContext().getResources().getDrawable(optionBackgrounds[index % optionBackgrounds.length]));
                        // The bar is relative to the most-voted option: with maxCount 40, a count
                        // of 10 fills a quarter, and the top option fills the bar.
                        progress.setMax(maxCount);
                        progress.setProgress(option.getCount());

                        TextView count = (TextView) optionView.findViewById(R.id.vote_option_count);
                        StringBuilder sb = new StringBuilder();
                        sb.append(option.getCount());

                        // Pad the count so it is at least as long as the largest count.
                        int len = new String("" + maxCount).length();
                        // Each pass adds two spaces, so the result can overshoot. With maxCount
                        // 120 (length 3), a count of 7 becomes "7" plus four spaces, length 5.
                        while (sb.toString().length() < len) {
                                sb.append("  ");
                        }

                        count.setText(sb);

                } else {

                        // An open vote shows the generic option icon and a checkbox in place of
                        // counts.
                        optionNameIcon.setVisibility(View.VISIBLE);
                        optionNameIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.vote_option_icon));

                        countLayout.setVisibility(View.GONE);
                        checkbox.setVisibility(View.VISIBLE);
                        // The option index is stored on the checkbox, so onOptionToggled can find
                        // the option without a per-row listener capturing it.
                        checkbox.setTag(index);

                        // Checked state is restored from VoteOptionCache, so selections made
                        // before a rebind or recycle reappear.
                        if (VoteOptionCache.containsOption(option.getId(), publishInfo.getId())) {
                                checkbox.setSelected(true);
                        } else {
                                checkbox.setSelected(false);
                        }

                        checkbox.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        onOptionToggled(v);
                                }
                        });
                }
        }

        /**
         * Shows the selected mark only when the user has voted and this option is among the user's
         * voted option ids; otherwise the icon is hidden.
         */
        private void bindOptionIcon(ImageView optionNameIcon, WZVoteOption option, ArrayList<Long> votedOptionsIds, boolean registeredBallot, boolean voted) {

                if (voted && option.isVoted(votedOptionsIds)) {
                        optionNameIcon.setVisibility(View.VISIBLE);
                        optionNameIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.city_list_item_selected_icon));
                } else {
                        optionNameIcon.setVisibility(View.GONE);
                }
        }

        /**
         * Handles a tap on a text-option checkbox. The gate matches onOptionSelect: a multi-choice
         * vote at its maxChoice limit refuses new picks but allows removals.
         */
        private void onOptionToggled(View view) {

                if (view.isSelected() || !publishInfo.isMutilChoice() || VoteOptionCache.countOptions(publishInfo.getId()) != publishInfo.getMaxChoice()) {
                        int index = (Integer) view.getTag();
                        // The checkbox is flipped before the cache is updated, so the isSelected
                        // checks below read the new state.
                        view.setSelected(!view.isSelected());

                        WZVoteOption option = null;

                        if (publishInfo.getVoteOptions() != null && index < publishInfo.getVoteOptions().size()) {
                                option = publishInfo.getVoteOptions().get(index);

                                if (view.isSelected()) {
                                        if (!publishInfo.isMutilChoice()) {
                                                // For single choice, finds the first previously
                                                // cached option, removes it and unchecks the
                                                // checkbox in the row with the same index. Row order
                                                // matches option order because updateOptionViews
                                                // keeps them aligned.
                                                int i = 0;

                                                for (WZVoteOption voteOption : publishInfo.getVoteOptions()) {
                                                        if (VoteOptionCache.containsOption(voteOption.getId(), publishInfo.getId())) {
                                                                VoteOptionCache.removeOption(voteOption.getId(), publishInfo.getId());
                                                                ((RelativeLayout)optionsContainer.getChildAt(i).findViewById(R.id.vote_option_checkbox)).setSelected(false);
                                                                break;
                                                        }

                                                        i++;
                                                }

                                                // Clears any remaining cached options for this vote
                                                // before the new pick is added, so only one stays
                                                // cached.
                                                VoteOptionCache.removeOptions(publishInfo.getId());
                                        }

                                        VoteOptionCache.addOption(option, publishInfo.getId());
                                } else {
                                        VoteOptionCache.removeOption(option.getId(), publishInfo.getId());
                                }
                        }
                }
        }

        /**
         * Opens the per-option voter list, passing the whole vote and the option id.
         */
        private void openVotedUserList(PublishInfo info, long optionId) {
                Intent intent = new Intent();
                intent.setClass(getContext(), OptionVotedUserListActivity.class);
                intent.putExtra("vote_info", info);
                intent.putExtra("option_id", optionId);
                getContext().startActivity(intent);
        }

        /**
         * Compares the signed-in user's id with the author's id. It expects the post to have an
         * author.
         */
        private boolean isCurrentUserAuthor() {
                return AccountManager.getInstance().getCurrentUser().getUserId() == publishInfo.getAuthor().getUserId();
        }

        @Override
        public void onClick(View view) {
                // Every action below needs a listener; with none set, taps on these views do
                // nothing.
                if (publishActionListener != null) {
                        switch (view.getId()) {
                        case R.id.publish_item_share_icon:
                                publishActionListener.onShareClick(this, position, publishInfo);
                                break;
                        case R.id.publish_item_like_count: {
                                // The like counter stays disabled until the next bindPublishInfo
                                // re-enables it, which blocks repeated taps while the like is
                                // processed.
                                view.setEnabled(false);
                                publishActionListener.onLikeClick(this, position, publishInfo);
                                break;
                        }
                        case R.id.publish_item_comment_count:
                                publishActionListener.onCommentClick(this, position, publishInfo);
                                break;
                        case R.id.publish_item_author_icon:
                        case R.id.publish_item_author_name:
                                // Opens the profile with FriendManager's stored copy when one
                                // exists, otherwise with the author from the post.
                                if (publishInfo.getAuthor() != null) {
                                        UserInfo user = publishInfo.getAuthor();
                                        UserInfo storedUser = FriendManager.getInstance().getUserInfo(user.getUserId());
                                        if (storedUser == null) {
                                                storedUser = user;
                                        }

                                        Intent intent = new Intent(getContext(), FriendInfoActivity.class);
                                        intent.putExtra("user_info", storedUser);
                                        getContext().startActivity(intent);
                                }
                                break;
                        case R.id.related_activity_layout:

                                openRelatedActivity();
                                break;
                        case R.id.vote_content_item_action_btn: {
                                if (publishActionListener != null) {

                                        // Collects the cached selections in the vote's option
                                        // order, not in the order they were picked.
                                        ArrayList<WZVoteOption> options = new ArrayList<WZVoteOption>();

                                        for (WZVoteOption option : publishInfo.getVoteOptions()) {
                                                if (VoteOptionCache.containsOption(option.getId(), publishInfo.getId())) {
                                                        options.add(option);
                                                }
                                        }

                                        // Submitting with nothing selected shows a hint toast
                                        // instead of calling the listener.
                                        if (options == null || options.isEmpty()) {
                                                ToastUtils.showToast(R.string.alert_vote_no_option);
                                                return;
                                        }

                                        publishActionListener.onActionClick(publishInfo, options);
                                }
                                break;
                        }
                        case R.id.publish_item_delete_btn: {

                                // A confirmation dialog for deletion: yes calls onDeleteClick and
                                // closes it, and cancel only closes it.
                                final AlertDialogHelper dialog = new AlertDialogHelper(getContext());
                                dialog.setMessageRes(R.string.delete_the_vote);
                                dialog.setSureButton(R.string.common_yes, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                publishActionListener.onDeleteClick(position, publishInfo);
                                                dialog.dismiss();
                                        }
                                });
                                dialog.setCancelButton(R.string.common_cancel, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                dialog.dismiss();
                                        }
                                });
                                break;
                        }
                        case R.id.publish_item_resend_btn:

                                // Switches to the sending panel before the request, matching what
                                // bindPublishInfo shows for status 1.
                                errorLayout.setVisibility(View.VISIBLE);
                                contentLayout.setVisibility(View.GONE);

                                failedLayout.setVisibility(View.GONE);
                                sendingLayout.setVisibility(View.VISIBLE);

                                publishActionListener.onResendClick(position, publishInfo);
                                break;
                        default:
                                break;
                        }
                }
        }

        /**
         * Opens the parent activity's detail screen; does nothing when the post has no parent
         * activity.
         */
        private void openRelatedActivity() {
                if (publishInfo.getParentActivity() != null) {
                        Intent intent = new Intent(getContext(), PublishDetailActivity.class);
                        intent.putExtra("publish_info", publishInfo.getParentActivity());
                        getContext().startActivity(intent);
                }
        }

        @Override
        public boolean onLongClick(View view) {
                // Only the description has this long-click handler; it offers a single copy
                // action.
                switch (view.getId()) {
                case R.id.vote_content_item_desc: {
                        WzListDialog.WzListDialogBuilder builder = new WzListDialog.WzListDialogBuilder(getContext());
                        builder.setDeleteRes(R.string.common_copy, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        copyTextContent();
                                        actionMenuDialog.dismiss();
                                }
                        });
                        actionMenuDialog = builder.createWithoutActions();
                        break;
                }
                default:
                        break;
                }

                actionMenuDialog.show();
                // Returning false leaves the long press unconsumed.
                return false;
        }

        private void copyTextContent() {
                if (publishInfo != null && publishInfo.getTextContent() != null) {

                        // Copies the raw text content, not the formatted description string shown
                        // in the view.
                        ClipboardManager mClipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("text", publishInfo.getTextContent());
                        mClipboard.setPrimaryClip(clip);

                        ToastUtils.showToast(getContext().getString(R.string.common_copied));
                }
        }

        @Override
        public void onItemVisible() {
                // Called by the scroll loader when the row comes on screen, which triggers the
                // deferred image load.
                this.refreshImages();
        }

        /**
         * The WeakReference lets the PublishInfo be collected even while this listener is still
         * attached to a recycled row. The option id is copied as a primitive.
         */
        class OptionClickListener implements OnClickListener {

                private WeakReference<PublishInfo> publishInfoRef;
                private long optionId;

                public OptionClickListener(PublishInfo info, long optionId) {
                        if (info != null) {
                                publishInfoRef = new WeakReference<PublishInfo>(info);
                        }

                        this.optionId = optionId;
                }

                @Override
                public void onClick(View view) {
                        openVotedUserList(publishInfoRef.get(), optionId);
                }
        };

        /**
         * Implemented by the host list. Each callback receives the row position and item as bound
         * when the action happened.
         */
        public interface PublishActionListener {

                void onPublishClick(int position, PublishInfo publishInfo);

                void onImageClick(int position, PublishInfo publishInfo, int imageIndex);

                void onResendClick(int position, PublishInfo publishInfo);

                void onDeleteClick(int position, PublishInfo publishInfo);

                /**
                 * The like view stays disabled after this call until the item is rebound.
                 */
                void onLikeClick(VoteListItemView view, int position, PublishInfo publishInfo);

                void onCommentClick(VoteListItemView view, int position, PublishInfo publishInfo);

                void onShareClick(VoteListItemView view, int position, PublishInfo publishInfo);

                /**
                 * selectedOptions is non-empty and in the vote's option order.
                 */
                void onActionClick(PublishInfo publishInfo, ArrayList<WZVoteOption> selectedOptions);
        }
}
