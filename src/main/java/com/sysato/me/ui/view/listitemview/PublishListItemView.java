/*
 * Binds one feed entry (a text/voice/image post, a notice, or a vote) into a recycled list row and
 * forwards the row's user actions to a PublishItemListener. The constructor looks up only the view
 * groups that the layout type needs. bind is then called for each position with a PublishInfo of
 * the same type and dispatches to the header, body and status-panel binders. Text-post images are
 * cleared during bind and filled only when the scroll loader calls onItemVisible. Vote selections
 * live in VoteOptionCache under the entry id rather than in the row, so checkbox state survives
 * rebinding and is read back when the vote button is pressed.
 */
package com.sysato.me.ui.view.listitemview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.calrenex.ExpandableTextView.ExpandableTextView;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.ui.activity.common2.VoteOptionCache;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.activity.log.PublishDetailActivity;
import com.sysato.me.ui.activity.log.VoteImageOptionPreviewActivity;
import com.sysato.me.ui.activity.vote.OptionVotedUserListActivity;
import com.sysato.me.util.TextViewUtils;
import com.sysato.me.ui.base.ScrollLoadListener;
import com.sysato.me.ui.view.PublishVoiceContentView;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.ui.view.VoteGridPanel;
import com.sysato.me.ui.view.WzListDialog;
import com.sysato.me.ui.view.imagepagerview.ImagePagerView;
import com.sysato.me.ui.view.listener.UserInfoListener;
import com.sysato.me.util.AlertDialogHelper;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.data.friend.FriendManager;
import com.sysato.me.account.AccountManager;
import com.sysato.me.config.AppSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PublishListItemView implements OnLongClickListener, ScrollLoadListener.ScrollItemCallback, UserInfoListener {
    private static final String LOG_TAG = PublishListItemView.class.getSimpleName();

    /**
     * Progress drawables for the result bars of an ended vote, picked by option index modulo the
     * array length, so the option at index 10 reuses the first background and index 13 the fourth.
     */
    private static int[] VOTE_OPTION_BACKGROUNDS = new int[] { R.drawable.vote_option_bg_01, R.drawable.vote_option_bg_02,
            R.drawable.vote_option_bg_03, R.drawable.vote_option_bg_04, R.drawable.vote_option_bg_05,
            R.drawable.vote_option_bg_06, R.drawable.vote_option_bg_07, R.drawable.vote_option_bg_08,
            R.drawable.vote_option_bg_09, R.drawable.vote_option_bg_10 };

    /**
     * Tag set on selectionDescTitle so that removeViewWithTag and addViewWithTag can find the
     * shared description header when it moves between the text-option wrapper and the image-option
     * container.
     */
    private final String SELECTION_DESC_TAG = "SELECTION_DESC";

    private Context context;
    /**
     * Layout type fixed at construction. bind refuses any PublishInfo whose type differs, because
     * only the views for this type were looked up.
     */
    private int viewType;
    /**
     * Adapter position from the latest bind, passed back with every listener callback. It is
     * updated even when bind refuses an entry of the wrong type.
     */
    private int position;
    /**
     * Entry from the latest accepted bind. It stays null until a bind whose type matches viewType.
     */
    private PublishInfo publishInfo;

    /**
     * Status panel that text and vote rows show instead of their content for unsent entries;
     * failedLayout and sendingLayout are its two alternative states, switched by bind and by the
     * resend button.
     */
    private RelativeLayout errorLayout;
    private RelativeLayout failedLayout;
    private RelativeLayout sendingLayout;
    private TextView failedText;
    private TextView sendingText;
    private ImageView deleteBtn;
    private ImageView resendBtn;

    private RelativeLayout itemLayout;
    private TextView deletedText;
    private ImageView shareIcon;
    private UserAvatarView authorAvatar;
    private TextView authorName;
    private TextView timestampText;
    private TextView likeCountText;
    private TextView commentCountText;

    private ExpandableTextView publishText;
    private View publishTextDivider;
    private PublishVoiceContentView voiceView;
    private View voiceDivider;
    private ImagePagerView publishImages;

    private ExpandableTextView voteDescText;
    private TextView voteTitleText;
    private LinearLayout optionsContainer;
    private LinearLayout optionsWrapper;
    private LinearLayout imageOptionsContainer;
    private RelativeLayout selectionDescTitle;
    private WzListDialog menuDialog;
    private VoteGridPanel voteView;
    private TextView voteActionBtn;
    private TextView selectionDescText;
    private TextView votedCountText;

    /**
     * Looked up only for type 5 rows: the dropdown forwards to onMoreClick, and toTopText is shown
     * when getToTop is positive.
     */
    private ImageView dropdownIcon;
    private TextView toTopText;

    private ExpandableTextView showNoticeText;

    private View showNoticeDivider;

    private ImagePagerView showNoticeImages;

    /**
     * Receives the forwarded actions. Every forwarding handler checks it for null, so a row
     * without a listener still opens author, related-activity and vote screens by itself but drops
     * likes, comments, deletes and vote submissions.
     */
    private PublishItemListener listener;

    private LinearLayout relatedActivityLayout;
    private TextView relatedActivityTitle;

    /**
     * Looks up the child views for the given layout type. Type 2 gets header and text-post views,
     * 5 gets notice views, and 3 gets header and vote views. Any other type returns before the row
     * click listener is attached, and bind later does nothing for it through its own default
     * branch.
     */
    public PublishListItemView(Context context, View view, int type) {
        this.context = context;
        this.viewType = type;

        switch (type) {
        case 2:
            initHeaderViews(view);
            initTextPostViews(view);
            initActionViews(view);
            break;

        case 5:
            initNoticeViews(view);
            initNoticeTextViews(view);
            initActionViews(view);
            break;

        case 3:
            initHeaderViews(view);
            initVoteViews(view);
            initActionViews(view);
            break;

        default:
            return;
        }

        // Row taps are forwarded unless the entry has status 3, the status for which bind shows
        // the failed panel in place of the content.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null && publishInfo.getStatus() != 3) {
                    listener.onItemClick2(position, publishInfo);
                }
            }
        });
    }

    /**
     * Set through setReadOnly and never cleared. The binders read it to disable text expansion and
     * to hide the notice dropdown, so it takes effect on the next bind.
     */
    boolean readOnly = false;

    public void setReadOnly() {
        readOnly = true;
    }

    public void setActionListener(PublishItemListener listener) {
        this.listener = listener;
    }

    /**
     * Only text-post rows have a voice view; for any other type the call does nothing.
     */
    public void setAudioPlayerListener2(PlaybackTracker playerListener) {
        if (viewType == 2) {
            voiceView.setAudioPlayerListener(playerListener);
        }
    }

    /**
     * Opens the author's profile. It prefers the copy of the user held by FriendManager and falls
     * back to the one embedded in the entry when none is cached; with no author nothing opens.
     */
    private OnClickListener authorClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (publishInfo.getAuthor() != null) {
                UserInfo tempInfo = publishInfo.getAuthor();
                UserInfo cachedInfo = FriendManager.getInstance().getUserInfo(tempInfo.getUserId());

                if (cachedInfo == null) {
                    cachedInfo = tempInfo;
                }

                Intent viewUserInfoIntent = new Intent(context, FriendInfoActivity.class);
                viewUserInfoIntent.putExtra("user_info", cachedInfo);
                context.startActivity(viewUserInfoIntent);
            }
        }
    };

    // listener
    private OnClickListener actionClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener == null) {
                return;
            }

            switch (view.getId()) {
            case R.id.publish_item_like_count:
                // The like button stays disabled until bindHeader re-enables it on the next bind,
                // so a second tap cannot be sent for the same row state.
                view.setEnabled(false);
                listener.onLikeClick(PublishListItemView.this, position, publishInfo);
                break;

            case R.id.publish_item_comment_count:
                listener.onCommentClick(PublishListItemView.this, position, publishInfo);
                break;

            case R.id.show_notice_item_xiala:
                listener.onMoreClick(position, publishInfo);
                break;

            case R.id.publish_item_share_icon:
                listener.onShareClick(PublishListItemView.this, position, publishInfo);
                break;

            case R.id.publish_item_delete_btn:
                // Deletion asks for confirmation first; the listener hears of it only from the
                // positive button, which also closes the dialog.
                final AlertDialogHelper dialog = new AlertDialogHelper(context);
                dialog.setMessageRes(R.string.delete_the_show);

                dialog.setSureButton(R.string.common_yes, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onDeleteClick(position, publishInfo);
                        dialog.dismiss();
                    }
                });

                dialog.setCancelButton(R.string.common_cancel, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                    }
                });
                break;

            // Resend switches the status panel to its sending state at once, before the listener
            // starts the retry, so the row shows the attempt without waiting for a rebind.
            case R.id.publish_item_resend_btn:
                errorLayout.setVisibility(View.VISIBLE);
                failedLayout.setVisibility(View.GONE);
                failedLayout.setVisibility(View.GONE);
                sendingLayout.setVisibility(View.VISIBLE);
                listener.onResendClick(position, publishInfo);
                break;
            }
        }
    };

    /**
     * Forwards taps on the voice content together with the row position and entry.
     */
    private PublishVoiceContentView.VoiceActionListener voiceActionListener = new PublishVoiceContentView.VoiceActionListener() {
        @Override
        public void onContentClick() {
            if (listener != null) {
                listener.onVoiceAction(position, publishInfo);
            }
        }

    };

    /**
     * The parameter named position is the pager's image index. The row position is read from the
     * outer field through PublishListItemView.this because the parameter shadows it.
     */
    private ImagePagerView.ImageClickListener imageClickListener = new ImagePagerView.ImageClickListener() {

        @Override
        public void onItemClick(ImagePagerView picturePagerView, View view, int position) {
            if (listener != null) {
                listener.onImageClick(PublishListItemView.this.position, publishInfo, position);
            }
        }
    };

    /**
     * Flips the notice text between collapsed and expanded and reports the new state with the
     * position and entry; setTextCollapsed is the way to reapply such a state on a later bind.
     */
    private ExpandableTextView.CollapseListener showNoticeExpandListener = new ExpandableTextView.CollapseListener() {
        @Override
        public void onCollapseClick(View view) {
            showNoticeText.setCollapse(!showNoticeText.isCollapsed());

            if (listener != null) {
                listener.onTextExpandChanged(showNoticeText.isCollapsed(), position, publishInfo);
            }
        }
    };

    /**
     * Same flip-and-report behaviour as the notice listener, for the text-post body.
     */
    private ExpandableTextView.CollapseListener textExpandListener = new ExpandableTextView.CollapseListener() {
        @Override
        public void onCollapseClick(View view) {
            publishText.setCollapse(!publishText.isCollapsed());

            if (listener != null) {
                listener.onTextExpandChanged(publishText.isCollapsed(), position, publishInfo);
            }
        }
    };

    /**
     * Handles selections in the image-vote grid. Choices are written to VoteOptionCache under the
     * entry id, and the boolean result reports whether the change was recorded.
     */
    private VoteGridPanel.OptionListener voteOptionListener = new VoteGridPanel.OptionListener() {
        @Override
        public boolean onOptionSelect(int index, WZVoteOption option, boolean selected) {

            // Indices outside the option list are refused, and so is every index when the list is
            // null.
            if (publishInfo.getVoteOptions() == null || index >= publishInfo.getVoteOptions().size()) {
                return false;
            }

            // In multi-choice votes a new selection is refused once the cache already holds
            // getMaxChoice options. For example, with max 2 and two options cached, a third select
            // returns false while deselects still go through.
            if (selected && publishInfo.isMutilChoice()
                    && VoteOptionCache.countOptions(publishInfo.getId()) == publishInfo.getMaxChoice()) {
                return false;
            }

            if (selected) {
                // Single-choice votes clear every cached option for this entry before adding the
                // new one, so at most one remains.
                if (!publishInfo.isMutilChoice()) {
                    VoteOptionCache.removeOptions(publishInfo.getId());
                }

                VoteOptionCache.addOption(option, publishInfo.getId());
            } else {
                VoteOptionCache.removeOption(option.getId(), publishInfo.getId());
            }

            return true;
        }

        @Override
        public void onOptionImageClick(int index, WZVoteOption option) {

            // For vote type 1 an option without media, or without a thumbnail URL, opens nothing.
            // Other vote types open the preview without this check.
            if (publishInfo.getVoteType() == 1) {
                if (option.getMedia_files() == null || TextUtils.isEmpty(option.getMedia_files().getThumbnailUrl())) {
                    return;
                }
            }

            Intent startDetailIntent = new Intent(context, VoteImageOptionPreviewActivity.class);
            startDetailIntent.putExtra("vote_info", publishInfo);
            startDetailIntent.putExtra("option_index", index);
            context.startActivity(startDetailIntent);
        }

        @Override
        public boolean onOptionInfoClick(int index, WZVoteOption option) {

            // The author of a registered-ballot vote is shown who chose this option, and anyone
            // else gets the image preview. false is returned in both cases.
            if(isAuthor() && publishInfo.isRegisteredBallot()){
                openVotedUsers(publishInfo,option.getId());
            }else{
                onOptionImageClick(index, option);
            }
            return false;
        }
    };

    /**
     * Shared by text-post and vote rows. Avatar and name both open the author profile, while
     * share, like and comment go through actionClickListener.
     */
    private void initHeaderViews(View view) {
        deletedText = (TextView) view.findViewById(R.id.publish_item_deleted_tv);
        shareIcon = (ImageView) view.findViewById(R.id.publish_item_share_icon);
        shareIcon.setOnClickListener(actionClickListener);

        authorAvatar = (UserAvatarView) view.findViewById(R.id.publish_item_author_icon);
        authorAvatar.setOnClickListener(authorClickListener);

        authorName = (TextView) view.findViewById(R.id.publish_item_author_name);
        authorName.setOnClickListener(authorClickListener);

        timestampText = (TextView) view.findViewById(R.id.publish_item_timestamp);

        likeCountText = (TextView) view.findViewById(R.id.publish_item_like_count);
        likeCountText.setOnClickListener(actionClickListener);

        commentCountText = (TextView) view.findViewById(R.id.publish_item_comment_count);
        commentCountText.setOnClickListener(actionClickListener);

        itemLayout = (RelativeLayout) view.findViewById(R.id.publish_item_layout);
    }

    /**
     * Notice rows have no author header. They reuse the timestamp, like and comment ids and add
     * the dropdown and top marker, so itemLayout, authorAvatar, authorName, deletedText and
     * shareIcon stay null for this type.
     */
    private void initNoticeViews(View view) {
        toTopText = (TextView) view.findViewById(R.id.show_notice_item_zhiding);
        dropdownIcon = (ImageView) view.findViewById(R.id.show_notice_item_xiala);
        dropdownIcon.setOnClickListener(actionClickListener);
        timestampText = (TextView) view.findViewById(R.id.publish_item_timestamp);

        likeCountText = (TextView) view.findViewById(R.id.publish_item_like_count);
        likeCountText.setOnClickListener(actionClickListener);

        commentCountText = (TextView) view.findViewById(R.id.publish_item_comment_count);
        commentCountText.setOnClickListener(actionClickListener);
    }

    /**
     * Each of the three handled types looks up the status panel, which is what lets bind switch it
     * for all of them.
     */
    private void initActionViews(View view) {
        errorLayout = (RelativeLayout) view.findViewById(R.id.publish_item_error_layout);
        failedLayout = (RelativeLayout) view.findViewById(R.id.failed_layout);
        sendingLayout = (RelativeLayout) view.findViewById(R.id.sending_layout);
        failedText = (TextView) view.findViewById(R.id.publish_item_failed_text);
        deleteBtn = (ImageView) view.findViewById(R.id.publish_item_delete_btn);
        deleteBtn.setOnClickListener(actionClickListener);
        resendBtn = (ImageView) view.findViewById(R.id.publish_item_resend_btn);
        resendBtn.setOnClickListener(actionClickListener);
        sendingText = (TextView) view.findViewById(R.id.publish_item_sending_text);
    }

    /**
     * Picks the text view by the entry's type rather than by viewType, and ignores vote entries
     * (type 3). It reads publishInfo, so it needs an earlier accepted bind.
     */
    public void setTextCollapsed(boolean collapsed) {
        switch (publishInfo.getType()) {
        case 2:
            publishText.setCollapse(collapsed);
            break;

        case 5:
            showNoticeText.setCollapse(collapsed);
            break;
        }
    }

    /**
     * Stores the position first, then refuses entries whose type differs from viewType. A refused
     * entry is logged and the previous entry stays on screen.
     */
    public void bind(PublishInfo publishInfo, int position) {
        this.position = position;
        if (viewType != publishInfo.getType()) {
            LogManager.error(LOG_TAG, "Error publish type");
            return;
        }
        this.publishInfo = publishInfo;

        switch (viewType) {
        case 2:
            bindHeader();
            bindTextPost();
            break;

        case 5:
            bindNoticeHeader();
            bindNotice();
            break;

        case 3:
            bindHeader();
            bindVote();
            break;

        default:
            return;
        }

        // Text posts and votes swap the whole content for the status panel: status 2 shows the
        // content, 3 the failed panel and 1 the sending panel. Any other status leaves the
        // previous visibility unchanged. Notice rows keep their content and show the panel only
        // for status 3.
        if(2 == publishInfo.getType() || 3 == publishInfo.getType()){
            if(publishInfo.getStatus() == 2){
                itemLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
            } else if(publishInfo.getStatus() == 3){
                itemLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                failedLayout.setVisibility(View.VISIBLE);
                sendingLayout.setVisibility(View.GONE);
            } else if(publishInfo.getStatus() == 1){
                itemLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                failedLayout.setVisibility(View.GONE);
                sendingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if(publishInfo.getStatus() == 3){
                errorLayout.setVisibility(View.VISIBLE);
            } else {
                errorLayout.setVisibility(View.GONE);
            }
        }
    }

    // post
    private void initTextPostViews(View view) {
        // Text-post body: a related-activity link, expandable text, a voice clip and an image
        // pager. A long press on the text goes to onLongClick, which offers copying.
        relatedActivityLayout = (LinearLayout) view.findViewById(R.id.related_activity_layout);
        relatedActivityLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRelatedActivity();
            }
        });
        relatedActivityTitle = (TextView) view.findViewById(R.id.related_activity_title);

        // text
        publishText = (com.calrenex.ExpandableTextView.ExpandableTextView) view
                .findViewById(R.id.publish_item_publish_text);
        publishText.setCollapseListener(textExpandListener);
        publishText.getTextView().setLinkTextColor(context.getResources().getColor(R.color.text_link_color));
        publishText.setOnLongClickListener(this);
        publishTextDivider = view.findViewById(R.id.publish_item_publish_text_divider);

        // audio
        voiceView = (PublishVoiceContentView) view.findViewById(R.id.publish_item_publish_voice);
        voiceView.setVoiceActionListener(voiceActionListener);
        voiceDivider = view.findViewById(R.id.publish_item_publish_voice_divider);

        // image
        publishImages = (ImagePagerView) view.findViewById(R.id.publish_item_publish_images);
        publishImages.setOnItemClickListener(imageClickListener);
        publishImages.setImageRound(10);
    }

    /**
     * Vote rows hold two option layouts: inflated option rows in optionsContainer for ordinary
     * votes, and a VoteGridPanel placed in imageOptionsContainer for image votes. The
     * selection-description header is inflated once here and later moved between the two parents
     * by bindVoteOptions.
     */
    private void initVoteViews(View view) {
        relatedActivityLayout = (LinearLayout) view.findViewById(R.id.related_activity_layout);
        relatedActivityLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRelatedActivity();
            }
        });
        relatedActivityTitle = (TextView) view.findViewById(R.id.related_activity_title);

        voteTitleText = (TextView) view.findViewById(R.id.vote_content_item_title);
        voteDescText = (ExpandableTextView) view.findViewById(R.id.vote_content_item_desc);
        voteDescText.setOnLongClickListener(this);
        voteDescText.getTextView().setLinkTextColor(context.getResources().getColor(R.color.text_link_color));

        publishImages = (ImagePagerView) view.findViewById(R.id.publish_item_publish_images);
        publishImages.setOnItemClickListener(imageClickListener);

        optionsContainer = (LinearLayout) view.findViewById(R.id.vote_content_item_options_container);
        imageOptionsContainer = (LinearLayout) view.findViewById(R.id.vote_content_item_image_options_container);

        voteView = new VoteGridPanel(context, voteOptionListener);
        imageOptionsContainer.addView(voteView);

        voteActionBtn = (TextView) view.findViewById(R.id.vote_content_item_action_btn);
        // Collects, in option-list order, the options cached as selected for this entry. An empty
        // selection shows a toast instead of calling onVoteSubmit.
        voteActionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    ArrayList<WZVoteOption> optionList = new ArrayList<WZVoteOption>();

                    for (WZVoteOption option : publishInfo.getVoteOptions()) {
                        if (VoteOptionCache.containsOption(option.getId(), publishInfo.getId())) {
                            optionList.add(option);
                        }
                    }

                    if (optionList == null || optionList.isEmpty()) {
                        ToastUtils.showToast(R.string.alert_vote_no_option);
                        return;
                    }

                    listener.onVoteSubmit(publishInfo, optionList);
                }
            }
        });

        optionsWrapper = (LinearLayout) view.findViewById(R.id.vote_content_item_options_container_wrapper);

        // Inflated without a parent so it can be attached to whichever container the vote type
        // needs. A View can have only one parent, which is why bindVoteOptions removes it from one
        // container before adding it to the other.
        selectionDescTitle = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.vote_selection_desc_title, null);
        selectionDescTitle.setTag(SELECTION_DESC_TAG);

        selectionDescText = (TextView) selectionDescTitle.findViewById(R.id.vote_selection_desc_tv);
        votedCountText = (TextView) selectionDescTitle.findViewById(R.id.vote_voted_count_tv);
    }

    /**
     * Opens the detail screen of the entry's parent, passing that parent as publish_info. Nothing
     * happens when the entry has no parent.
     */
    private void openRelatedActivity() {
        if (publishInfo.getParentActivity() != null) {
            Intent intent = new Intent(context, PublishDetailActivity.class);
            intent.putExtra("publish_info", publishInfo.getParentActivity());
            context.startActivity(intent);
        }
    }

    /**
     * Notice body: the related-activity link, expandable text with copy on long press, a divider
     * and an image pager whose taps go through imageClickListener.
     */
    private void initNoticeTextViews(View view) {
        relatedActivityLayout = (LinearLayout) view.findViewById(R.id.related_activity_layout);
        relatedActivityLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRelatedActivity();
            }
        });
        relatedActivityTitle = (TextView) view.findViewById(R.id.related_activity_title);

        // text
        showNoticeText = (ExpandableTextView) view.findViewById(R.id.publish_item_show_notice_text);
        showNoticeText.setOnLongClickListener(this);
        showNoticeText.getTextView().setLinkTextColor(context.getResources().getColor(R.color.text_link_color));
        showNoticeText.setCollapseListener(showNoticeExpandListener);

        // text divider
        showNoticeDivider = view.findViewById(R.id.publish_item_show_notice_text_divider);

        // image
        showNoticeImages = (ImagePagerView) view.findViewById(R.id.publish_item_show_notice_images);
        showNoticeImages.setOnItemClickListener(imageClickListener);
    }

    /**
     * Fills the author, relative time, like and comment counters, and the deleted label and share
     * icon for text-post and vote rows.
     */
    private void bindHeader() {
        // author
        UserInfo temp = publishInfo.getAuthor();
        // Prefers the FriendManager copy of the author over the embedded one. With no author,
        // cached is null, the avatar gets null and the name keeps whatever the recycled row last
        // showed.
        UserInfo cached = temp != null ? FriendManager.getInstance().getUserInfo(temp.getUserId()) : null;
        if (cached == null) {
            cached = temp;
        }
        authorAvatar.setUserInfo(cached);

        if (cached != null) {
            authorName.setText(cached.getDisplayName());
        }

        // for time set
        timestampText.setText(DateUtils.formatRelativeTime(DateUtils.parseIsoDate(publishInfo.getCreateTime())));

        likeCountText.setSelected(publishInfo.isLiked());
        likeCountText.setEnabled(true);
        // Counts above 9999 are capped in the text: 12000 shows "9999+", while 9999 shows "9999".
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

        // Audit status 3 shows the deleted label; every other value hides it.
        if (publishInfo.getAuditStatus() == 3) {
            deletedText.setVisibility(View.VISIBLE);
        } else {
            deletedText.setVisibility(View.GONE);
        }

        // Share is offered only when the deleted label is hidden and the author has role 1 or is
        // the signed-in user. The check reads deletedText's visibility, so it has to come after
        // the audit-status step.
        if (deletedText.getVisibility() != View.VISIBLE && cached != null
                && (cached.getRole() == 1 || cached.getUserId() == AccountManager.getInstance().getCurrentUser().getUserId())) {
            shareIcon.setVisibility(View.VISIBLE);
        } else {
            shareIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Counterpart of bindHeader for notices: the same time and counter logic without author or
     * share, plus the top marker.
     */
    private void bindNoticeHeader() {
        // timestamp
        timestampText.setText(DateUtils.formatRelativeTime(DateUtils.parseIsoDate(publishInfo.getCreateTime())));

        likeCountText.setSelected(publishInfo.isLiked());
        likeCountText.setEnabled(true);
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

        // to top
        if (publishInfo.getToTop() > 0) {
            toTopText.setVisibility(View.VISIBLE);
        } else {
            toTopText.setVisibility(View.GONE);
        }

    }

    /**
     * The related-activity row is shown when the entry has a related title, but its text is taken
     * from the parent entry's title.
     */
    private void bindTextPost() {
        if (TextUtils.isEmpty(publishInfo.getRelatedActivityTitle())) {
            relatedActivityLayout.setVisibility(View.GONE);
        } else {
            relatedActivityLayout.setVisibility(View.VISIBLE);
            relatedActivityTitle.setText(publishInfo.getParentActivity().getTitle());
        }

        String text = publishInfo.getTextContent();
        // Read-only only turns off expansion here, and a row that has been made read-only stays
        // that way on later binds.
        if(readOnly){
            publishText.setExpandEnable(false);
        }
        
        // text
        if (TextUtils.isEmpty(text)) {
            publishText.setVisibility(View.GONE);
            publishTextDivider.setVisibility(View.GONE);
        } else {
            publishText.setVisibility(View.VISIBLE);
            publishText.setText(text);
            TextViewUtils.addAutoLinks(publishText.getTextView());
            // The divider under the text appears only when a voice clip follows it.
            publishTextDivider.setVisibility(publishInfo.hasAudio() ? View.VISIBLE : View.GONE);
        }

        // audio
        if (publishInfo.hasAudio()) {
            voiceView.setVisibility(View.VISIBLE);
            voiceDivider.setVisibility(View.VISIBLE);
            voiceView.setAudio(publishInfo.getAudio());
        } else {
            voiceView.setVisibility(View.GONE);
            voiceDivider.setVisibility(View.GONE);
        }

        // image
        if (publishInfo.hasImage()) {
            publishImages.setVisibility(View.VISIBLE);
        } else {
            publishImages.setVisibility(View.GONE);
        }
        // The pager is cleared on every bind and filled later by bindImages from onItemVisible, so
        // a recycled row does not keep the previous entry's pictures in the meantime.
        publishImages.setImages(null);
        
        // Text posts use post-specific wording for the failed and sending panels; other types
        // leave these texts as the layout sets them.
        failedText.setText(context.getResources().getString(R.string.create_show_failed));
        sendingText.setText(context.getResources().getString(R.string.create_show_status_sending));
    }

    /**
     * Runs from onItemVisible. Only text posts defer their images this way; notices and votes set
     * theirs during bind.
     */
    private void bindImages() {
        if (viewType == 2 && publishInfo.hasImage()) {
            publishImages.setImages(publishInfo.getImages());
        }
    }

    /**
     * The dropdown is shown only to the notice's author, compared with the AppSettings user id,
     * and it stays hidden in read-only mode.
     */
    private void bindNotice() {
        if (publishInfo.getAuthor() != null && publishInfo.getAuthor().getUserId() == AppSettings.getInstance().getUserId()) {
            dropdownIcon.setVisibility(View.VISIBLE);
            if(readOnly){
                dropdownIcon.setVisibility(View.GONE);
            }
        } else {
            dropdownIcon.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(publishInfo.getRelatedActivityTitle())) {
            relatedActivityLayout.setVisibility(View.GONE);
        } else {
            relatedActivityLayout.setVisibility(View.VISIBLE);
            relatedActivityTitle.setText(publishInfo.getParentActivity().getTitle());
        }

        String text = publishInfo.getTextContent();

        // text
        if (TextUtils.isEmpty(text)) {
            showNoticeText.setVisibility(View.GONE);
            showNoticeDivider.setVisibility(View.GONE);
        } else {
            showNoticeText.setVisibility(View.VISIBLE);
            showNoticeText.setText(text);
            TextViewUtils.addAutoLinks(showNoticeText.getTextView());
            showNoticeDivider.setVisibility(publishInfo.hasAudio() ? View.VISIBLE : View.GONE);
        }
        
        if(readOnly){
            showNoticeText.setExpandEnable(false);
        }

        // image
        if (publishInfo.hasImage()) {
            showNoticeImages.setVisibility(View.VISIBLE);
            showNoticeImages.setImages(publishInfo.getImages());
        } else {
            showNoticeImages.setVisibility(View.GONE);
            showNoticeImages.setImages(null);
        }
    }

    /**
     * Fills the vote body: the related-activity link, title, description, images, options, vote
     * button, and the rule and count texts in the shared description header.
     */
    private void bindVote() {
        if (TextUtils.isEmpty(publishInfo.getRelatedActivityTitle())) {
            relatedActivityLayout.setVisibility(View.GONE);
        } else {
            relatedActivityLayout.setVisibility(View.VISIBLE);
            relatedActivityTitle.setText(publishInfo.getParentActivity().getTitle());
        }

        if(readOnly){
            voteDescText.setExpandEnable(false);
        }
        
        voteTitleText.setText(publishInfo.getTitle());
        // The description is the entry's text put into a format resource. Unlike text posts, it is
        // set even when the text is empty.
        voteDescText.setText(String.format(context.getString(R.string.publish_vote_detail_desc_str),
                publishInfo.getTextContent()));
        TextViewUtils.addAutoLinks(voteDescText.getTextView());

        if (publishInfo.hasImage()) {
            publishImages.setVisibility(View.VISIBLE);
            publishImages.setImages(publishInfo.getImages());
        } else {
            publishImages.setVisibility(View.GONE);
            publishImages.setImages(null);
        }

        // Without an option list, the option views keep whatever the recycled row last showed.
        if (publishInfo.getVoteOptions() != null) {
            bindVoteOptions();
        }

        // The vote button is shown only for status 2 entries while voting is open. hasVoteEnded
        // counts having voted as ended, so it also hides after voting.
        if (publishInfo.getStatus() == 2 && !hasVoteEnded()) {
            voteActionBtn.setVisibility(View.VISIBLE);
        } else {
            voteActionBtn.setVisibility(View.GONE);
        }

        // Joins the ballot kind and the selection rule. A multi-choice vote whose maxChoice equals
        // the option count uses the all-allowed text. For example, 4 options with max 2 give the
        // limited text formatted with 2; single-choice votes use their own text.
        String ballotDesc = publishInfo.isRegisteredBallot() ? context.getString(R.string.vote_detail_vote_by_registered_ballot) : context.getString(R.string.vote_detail_anonymous_vote);
        String selectionDesc = publishInfo.isMutilChoice() ? (publishInfo.getVoteOptions() != null
                && publishInfo.getVoteOptions().size() == publishInfo.getMaxChoice() ? context
                .getString(R.string.vote_detail_multi_selection_desc_all_allowed) : String.format(
                context.getString(R.string.vote_detail_multi_selection_desc), publishInfo.getMaxChoice()))
                : context.getString(R.string.vote_detail_single_selection_desc);

        String descStr = ballotDesc + " " +selectionDesc;
        selectionDescText.setText(descStr);

        // Voted-people count from the entry, inserted into a format resource.
        String votedCountStr = String.format(context.getString(R.string.vote_detail_voted_people_count),
                publishInfo.getVotedCount());

        votedCountText.setText(votedCountStr);
    }

    /**
     * Vote type 1 uses the grid panel and every other type uses the option rows. In each branch
     * the shared description header is first removed from the other parent and then added here,
     * because it is one view that can belong to only one parent.
     */
    private void bindVoteOptions() {
        if (publishInfo.getVoteType() == 1) {

            optionsContainer.setVisibility(View.GONE);
            voteView.setVisibility(View.VISIBLE);
            voteView.setVoteInfo(publishInfo);
            
            removeViewWithTag(optionsWrapper, SELECTION_DESC_TAG);
            addViewWithTag(imageOptionsContainer, selectionDescTitle);
            
        } else {
            optionsContainer.setVisibility(View.VISIBLE);
            voteView.setVisibility(View.GONE);
            voteView.setVoteInfo(null);

            bindOptionViews();
            
            removeViewWithTag(imageOptionsContainer, SELECTION_DESC_TAG);
            addViewWithTag(optionsWrapper, selectionDescTitle);
        }
    }
    
    /**
     * Finds a view with the tag inside the group, searching its descendants, and removes it from
     * the group; nothing happens when there is no match.
     */
    private void removeViewWithTag(ViewGroup viewGroup, Object tag){
        View view = viewGroup.findViewWithTag(tag);
        if(view != null){
            viewGroup.removeView(view);
        }
    }
    
    /**
     * Inserts the view as first child only when it has a tag and no view with that tag is already
     * inside, so repeated binds do not add it twice. The caller must detach it from any other
     * parent first, or Android's addView throws IllegalStateException.
     */
    private void addViewWithTag(ViewGroup viewGroup, View view){
        Object tag = view.getTag();
        if(tag != null && viewGroup.findViewWithTag(tag) == null){
            viewGroup.addView(view, 0);
        }
    }

    /**
     * Reuses existing option rows: surplus rows are removed from the end, missing ones are
     * inflated and appended, and every row is rebound by index. With 5 rows and 3 options, rows 3
     * and 4 are removed and rows 0 to 2 are rebound; with 2 rows and 3 options, row 2 is inflated.
     */
    private void bindOptionViews() {
        while (optionsContainer.getChildCount() > publishInfo.getVoteOptions().size()) {
            optionsContainer.removeViewAt(optionsContainer.getChildCount() - 1);
        }

        // The largest count becomes every bar's maximum, so the leading option fills its bar and
        // the others scale to it.
        int maxCount = maxVoteCount();

        int index = 0;
        for (WZVoteOption option : publishInfo.getVoteOptions()) {
            View view = null;
            if (optionsContainer.getChildCount() > index) {
                view = optionsContainer.getChildAt(index);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.layout_vote_option_content, null);
                optionsContainer.addView(view, index);
            }

            bindOptionView(view, option, index, maxCount);
            index++;
        }
    }

    /**
     * Highest vote count among the options; 0 when there are no options or no votes.
     */
    private int maxVoteCount() {
        int maxCount = 0;
        for (WZVoteOption option : publishInfo.getVoteOptions()) {
            if (option.getCount() > maxCount) {
                maxCount = option.getCount();
            }
        }

        return maxCount;
    }

    private void bindOptionView(View optionView, WZVoteOption option, int index, int maxCount) {
        
        // Only the author of a registered-ballot vote can tap a row to list its voters. For
        // everyone else, any listener left from a recycled row is cleared.
        if(isAuthor() && publishInfo.isRegisteredBallot()){
            optionView.setOnClickListener(new VoteOptionClickListener(publishInfo, option.getId()));
        } else {
            optionView.setOnClickListener(null);
        }

        ArrayList<Long> votedOptionsIds = publishInfo.getVotedOptionsIds();
        
        TextView optionNameText = (TextView) optionView.findViewById(R.id.vote_option_name);
        ImageView optionNameIcon = (ImageView) optionView.findViewById(R.id.vote_option_name_icon);
        optionNameText.setText(option.getName());

        RelativeLayout optionCountLayout = (RelativeLayout) optionView.findViewById(R.id.vote_option_count_layout);
        RelativeLayout optionCheckbox = (RelativeLayout) optionView.findViewById(R.id.vote_option_checkbox);

        // Once voting has ended or the user has voted, rows show result bars; otherwise they show
        // a selectable checkbox.
        if (hasVoteEnded()) {
            bindOptionIcon(optionNameIcon, option, votedOptionsIds, publishInfo.isRegisteredBallot(), publishInfo.isVoted());

            optionCountLayout.setVisibility(View.VISIBLE);
            optionCheckbox.setVisibility(View.GONE);

            ProgressBar countPercent = (ProgressBar) optionView.findViewById(R.id.vote_option_count_percent);
            countPercent.setProgressDrawable(context.getResources().getDrawable(
                    VOTE_OPTION_BACKGROUNDS[index % VOTE_OPTION_BACKGROUNDS.length]));

            // For example, counts 3, 7 and 1 give a maximum of 7, so the bars read 3/7, full and
            // 1/7.
            countPercent.setMax(maxCount);
            countPercent.setProgress(option.getCount());

            TextView countText = (TextView) optionView.findViewById(R.id.vote_option_count);
            StringBuilder sb = new StringBuilder();
            sb.append(option.getCount());
            // Pads the count with two spaces at a time until it is at least as long as the largest
            // count's digits. With a maximum of 120, count 5 becomes "5" plus two spaces (length
            // 3), and count 12 becomes "12" plus two spaces (length 4).
            int maxAlignLength = (new String("" + maxCount)).length();

            while (sb.toString().length() < maxAlignLength) {
                sb.append("  ");
            }

            countText.setText(sb);
        } else {
            optionNameIcon.setVisibility(View.VISIBLE);
            optionNameIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.vote_option_icon));
            optionCountLayout.setVisibility(View.GONE);
            optionCheckbox.setVisibility(View.VISIBLE);
            // The checkbox tag carries the option index, which toggleOption reads back.
            optionCheckbox.setTag(index);
            
            // The checked state comes from VoteOptionCache rather than from the view, so a
            // recycled row shows this entry's own selection.
            if(VoteOptionCache.containsOption(option.getId(), publishInfo.getId())){
                optionCheckbox.setSelected(true);
            } else {
                optionCheckbox.setSelected(false);
            }
            
            optionCheckbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleOption(v);
                }
            });
        }
    }

    /**
     * Marks an option with the selected icon when the user has voted and the option is among the
     * voted ids; otherwise the icon is hidden.
     */
    private void bindOptionIcon(ImageView optionNameIcon, WZVoteOption option, ArrayList<Long> votedOptionsIds, boolean isRegisteredBallot, boolean isVoted) {
        if (isVoted && option.isVoted(votedOptionsIds)) {
            optionNameIcon.setVisibility(View.VISIBLE);
            optionNameIcon.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.city_list_item_selected_icon));
        } else {
            optionNameIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Having voted counts as ended. Otherwise there is no end when the end time is null. When it
     * is set, the end time and DateUtils.getCurrentIsoTime are compared as strings, so both must
     * share the same ISO layout for the text order to match the time order.
     */
    private boolean hasVoteEnded() {
        if (publishInfo.isVoted()) {
            return true;
        } else if (publishInfo.getVoteEndTime() == null) {
            return false;
        } else {
            return publishInfo.getVoteEndTime().compareTo(DateUtils.getCurrentIsoTime()) <= 0;
        }
    }

    /**
     * Checkbox handler for option rows. A change is allowed when unchecking, in single choice, or
     * while the cached count differs from getMaxChoice; with max 3 and three options cached, a
     * fourth check is ignored.
     */
    private void toggleOption(View view) {
        if (view.isSelected() || !publishInfo.isMutilChoice()
                || VoteOptionCache.countOptions(publishInfo.getId()) != publishInfo.getMaxChoice()) {
            
            int index = (Integer) view.getTag();
            view.setSelected(!view.isSelected());
            
            if (publishInfo.getVoteOptions() == null || index >= publishInfo.getVoteOptions().size()) {
                return;
            }

            WZVoteOption option = publishInfo.getVoteOptions().get(index);
            if(view.isSelected()){
                // Single choice: the first cached option found is removed and its row's checkbox
                // unchecked, using the loop counter as the row index because rows follow option
                // order. Then the whole cache for this entry is emptied before the new option is
                // added.
                if (!publishInfo.isMutilChoice()) {
                    int i = 0;
                    for(WZVoteOption selected : publishInfo.getVoteOptions()){
                        if(VoteOptionCache.containsOption(selected.getId(), publishInfo.getId())){
                            VoteOptionCache.removeOption(selected.getId(), publishInfo.getId());
                            View selectedView = optionsContainer.getChildAt(i);
                            RelativeLayout optionCheckbox = (RelativeLayout) selectedView.findViewById(R.id.vote_option_checkbox);
                            optionCheckbox.setSelected(false);
                            break;
                        }
                        
                        i++;
                    }
                    VoteOptionCache.removeOptions(publishInfo.getId());
                }
                
                VoteOptionCache.addOption(option, publishInfo.getId());
            } else {
                VoteOptionCache.removeOption(option.getId(), publishInfo.getId());
            }
            
        }
    }

    /**
     * Refreshes the avatar and name when the updated user is this entry's author, again preferring
     * the FriendManager copy over the embedded author.
     */
    @Override
    public void onUserInfoUpdated(UserInfo userInfo) {
        if (publishInfo != null && publishInfo.getAuthor() != null
                && publishInfo.getAuthor().getUserId() == userInfo.getUserId()) {
            UserInfo temp = publishInfo.getAuthor();
            UserInfo cached = FriendManager.getInstance().getUserInfo(temp.getUserId());
            if (cached == null) {
                cached = temp;
            }
            authorAvatar.setUserInfo(cached);
            authorName.setText(cached.getDisplayName());
        }
    }

    /**
     * Actions the row forwards to its owner. Most pass the row position and entry; like, share and
     * comment also pass this row, and onVoteSubmit passes the options selected at submit time.
     */
    public static interface PublishItemListener {
        public void onLikeClick(PublishListItemView view, int position, PublishInfo info);

        public void onShareClick(PublishListItemView view, int position, PublishInfo info);

        public void onCommentClick(PublishListItemView view, int position, PublishInfo info);

        public void onImageClick(int position, PublishInfo info, int imagePosition);

        public void onVoiceAction(int position, PublishInfo info);

        public void onVoteSubmit(PublishInfo info, ArrayList<WZVoteOption> options);

        public void onTextExpandChanged(boolean isCollapsed, int position, PublishInfo info);

        public void onDeleteClick(int position, PublishInfo info);

        public void onResendClick(int position, PublishInfo info);

        public void onItemClick2(int position, PublishInfo info);

        public void onMoreClick(int position, PublishInfo info);
    }

    /**
     * Opens the list of users who chose the given option, passing the whole entry as vote_info.
     */
    private void openVotedUsers(PublishInfo publishInfo, long optionId) {
        Intent intent = new Intent();
        intent.setClass(context, OptionVotedUserListActivity.class);
        intent.putExtra("vote_info", publishInfo);
        intent.putExtra("option_id", optionId);
        context.startActivity(intent);
    }
    
    /**
     * Row click listener for a registered-ballot vote's author. It holds the entry through a
     * WeakReference and the option id by value, and on tap opens the voter list for that option.
     */
    class VoteOptionClickListener implements OnClickListener {

        private WeakReference<PublishInfo> infoRef;
        private long optionId;

        public VoteOptionClickListener(PublishInfo publishInfo, long optionId) {
            if (publishInfo != null) {
                infoRef = new WeakReference<PublishInfo>(publishInfo);
            }
            
            this.optionId = optionId;
        }

        @Override
        public void onClick(View view) {
            openVotedUsers(infoRef.get(), optionId);
        }
    }

    /**
     * Compares the signed-in user's id with the entry author's id; it needs a bound entry that has
     * an author.
     */
    private boolean isAuthor() {
        return AccountManager.getInstance().getCurrentUser().getUserId() == publishInfo.getAuthor().getUserId();
    }
    
    /**
     * For the three expandable text views, a menu with a single copy item is built anew on each
     * long press and then shown. Returning false reports the long press as not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        switch(v.getId()) {
        case R.id.publish_item_publish_text:
        case R.id.publish_item_show_notice_text:
        case R.id.vote_content_item_desc:
            WzListDialog.WzListDialogBuilder builder = new WzListDialog.WzListDialogBuilder(context);
            builder.setCopyRes(R.string.common_copy, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    copyText();
                    menuDialog.dismiss();
                }
            });
    
            menuDialog = builder.create();
            break;
        }
    
        menuDialog.show();
        return false;
    }

    /**
     * Copies the entry's raw text content, not the formatted vote description shown on screen, and
     * confirms with a toast. Nothing happens when there is no entry or no text.
     */
    private void copyText() {
        if (publishInfo != null && publishInfo.getTextContent() != null) {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", publishInfo.getTextContent());
            cmb.setPrimaryClip(clip);
            ToastUtils.showToast(context.getString(R.string.common_copied));
        }
    }

    /**
     * Called by the scroll loader when the row becomes visible. It loads deferred text-post images
     * and, for image votes, asks the grid panel to refresh its images.
     */
    @Override
    public void onItemVisible() {
        bindImages();
        if(viewType == 3 && publishInfo.getVoteType() == 1){
            voteView.refreshImages();
        }
    }
}
