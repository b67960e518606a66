/*
 * Shows one activity-type publish and lets the user act on it: enroll, like, comment, share, quit,
 * cancel, delete, report, edit and chat. The publish comes from the "publish_info" intent extra,
 * or from PublishManager's cached copy when it has one. refreshViews resets every section and then
 * rebuilds it from publishInfo/activityInfo. Results come back asynchronously as Handler messages
 * from the comment, publish and group managers. These handlers are registered in onCreate and
 * removed in onDestroy, and most cases ignore messages whose publish id differs from the shown
 * one. Up to three recent comments are loaded on a background thread. Voice comments play through
 * one AudioPlayer, with two CommentHolder slots tracking the playing comment and the comment being
 * downloaded.
 */
package com.sysato.me.ui.activity.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.baoyz.actionsheet.ActionSheet;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.teltenor.lib.DamBanner;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.config.WooApplication;
import com.sysato.me.account.AccountManager;
import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.NotifySetting;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.NetworkUtils;
import com.sysato.me.util.ShareHelper;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.audio.AudioPlayer;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.ActivityMemberInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.PublishShareObject;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.activity.common.QRScanActivity;
import com.sysato.me.ui.activity.common.QrCodeActivity;
import com.sysato.me.ui.activity.common2.ActivityErrorInfo;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.activity.log.ActivityAddressActivity;
import com.sysato.me.ui.activity.log.ActivityApplyListActivity;
import com.sysato.me.ui.activity.log.ActivityCreateActivity;
import com.sysato.me.ui.activity.log.ActivityFriendJoinedListActivity;
import com.sysato.me.ui.activity.log.ActivityInviteActivity;
import com.sysato.me.ui.activity.log.ActivityJoinedMemberListActivity;
import com.sysato.me.ui.activity.log.ActivityShowListActivity;
import com.sysato.me.ui.activity.log.ActivityVerifyActivity;
import com.sysato.me.ui.activity.log.CommentListActivity;
import com.sysato.me.ui.activity.message.ChatMessageActivity;
import com.sysato.me.ui.activity.ticket.ActivityTicketActivity;
import com.sysato.me.ui.activity.ticket.ActivityTicketListActivity;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ActivityDetailView;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.ReportDialog;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.ui.view.WZImageLoadingView;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.ui.view.listitemview.CommentListItemView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The activity is its own click listener: onClick dispatches on view id for most views wired in
 * initViews. It is also the pull-to-refresh listener, and onRefresh re-requests the detail and the
 * comments.
 */
public class ActivityDetailActivity extends WZActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ScrollView> {
    
	/**
	 * Singletons fetched in onCreate. If any of them is null the screen finishes before anything
	 * is registered, which is why unregisterListeners null-checks each one.
	 */
	private PublishManager publishManager;
    private AccountManager userManager;
    private ChatMessageManager chatMessageManager;
    private GroupManager groupManager;
    private CommentManager commentManager;
    
	/**
	 * publishInfo and activityInfo must change together; every replacement goes through
	 * setPublishInfo so activityInfo is always publishInfo.getActivityInfo().
	 */
	private PublishInfo publishInfo;
	private ActivityInfo activityInfo;
	/**
	 * Holds the latest comments returned by loadComments. It is cleared and refilled on each load
	 * and edited in place by the voice-download and comment-deleted handler cases.
	 */
	private List<Comment> comments;
    
    private PhotoPreviewHelper imagePreviewer;
    private ImageLoader imageLoader;
    private UMSocialService umSocialService;
    /**
     * Created in onResume and set to null in onPause, so a share URL that arrives while the screen
     * is paused opens no share dialog.
     */
    private ShareHelper shareManager;
    
	private LinearLayout rootLayout;
	private PullToRefreshScrollView refreshScrollView;
	/**
	 * Set true by initData and consumed once by onResume, so only the first resume after creation
	 * triggers an automatic pull refresh and comment load.
	 */
	private boolean needsRefresh;
	
	private NewMessageReceiver messageReceiver;
	
    /**
     * audioPlayer does the playback, while audioListener (a PlaybackTracker) is asked whether
     * anything is playing and which path. playingHolder records the comment being played and
     * downloadingHolder the comment whose voice file is being fetched. downloadingHolder is
     * created once in initData and never replaced, so it also serves as the shared lock for its
     * own contents.
     */
    private AudioPlayer audioPlayer;
    private PlaybackTracker audioListener;
    private CommentHolder playingHolder;
    private CommentHolder downloadingHolder;
    /**
     * Set when the enroll button is tapped before the enroll infos are known. The refresh-success
     * case (300012) then calls enroll() with fresh detail and clears it.
     */
    private boolean pendingEnrollSubmit = false;

	private ImageButton backButton;
	private ImageButton moreButton;
	
	// Main content.
	private WZImageLoadingView activityImage;
	private TextView joinedCountText;
	private TextView titleText;
	private TextView progressText;
	private TextView likeCountText;
	
	private View functionButtonsLayout;
	private View enrollVerificationLayout;
	private View newEnrollVerificationIcon;
	private Button invitationButton;
	private Button sharingButton;
	private Button signUpButton;

    private View seeMoreLayout;
    
	private LinearLayout contentLayout;
	private ActivityDetailView activityDetailView;
	private LinearLayout contentImageLayout;
	private TextView showLabelText;
    private LinearLayout joinedMembersLayout;
	private TextView enrolledCountText;
	private UserAvatarView joinedMemberAvatar1;
	private UserAvatarView joinedMemberAvatar2;
	private UserAvatarView joinedMemberAvatar3;
	private UserAvatarView joinedMemberAvatar4;
	private RelativeLayout qrCodeLayout;
	private ImageView qrCodeIcon;
    private LinearLayout ticketLayout;
    private LinearLayout ticketRecordLayout;
	
	private TextView locationLabel;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView deadlineText;
	private ImageView locationIcon;
	
	private UserAvatarView sponsorAvatar;
	private TextView sponsorName;
	private TextView postTimeText;
	private View sponsorPhoneLayout;
	
	// Comments.
	private Button commentsButton;
	private LinearLayout commentsContainer;
	private RelativeLayout commentsSeeMoreLayout;
	
	/**
	 * Rebuilt with three fresh CommentListItemView instances each time updateComments runs. Views
	 * are filled by comment index, so one view must exist per loaded comment.
	 */
	private List<CommentListItemView> commentViews;
	
	// Bottom layout.
	private View bottomLayout;
	private TextView enrollButton;
	private View chatButtonLayout;
	private View chatAlertIcon;
    private DamBanner bottomBanner;
    
	/**
	 * Attached to each comment item view in createCommentViews as its voice listener; a voice tap
	 * starts or toggles playback through playComment.
	 */
	private CommentListItemView.VoiceClickListener commentClickListener = new CommentListItemView.VoiceClickListener() {
        @Override
        public void onVoiceClick(CommentListItemView commentItemview, Comment comment) {
    		LogManager.info("ActivityDetailActivity", "Play comment: " + comment.getId());
    		
            playComment(comment);
        }
    };
    
    /**
     * Used by the comments button, the "see more" row and the comment item views themselves; every
     * one of them opens the full CommentListActivity.
     */
    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openCommentList();
		}
	};
	
	/**
	 * Handles both the owner menu and the member menu. The tag values are the ones assigned in
	 * buildOwnerMenu and buildMemberMenu: 1 message settings, 2 cancel, 3 delete, 4 quit, 5
	 * report, 6 edit, 7 QR scan. Each case closes the sheet before opening the next UI.
	 */
	private ActionSheet.ActionSheetListener actionSheetListener = new ActionSheet.ActionSheetListener() {
        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            
        }

        @Override
        public void onItemClick(ActionSheet actionSheet, int index, int tag) {
            switch (tag) {
            case 1:
                actionSheet.close();
                showMessageSettings();
                break;
            case 2:
                actionSheet.close();
                showCancelDialog();
                break;
            case 3:
                actionSheet.close();
                showDeleteDialog();
                break;
            case 4:
                actionSheet.close();
                showQuitDialog();
                break;
            case 5:
                actionSheet.close();
                showReportDialog();
                break;
            case 6:
            	actionSheet.close();
            	openEdit();
            	break;
            case 7:
            	actionSheet.close();
            	openQrScan();
            	break;
            default:
                break;
            }

        }
    };
    
	// Group manager results.
	private Handler activityActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 400020:
				dismissLoading();
				break;
			case 400021:
				dismissLoading();
				ToastUtils.showToast(R.string.alert_error_info_unknow_error);
				break;
			default:
				break;
			}
		}
	};
	
	// Publish manager results.
	private Handler publishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 300008: {
				// Delete succeeded.
				dismissLoading();
				Object obj = msg.obj;
				if (obj instanceof PublishInfo && ((PublishInfo) obj).getId() == publishInfo.getId()) {
					finish();
				}
				break;
			}
			case 300009: {
				// Delete failed.
				dismissLoading();
				Object obj = msg.obj;
				if (obj instanceof Bundle) {
					Bundle bundle = (Bundle) obj;
					// Failure results carry a Bundle holding the publish under "publish" and an
					// error code under "publish_error". ActivityErrorInfo turns the code into a
					// message and falls back to the given string resource.
					PublishInfo publish = (PublishInfo) bundle.get("publish");
					if (publish != null && publish.getId() == publishInfo.getId()) {
						int errorCode = bundle.getInt("publish_error");
						ActivityErrorInfo errorInfo = new ActivityErrorInfo(errorCode, ActivityDetailActivity.this);
						ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_delete_activity_failed));
					}
				}
				break;
			}
			case 300012: {
				// Refresh succeeded.
				if (msg.obj instanceof PublishInfo) {
					PublishInfo publish = (PublishInfo) msg.obj;
					if (publishInfo.getId() == publish.getId()) {
		                // The pull-to-refresh spinner is stopped before the views are rebuilt from
		                // the fresh publish. When an enroll tap was waiting for this detail,
		                // enroll() now runs with the loaded enroll infos.
		                refreshScrollView.onRefreshComplete();
						setPublishInfo(publish);
						refreshViews();
						dismissLoading();
			            if (pendingEnrollSubmit) {
			                enroll();
			                pendingEnrollSubmit = false;
			            }
					}
				}
				break;
			}
			case 300013: {
				// Refresh failed.
				if (msg.obj instanceof Bundle) {
					Bundle errorBundle = (Bundle) msg.obj;
					PublishInfo prevInfo = (PublishInfo) errorBundle.getSerializable("publish");
					if (publishInfo.getId() == prevInfo.getId()) {
						dismissLoading();
		                refreshScrollView.onRefreshComplete();
						int errorCode = errorBundle.getInt("publish_error");
						ActivityErrorInfo errorInfo = new ActivityErrorInfo(errorCode, getBaseContext());
						ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_error_info_unknow_error));
					}
				}
				break;
			}
			case 300014: {
				// Join succeeded.
				if (msg.obj instanceof PublishInfo) {
					PublishInfo publish = (PublishInfo) msg.obj;
					if (publishInfo.getId() == publish.getId()) {
						dismissLoading();
						setPublishInfo(publish);
						refreshViews();
						
						// The post-join dialog appears only when the returned publish reports the
						// user as joined; otherwise the refreshed views are all that change. Its
						// share button reuses share(), which fetches a share URL.
						if (publishInfo.getActivityInfo().isJoined()) {
							CreateJoinedActivityDialog dialog = new CreateJoinedActivityDialog(ActivityDetailActivity.this);
							dialog.showResult(publish, false);
							dialog.setShareListener(new CreateJoinedActivityDialog.OnShareListener() {
								@Override
								public void onShare(CreateJoinedActivityDialog joinedDialog) {
									share();
								}
							});
							dialog.show();
						}
					}
				}
				break;
			}
			case 300015: {
				// Join failed.
				if (msg.obj instanceof Bundle) {
					Bundle errorBundle = (Bundle) msg.obj;
	                PublishInfo publish = (PublishInfo) errorBundle.getSerializable("publish");
	                int errorCode = errorBundle.getInt("publish_error");
					showJoinError(publish, errorCode);
				}
				break;
			}
			// Unlike the other cases, this one does not compare publish ids before calling onQuit.
			case 300018:
				// Quit succeeded.
				onQuit();
				break;
			case 300019: {
				// Quit failed.
				if (msg.obj instanceof Bundle) {
					int errorCode = ((Bundle) msg.obj).getInt("publish_error");
					showQuitError(errorCode);
				}
				break;
			}
			case 300020: {
				// Members changed.
				if (msg.obj instanceof Bundle) {
					// The -1 default is what getLong returns when the bundle has no "publish_id".
					// loadMembers then refreshes the member count and avatars on a background
					// thread.
					long publishId = ((Bundle) msg.obj).getLong("publish_id", -1L);
					if (publishInfo.getId() == publishId) {
						loadMembers();
					}
				}
		        break;
			}
			case 300022: {
				// Cancel succeeded.
				dismissLoading();
				Object obj = msg.obj;
				if (obj instanceof PublishInfo) {
					PublishInfo publish = (PublishInfo) obj;
					if (publish.getId() == publishInfo.getId()) {
						setPublishInfo(publish);
						refreshViews();
					}
				}
				break;
			}
			case 300023: {
				// Cancel failed.
				dismissLoading();
				if (msg.obj instanceof Bundle) {
					Bundle errorBundle = (Bundle) msg.obj;
					PublishInfo publish = (PublishInfo) errorBundle.get("publish");
					// The toast is skipped only when the bundle names a different publish; a
					// bundle without a publish still produces the error toast.
					if (publish != null && publish.getId() != publishInfo.getId()) {
						break;
					}
					int errorCode = errorBundle.getInt("publish_error");
					DefaultErrorInfo errorInfo = new DefaultErrorInfo(errorCode, ActivityDetailActivity.this);
					ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_cancel_activity_failed));
				}
				break;
			}
			case 300028: {
				// Share url received.
				if (msg.obj instanceof Bundle) {
					Bundle data = (Bundle) msg.obj;
					PublishInfo publish = (PublishInfo) data.getSerializable("publish");
					if (publish != null && publishInfo.getId() == publish.getId()) {
						dismissLoading();
						// shareManager is null between onPause and onResume, and an empty URL is
						// dropped, so in either case the loading indicator just disappears.
						if (shareManager != null) {
							String url = data.getString("publish_share_url");
							if (!TextUtils.isEmpty(url)) {
								shareManager.showShareDialog(new PublishShareObject(publish,
										userManager.getCurrentUser()), ActivityDetailActivity.this, url);
							}
						}
					}
				}
				break;
			}
			case 300029: {
				// Share url request failed.
				if (msg.obj instanceof Bundle) {
					PublishInfo publish = (PublishInfo) ((Bundle) msg.obj).getSerializable("publish");
					if (publish != null && publishInfo.getId() == publish.getId()) {
						dismissLoading();
						// A lost network connection gets its own toast; any other failure shows
						// the generic share-failed message.
						if (!NetworkUtils.isNetworkConnected(ActivityDetailActivity.this)) {
							ToastUtils.showToast(R.string.common_no_internet);
							break;
						}
						ToastUtils.showToast(R.string.alert_share_failed);
					}
				}
				break;
			}
			case 300041: {
				// Report sent.
				if (msg.obj instanceof Long && ((Long) msg.obj).longValue() == publishInfo.getId()) {
	                dismissLoading();
	                if (isActivityRegistered()) {
	                    View view1 = LayoutInflater.from(ActivityDetailActivity.this).inflate(R.layout.report_done_dialog, null);
	                    ReportDialog dlg = new ReportDialog(ActivityDetailActivity.this, 2, view1);
	                    dlg.setCancelable(true);
	                    dlg.show();
	                }
				}
                break;
			}
            case 300042: {
            	// Report failed.
            	if (msg.obj instanceof Bundle) {
	                Bundle errorData = (Bundle) msg.obj;
	                if (errorData.getLong("publish_id", -1L) == publishInfo.getId()) {
		                dismissLoading();
		                if (isActivityRegistered()) {
		                    int errorCode = errorData.getInt("publish_error", -1);
		                    DefaultErrorInfo errorInfo = new DefaultErrorInfo(errorCode, ActivityDetailActivity.this);
		                    ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_send_report_failed));
		                }
	                }
            	}
                break;
            }
			default:
				break;
			}
		}
	};
	
	// Comment manager results.
	private Handler commentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 600001: {
				// Comment added.
				if (msg.obj instanceof Comment) {
					Comment comment = (Comment) msg.obj;
					// Only comments whose object type is 0 and whose object id is this publish
					// count. The local comment count goes up by one and the visible list is
					// reloaded from the manager.
					if (comment.getObject_type() == 0 && comment.getObject_id() == publishInfo.getId()) {
			            publishInfo.setCommentCount(publishInfo.getCommentCount() + 1);
			            loadComments();
					}
				}
				break;
			}
			case 600003: {
				// Comments loaded.
				if (msg.obj instanceof Bundle && ((Bundle) msg.obj).getLong("publish_id", -1L) == publishInfo.getId()) {
					loadComments();
				}
				break;
			}
			case 600005: {
				// Voice downloaded.
				if (msg.obj instanceof Comment) {
					Comment comment = (Comment) msg.obj;
					LogManager.info("ActivityDetailActivity", "Voice comment download success. id: " + comment.getId());
					
					// Replace the listed comment with the downloaded one.
					for (int index = 0; index < comments.size(); index++) {
						Comment item = comments.get(index);
						if (item.getMedia_files() != null && item.getMedia_files().size() > 0 && 
								item.getMedia_files().get(0).getUrl().equals(comment.getMedia_files().get(0).getUrl())) {
							comments.set(index, comment);
							break;
						}
					}
					
					// Playback starts only when downloadingHolder still points at the same comment
					// id. A tap on another comment, a second tap on this one, or onPause clears
					// the slot, and then the finished download plays nothing. On success the
					// comment moves from the downloading slot to the playing slot.
					synchronized(downloadingHolder) {
		    			if (downloadingHolder.comment != null && downloadingHolder.comment instanceof Comment) {
		                    Comment downloadedComment = (Comment) downloadingHolder.comment;
		                    WZMediaFile audio = downloadedComment.getAudio();
		                    if (downloadedComment.getId() == comment.getId() && audio != null) {
			    				String url = audio.getLocalUrl();
			    				LogManager.info("ActivityDetailActivity", "Play voice comment after download success. " + url);
			    				
			    				downloadingHolder.comment = null;
			    				playingHolder.comment = comment;
			    				audioPlayer.play(url, audioListener);
		                    }
		    			}
					}
				}
				break;
			}
			case 600006: {
				// Voice download failed.
				if (msg.obj instanceof Bundle) {
					Bundle bundle = (Bundle) msg.obj;
					Comment comment = (Comment) bundle.getSerializable("comment_info");
					
					synchronized(downloadingHolder) {
		    			// The download slot is cleared only when the failed comment is the one
		    			// still pending, so a newer pending download is kept.
		    			if (downloadingHolder.comment != null && downloadingHolder.comment instanceof Comment &&
		    			        ((Comment) downloadingHolder.comment).getId() == comment.getId()) {
							downloadingHolder.comment = null;
						}
					}
					
					if (isActivityRegistered()) {
						int errorCode = bundle.getInt("error_code", -1);
						ToastUtils.showToast((new DefaultErrorInfo(errorCode, ActivityDetailActivity.this))
								.getErrorMessage(R.string.alert_error_info_unknow_error));
					}
				}
				break;
			}
			case 600011: {
				// Comment deleted.
				if (msg.obj instanceof Comment) {
					dismissLoading();
					Comment comment = (Comment) msg.obj;
					
					// The loop breaks right after remove, so iteration never continues over the
					// changed list.
					for (Comment item : comments) {
						if (comment.getId() == item.getId()) {
							comments.remove(item);
							break;
						}
					}
					
					publishInfo.setCommentCount(publishInfo.getCommentCount() - 1);
					
					Object obj = playingHolder.comment;
					
					// If the deleted comment is the one currently playing, playback is stopped so
					// audio is never heard from a comment that is gone.
					if (audioListener.isPlaying() && obj != null && obj instanceof Comment
							&& ((Comment) obj).getId() == comment.getId()) {
				        stopAudio();
					}
				}
				break;
			}
			case 600013: {
				// Like succeeded.
				if (msg.obj instanceof PublishInfo && ((PublishInfo) msg.obj).getId() == publishInfo.getId()) {
					updateLikeCount();
					// toggleLike disabled the like view; both the success case and the failure
					// case enable it again, so only one like request is in flight at a time.
					likeCountText.setEnabled(true);
				}
				break;
			}
			case 600014: {
				// Like failed.
				if (msg.obj instanceof Bundle) {
					Bundle errorMsg = (Bundle) msg.obj;
					if (((PublishInfo) errorMsg.getSerializable("publish_info")).getId() == publishInfo.getId()) {
						likeCountText.setEnabled(true);
						
						int errorCode = errorMsg.getInt("error_code");
						// Only error codes 20000001 and 1000004 produce a toast here; any other
						// like failure just re-enables the view.
						if (errorCode == 20000001) {
							ToastUtils.showToast(getString(R.string.common_no_internet));
						}
						
						if (errorCode == 1000004) {
							ToastUtils.showToast(getString(R.string.like_only_one));
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};
    
    /**
     * Logs the QR-scan click with EventTracker and then opens the scanner screen.
     */
    private void openQrScan() {
        EventTracker.trackHomePageClick(getBaseContext(), EventTracker.HomePageClick.HOME_PAGE_CLICK_QR_SCAN);
    	
        Intent intent = new Intent(this, QRScanActivity.class);
        startActivity(intent);
	}
    
    /**
     * Both ticket screens receive the whole publish under the "activity_info" extra, which is the
     * key most screens opened from here use.
     */
    private void openTicketList() {
        Intent intent = new Intent(this, ActivityTicketListActivity.class);
        intent.putExtra("activity_info", publishInfo);
        startActivity(intent);   	
    }
    
    private void openTicket() {
        Intent intent = new Intent(this, ActivityTicketActivity.class);
        intent.putExtra("activity_info", publishInfo);
        startActivity(intent);   	
    }
    
	public PublishInfo getPublishInfo() {
		return publishInfo;
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        
		// The theme is set before super.onCreate and setContentView so the inflated layout and the
		// action sheets built later use the ActionSheetStyleIOS7 style.
		setTheme(R.style.ActionSheetStyleIOS7);
		
		super.onCreate(savedInstanceState);
		
		// Tracking.
		EventTracker.trackFunctionUse(this, EventTracker.FunctionType.VIEW_ACTIVITY_DETAIL);
		
		// Set view.
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		rootLayout = (LinearLayout) layoutInflater.inflate(R.layout.activity_activity_detail, null);
		setContentView(rootLayout);
		
		// Get managers.
		userManager = AccountManager.getInstance();
		publishManager = PublishManager.getInstance();
		chatMessageManager = ChatMessageManager.getInstance();
		groupManager = GroupManager.getInstance();
		commentManager = CommentManager.getInstance();
		
		// Finishing here returns before any listener or receiver is registered. Android then goes
		// straight to onDestroy without onResume, so unregisterListeners and the publishInfo check
		// there must cope with the missing state.
		if (userManager == null || publishManager == null || chatMessageManager == null ||
				groupManager == null || commentManager == null) {
			this.finish();
			return;
		}
		
		// Listeners are registered before initData so no result is missed. initData may finish the
		// screen and leave publishInfo null; returning here skips view setup, which is why
		// onDestroy calls resetViews only when publishInfo is set.
		registerListeners();
		initData();
		if (publishInfo == null) {
			return;
		}
		initViews();
		refreshViews();
		
		// The new-message receiver is registered last and only for a valid publish; onDestroy
		// unregisters it when it is non-null.
		messageReceiver = new NewMessageReceiver();
		IntentFilter intentFilter = new IntentFilter("com.sysato.me.broadcast.Message.NEW_MESSAGE_INTRACIRCLE_MARKET_INTRACIRCLE_MARKET");
		intentFilter.setPriority(6);
		registerReceiver(messageReceiver, intentFilter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        shareManager = new ShareHelper();
        umSocialService = shareManager.getShareService(this);
        
		if (needsRefresh) {
			needsRefresh = false;
			
			PullToRefreshHelper.startRefresh(refreshScrollView, this);
			
    		loadComments();
		}
		
        bottomBanner.load();
	}
	
	@Override
	protected void onPause() {
        
	    shareManager = null;
        
	    stopAudio();
        synchronized(downloadingHolder) {
            downloadingHolder.comment = null;
        }
        
        bottomBanner.unLoad();
        
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
        
		unregisterListeners();
		
		if (messageReceiver != null) {
			try {
				unregisterReceiver(messageReceiver);
				messageReceiver = null;
			} catch(Exception e) {
				
			}
		}
		
		if (publishInfo != null) {
			resetViews();
		}
		
		super.onDestroy();
	}
	
	private void registerListeners() {
		commentManager.addListener(commentHandler);
		publishManager.addListener(publishHandler);
		groupManager.addListener(activityActionHandler);
	}
	
	private void unregisterListeners() {
		
		if (commentManager != null) {
			commentManager.removeListener(commentHandler);
		}
		
		if (publishManager != null) {
			publishManager.removeListener(publishHandler);
		}
		
		if (groupManager != null) {
			groupManager.removeListener(activityActionHandler);
		}
	}
	
	/**
	 * needsRefresh is armed here for the first onResume. A missing extra, or one without activity
	 * info, finishes the screen. Otherwise PublishManager's copy with the same id replaces the
	 * extra, so the screen starts from the manager's state.
	 */
	private void initData() {
		
		needsRefresh = true;
        
        imagePreviewer = new PhotoPreviewHelper(this);
		
		PublishInfo tempPublishInfo = (PublishInfo) this.getIntent().getSerializableExtra("publish_info");
		
		if (tempPublishInfo == null || tempPublishInfo.getActivityInfo() == null) {
			Log.w("ActivityDetailActivity", "Try to display an empty activity!");
			this.finish();
			return;
		}
		
		PublishInfo newPublish = publishManager.getPublish(tempPublishInfo.getId());
		
		if (newPublish != null) {
			tempPublishInfo = newPublish;
		}
		
		setPublishInfo(tempPublishInfo);
		// The lists, player and holders are created here, before initViews, because
		// createCommentViews needs audioListener and the handlers and onPause read the holders.
		imageLoader = ImageLoader.getInstance();
		comments = new ArrayList<Comment>();
		commentViews = new ArrayList<CommentListItemView>();
		audioPlayer = new AudioPlayer();
		audioListener = new PlaybackTracker();
		playingHolder = new CommentHolder();
		downloadingHolder = new CommentHolder();
	}
	
	/**
	 * Looks up and wires every view. The scroll view only allows pulling from the top even though
	 * pull-up labels are also set, and scrolling stays enabled while a refresh runs.
	 */
	private void initViews() {
		
	    refreshScrollView = (PullToRefreshScrollView) findViewById(R.id.prs_activity_detail_refresh_scroll_view);
        RefreshLabelHelper.setPullDownLabels(refreshScrollView, this);
        RefreshLabelHelper.setPullUpLabels(refreshScrollView, this);
        
		refreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshScrollView.setOnRefreshListener(this);
		refreshScrollView.setScrollingWhileRefreshingEnabled(true);
				
		backButton = (ImageButton) findViewById(R.id.ib_acitivity_detail_back);
		backButton.setOnClickListener(this);
		moreButton = (ImageButton) findViewById(R.id.ib_acitivity_detail_more);
		moreButton.setOnClickListener(this);
		
		// Main content.
		activityImage = (WZImageLoadingView) findViewById(R.id.activity_detail_image_view);
		activityImage.setDefaultImageRes(R.drawable.activity_default_image);
        activityImage.setFailedImageRes(R.drawable.image_failed_icon);
		
		// Tapping the cover opens the photo previewer at index 0 over all images of the publish,
		// and only when a cover exists and the image list is non-empty.
		activityImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        if (publishInfo.getCover() != null) {
                    ArrayList<WZMediaFile> files = publishInfo.getAllImages();
                    if (files != null && !files.isEmpty()) {
                        imagePreviewer.previewPhotos(files, 0);
                    }
		        }
			}
		});
		
		joinedCountText = (TextView) findViewById(R.id.activity_poster_image_info_text);
		titleText = (TextView) findViewById(R.id.tv_activity_detail_card_topic);
		progressText = (TextView) findViewById(R.id.tv_activity_detail_activity_state);
		likeCountText = (TextView) findViewById(R.id.tv_activity_detail_card_like_count);
		likeCountText.setOnClickListener(this);

		functionButtonsLayout = findViewById(R.id.ll_activity_detail_fuction_btns_layout);
        enrollVerificationLayout = findViewById(R.id.btn_activity_detail_content_enroll_verification);
        enrollVerificationLayout.setOnClickListener(this);
        newEnrollVerificationIcon = findViewById(R.id.icon_activity_detail_content_new_enroll_verification);
		invitationButton = (Button) findViewById(R.id.btn_activity_detail_content_invitation);
		invitationButton.setOnClickListener(this);
		sharingButton = (Button) findViewById(R.id.btn_activity_detail_content_sharing);
		sharingButton.setOnClickListener(this);
		signUpButton = (Button) findViewById(R.id.btn_activity_detail_content_sign_up);
		signUpButton.setOnClickListener(this);
		
		seeMoreLayout = findViewById(R.id.rl_activity_detail_see_more_content);
		seeMoreLayout.setOnClickListener(this);
		
		contentLayout = (LinearLayout) findViewById(R.id.ll_activity_detail_content);
		activityDetailView = (ActivityDetailView) findViewById(R.id.activity_detail_content_view);
		activityDetailView.setImagePreviewer(imagePreviewer);
		contentImageLayout = (LinearLayout) findViewById(R.id.ll_activity_detail_content_image);
		showLabelText = (TextView) findViewById(R.id.tv_activity_detail_show_label);
		showLabelText.setOnClickListener(this);
		joinedMembersLayout = (LinearLayout) findViewById(R.id.ll_activity_detail_status_joined_members);
		joinedMembersLayout.setOnClickListener(this);
        enrolledCountText = (TextView) findViewById(R.id.tv_activity_detail_status_enrolled_members_count);
		joinedMemberAvatar1 = (UserAvatarView) findViewById(R.id.iv_activity_detail_status_joined_member_1);
		joinedMemberAvatar2 = (UserAvatarView) findViewById(R.id.iv_activity_detail_status_joined_member_2);
		joinedMemberAvatar3 = (UserAvatarView) findViewById(R.id.iv_activity_detail_status_joined_member_3);
		joinedMemberAvatar4 = (UserAvatarView) findViewById(R.id.iv_activity_detail_status_joined_member_4);
		qrCodeLayout = (RelativeLayout) findViewById(R.id.rl_activity_detail_qr_code);
		qrCodeIcon = (ImageView) findViewById(R.id.iv_activity_detail_qr_code_icon);
		qrCodeIcon.setOnClickListener(this);
        ticketLayout = (LinearLayout) findViewById(R.id.ll_activity_detail_activity_ticket);
        ticketLayout.setOnClickListener(this);
        ticketRecordLayout = (LinearLayout) findViewById(R.id.ll_activity_detail_activity_ticket_record);
        ticketRecordLayout.setOnClickListener(this);
		
		locationLabel = (TextView) findViewById(R.id.tv_activity_detail_content_location_label);
		startTimeText = (TextView) findViewById(R.id.tv_activity_detail_content_time_start);
		endTimeText = (TextView) findViewById(R.id.tv_activity_detail_content_time_end);
		deadlineText = (TextView) findViewById(R.id.tv_activity_detail_content_deadline);
		locationIcon = (ImageView) findViewById(R.id.iv_activity_detail_content_location);
		locationIcon.setOnClickListener(this);
		
		sponsorAvatar = (UserAvatarView) findViewById(R.id.iv_activity_detail_sponsor_avatar);
		sponsorAvatar.setOnClickListener(this);
		sponsorName = (TextView) findViewById(R.id.tv_activity_detail_sponsor);
		sponsorName.setOnClickListener(this);
		postTimeText = (TextView) findViewById(R.id.tv_activity_detail_post_time);
		sponsorPhoneLayout = findViewById(R.id.ll_activity_detail_sponsor_phone);
		sponsorPhoneLayout.setOnClickListener(this);
		
		// Comments.
		commentsButton = (Button) findViewById(R.id.btn_activity_detail_status_comments);
		commentsButton.setOnClickListener(seeMoreClickListener);
		
        commentsSeeMoreLayout = (RelativeLayout) findViewById(R.id.rl_activity_detail_comments_see_more);
        commentsSeeMoreLayout.setOnClickListener(seeMoreClickListener);
        
		commentsContainer = (LinearLayout) findViewById(R.id.ll_activity_detail_comments_containter);
		createCommentViews();
		
		// Bottom.
		bottomLayout = findViewById(R.id.ll_activity_detail_bottom);
		enrollButton = (TextView) findViewById(R.id.tv_activity_detail_enroll_btn);
		enrollButton.setOnClickListener(this);
		chatButtonLayout = findViewById(R.id.ll_activity_detail_chat_btn);
		chatButtonLayout.setOnClickListener(this);
		chatAlertIcon = findViewById(R.id.iv_activity_detail_chat_alert);
	    // The banner's unit ID comes from WooApplication. The display callback shows the banner
	    // when the reported error is 0 and hides it for any other value.
	    bottomBanner = (DamBanner)findViewById(R.id.ll_activity_detail_bottom_banner);
        bottomBanner.setAdSize(DamBanner.Size.BannerAuto);
        bottomBanner.setAdUnitID(WooApplication.getQuaternaryKey());
        bottomBanner.setCallback(new DamBanner.Callback() {
            @Override
            public void bannerDidSelected(DamBanner adView) {
            }

            @Override
            public void bannerDidDisplayed(DamBanner adView, int error) {

                if (error == 0) {
                    bottomBanner.setVisibility(View.VISIBLE);
                } else {
                    bottomBanner.setVisibility(View.GONE);
                }
                LogManager.verbose("ActivityDetailActivity", "Banner for activity detail load with error" + error);
            }
        });
    }
	
	/**
	 * Builds three item views, matching the limit of 3 passed to getComments in loadComments. Each
	 * view shares audioListener, which holds the playback state, and gets the voice-tap listener.
	 */
	private void createCommentViews() {
		
		for (int index = 0; index < 3; index++) {
			CommentListItemView itemView = new CommentListItemView(this);
			itemView.setAudioPlayerListener(audioListener);
			itemView.setOnClickListener(commentClickListener);
			commentViews.add(itemView);
		}
	}
	
	/**
	 * Every place that replaces the publish calls this, so activityInfo never points at the
	 * activity of an older publish.
	 */
	private void setPublishInfo(PublishInfo publish) {
		publishInfo = publish;
		activityInfo = publishInfo.getActivityInfo();
	}
	
    /**
     * resetViews first puts the toggled views back to their defaults (QR code, verification and
     * see-more hidden, content shown, buttons disabled). Each update method then only needs to
     * change what it owns. Ticket visibility is decided last.
     */
    private void refreshViews() {
		
		resetViews();
		
		updateCover();
		updateTitle();
		updateProgress();
		updateLikeCount();
		updateActionButtons();
		updateContent();
		updateJoinInfo();
		updateInfoFields();
		updateSponsor();
		updateComments();
		updateBottomBar();
	    updateButtonVisibility();
	}
    
    /**
     * There are three cases. A user who has not joined sees no ticket entry. A joined author sees
     * the ticket record list. Any other joined user sees their own ticket.
     */
    private void updateButtonVisibility() {

        if (!activityInfo.isJoined()) {
            ticketLayout.setVisibility(View.GONE);
            ticketRecordLayout.setVisibility(View.GONE);
        } else if (publishInfo.getAuthor() != null && publishInfo.getAuthor().getUserId() == userManager.getUserId()) {
            ticketLayout.setVisibility(View.GONE);
            ticketRecordLayout.setVisibility(View.VISIBLE);
        } else {
            ticketLayout.setVisibility(View.VISIBLE);
            ticketRecordLayout.setVisibility(View.GONE);
        }
    }
		
	/**
	 * The cover shows the thumbnail of the cover file, and a null URL is passed when there is no
	 * cover. The overlay count falls back to 0 when activityInfo is null.
	 */
	private void updateCover() {
		
		WZMediaFile imageFile = publishInfo.getCover();
		String url = imageFile != null? imageFile.getThumbnailUrl() : null;
				
		activityImage.loadImage(url);
		
		int joinedCount = activityInfo != null? activityInfo.getJoinedCount() : 0;
		String title = String.format(getString(R.string.activity_joined_count_str), joinedCount);
		
		joinedCountText.setText(title);
	}
			
	/**
	 * The row is hidden unless the user has joined or the activity is recommended to friends. A
	 * joined user sees the enrolled count: with maxCount 20 and joinedCount 5 the string gets 5
	 * and 20, and with maxCount 0 only the count is used. A user who has not joined sees the
	 * friend-joined count and the friends' avatars.
	 */
	private void updateJoinInfo() {
	    
	    boolean joined = false;
	    boolean recommend = false;
	    
	    if (activityInfo != null) {
	        joined = activityInfo.isJoined();
	        recommend = activityInfo.isRecommendToFriends();
	    }
	    
	    if (!joined && !recommend) {
	        joinedMembersLayout.setVisibility(View.GONE);
	        return;
	    }

	    joinedMembersLayout.setVisibility(View.VISIBLE);
	    
	    int joinedCount = activityInfo.getJoinedCount();
	    int maxCount = activityInfo.getMaxCount();
	    String title;

	    if (!joined) {
	    	int count = publishInfo.getJoinFriendCount();
	        title = String.format(getString(R.string.activity_friend_joined_count), count);
	    } else {
	    	if (maxCount > 0) {
	    		title = String.format(getString(R.string.activity_detail_label_enrolled_member_count), joinedCount, maxCount);
	    	} else {
				title = String.format(getString(R.string.activity_joined_count_str), joinedCount);
	    	}
	    }
	    
	    enrolledCountText.setText(title);
	    List<UserInfo> userInfos = joined? publishInfo.getUserJoins() : publishInfo.getFriendJoins();
	    
	    showJoinedMembers(userInfos);
	}
	
	/**
	 * All four avatars are hidden first, so a null or empty list leaves none shown. Users fill the
	 * slots in list order and the loop stops after the fourth: a list of six shows the first four.
	 */
	private void showJoinedMembers(List<UserInfo> userInfos) {
	    joinedMemberAvatar1.setVisibility(View.GONE);
	    joinedMemberAvatar2.setVisibility(View.GONE);
	    joinedMemberAvatar3.setVisibility(View.GONE);
	    joinedMemberAvatar4.setVisibility(View.GONE);
	    
	    if (userInfos == null) {
	        return;
	    }
	    
	    UserAvatarView tempView = null;
	    int i = 0;
	    
	    for (UserInfo user : userInfos) {
	        switch (i) {
	        case 0:
	            tempView = joinedMemberAvatar1;
	            break;
	        case 1:
                tempView = joinedMemberAvatar2;
                break;
            case 2:
                tempView = joinedMemberAvatar3;
                break;
            case 3:
                tempView = joinedMemberAvatar4;
                break;
            default:
                break;
	        }
	        
	        tempView.setVisibility(View.VISIBLE);
	        tempView.setUserInfo(user);
	        
	        i++;
	        
	        if (i < 4) {
	            continue;
	        }
	        
	        break;
	    }
	}
	
	/**
	 * A user who has not joined gets the list of friends who joined; a joined user gets the full
	 * member list. Both receive the publish under "activity_info".
	 */
	private void openJoinedMembers() {
		Intent intent = null;
		
		boolean joined = false;
		if (activityInfo != null) {
			joined = activityInfo.isJoined();
		}
		
		if (!joined) {
			intent = new Intent(this, ActivityFriendJoinedListActivity.class);
			intent.putExtra("activity_info", publishInfo);
		} else {
			intent = new Intent(this, ActivityJoinedMemberListActivity.class);
			intent.putExtra("activity_info", publishInfo);
		}
		
		startActivity(intent);
	}
	
	private void updateTitle() {
	    
		titleText.setText(publishInfo.getTitle());
	}
	
	/**
	 * Each known progress state maps to its own label, and any other value shows the pending
	 * label.
	 */
	private void updateProgress() {
		
		ActivityInfo.ActivityProgress activityProgress = activityInfo.getProgress();
		
		switch (activityProgress) {
			case ENROLLING:
				progressText.setText(R.string.activity_detail_progress_enrolling);
				break;
			case STARTED:
				progressText.setText(R.string.activity_detail_progress_started);
				break;
			case CLOSED:
				progressText.setText(R.string.activity_detail_progress_closed);
				break;
			case CANCELLED:
				progressText.setText(R.string.activity_detail_progress_cancelled);
				break;
			default:
				progressText.setText(R.string.activity_detail_progress_pending);
				break;
		}
	}
	
	/**
	 * The selected state mirrors whether the user liked the publish. Counts above 9999 are capped:
	 * 12000 shows "9999+", while 9999 shows "9999".
	 */
	private void updateLikeCount() {
	    
		likeCountText.setSelected(publishInfo.isLiked());
		long count = publishInfo.getLikeCount();
		String countString = String.valueOf(count);

		if (count > 9999) {
			countString = "9999+";
		}
		likeCountText.setText(countString);
	}
	
    /**
     * Sends the opposite of the current liked state. The view stays disabled until the like
     * success or failure case re-enables it.
     */
    private void toggleLike() {
		
    	likeCountText.setEnabled(false);
    	commentManager.likePublish((!publishInfo.isLiked()), publishInfo);
	}
	
	/**
	 * The button row is shown only to joined users. isOpen starts from allowInvite and is forced
	 * true for the author, or when the author's role is 1. Invitation is enabled only when
	 * enrolling is enabled, the user joined and isOpen is true. For example, a non-author member
	 * of an activity with invites off gets invitation and sharing disabled and no QR code. The
	 * author of a review-required activity also gets the enroll verification entry.
	 */
	private void updateActionButtons() {
	    
		if (activityInfo == null || !activityInfo.isJoined()) {
			functionButtonsLayout.setVisibility(View.GONE);
			return;
		} else {
			functionButtonsLayout.setVisibility(View.VISIBLE);
		}
		
		boolean joined = activityInfo.isJoined();
		boolean isOpen = activityInfo.isAllowInvite();
		boolean isJoined = activityInfo.isJoined();
		boolean verify = false;
		UserInfo userInfo = publishInfo.getAuthor();
		
        if (userInfo != null) {
			long userId = userManager.getUserId();
            verify = activityInfo.isReview() && userId == userInfo.getUserId();
            
            if (userId == userInfo.getUserId() || userInfo.getRole() == 1) {
                isOpen = true;
            }
		}
        
		if (!activityInfo.enrollEnable() || !activityInfo.isJoined() || !isOpen) {

	        isJoined = false;
	    } 

        if (verify) {
            newEnrollVerificationIcon.setVisibility(View.GONE);
    		enrollVerificationLayout.setVisibility(View.VISIBLE);
        } else {
            enrollVerificationLayout.setVisibility(View.GONE);
        }

		invitationButton.setEnabled(isJoined);
		sharingButton.setEnabled(isOpen);
		
		// joined is always true here because of the early return, so the sign-up button is visible
		// whenever the row is.
		if (joined) {
			signUpButton.setVisibility(View.VISIBLE);
		} else {
			signUpButton.setVisibility(View.GONE);
		}
		
		qrCodeLayout.setVisibility(isOpen? View.VISIBLE : View.GONE);
	}
	
	private void openApplyList() {
		
        Intent intent = new Intent(getBaseContext(), ActivityApplyListActivity.class);
        intent.putExtra("activity_info", publishInfo);
        startActivity(intent);
    }
	
	private void openInvite() {
		Intent intent = new Intent(this, ActivityInviteActivity.class);
		intent.putExtra("activity_info", publishInfo);
		startActivity(intent);
	}
	
	/**
	 * Java precedence makes this (joined and invites allowed) or (current user is the author), so
	 * the author can always invite.
	 */
	private void tryOpenInvite() {
		
		if (activityInfo.isJoined() && activityInfo.isAllowInvite()
				|| publishInfo.getAuthor().getUserId() == userManager.getUserId()) {
			openInvite();
		}
	}
	
    /**
     * Shows loading and asks for a share URL; the 300028 and 300029 cases dismiss it and either
     * open the share dialog or show an error.
     */
    private void share() {
		
		showLoading();
		publishManager.getShareUrl(publishInfo);
	}
	
    private void openCheckIn() {
		
        Intent intent = new Intent(getBaseContext(), ActivityCheckInListActivity.class);
        intent.putExtra("activity_info", publishInfo);
        startActivity(intent);    
	}
	
	private void openQrCode() {

        Intent intent = new Intent(getBaseContext(), QrCodeActivity.class);
        intent.putExtra("activity_info", publishInfo);
        startActivity(intent);
	}
	
	private void openDetailInfo() {
		Intent intent = new Intent(getBaseContext(), ActivityDetailInfoActivity.class);
		intent.putExtra("activity_info", publishInfo);
		startActivity(intent);
	}
	
	/**
	 * A joined user sees a "see more" entry leading to ActivityDetailInfoActivity in place of the
	 * inline content. Everyone else sees the inline ActivityDetailView. contentLayout was made
	 * visible again by resetViews.
	 */
	private void updateContent() {
		
		if (activityInfo.isJoined()) {
		    seeMoreLayout.setVisibility(View.VISIBLE);
		    contentLayout.setVisibility(View.GONE);
		} else {
		    activityDetailView.setActivity(publishInfo);
		}
	}
	
	private void openShowList() {
		Intent intent = new Intent(this, ActivityShowListActivity.class);
		intent.putExtra("activity_info", publishInfo);
		startActivity(intent);
	}
	
	/**
	 * Unparseable or missing times become empty text. The map icon is enabled only when both
	 * coordinates are non-empty and neither is the literal "0.0": latitude "31.2" with longitude
	 * "0.0" keeps it disabled.
	 */
	private void updateInfoFields() {
		
		locationLabel.setText(activityInfo.getAddress());
		startTimeText.setText(formatDateTime(activityInfo.getStartTime()));
		endTimeText.setText(formatDateTime(activityInfo.getEndTime()));
		deadlineText.setText(formatDateTime(activityInfo.getDeadline()));
		
		if (!TextUtils.isEmpty(activityInfo.getLatitude()) && !"0.0".equals(activityInfo.getLatitude()) &&
				!TextUtils.isEmpty(activityInfo.getLongitude()) && !"0.0".equals(activityInfo.getLongitude())) {
			locationIcon.setEnabled(true);
		} else {
			locationIcon.setEnabled(false);
		}
	}
	
	private void openAddress() {
		Intent intent = new Intent(this, ActivityAddressActivity.class);
		intent.putExtra("address", activityInfo);
		startActivity(intent);
	}
	
	/**
	 * The post time is shown as a relative time. Without an author the method returns early and
	 * leaves the avatar, name and phone row as they were. The phone row appears only when a phone
	 * number is set.
	 */
	private void updateSponsor() {
		
		postTimeText.setText(formatDate(publishInfo.getCreateTime()));
		UserInfo user = publishInfo.getAuthor();
		
		if (user == null) {
			return;
		}
		
		sponsorAvatar.setUserInfo(user);
		sponsorName.setText(user.getNickName());
		
		if (activityInfo != null && !TextUtils.isEmpty(activityInfo.getPhoneNo())) {
		    sponsorPhoneLayout.setVisibility(View.VISIBLE);
		} else {
		    sponsorPhoneLayout.setVisibility(View.GONE);
		}
	}
	
	private void openSponsorInfo() {
	    
	    UserInfo user = publishInfo.getAuthor();
		if (user == null) {
			return;
		}
		
		Intent intent = new Intent(ActivityDetailActivity.this, FriendInfoActivity.class);
		intent.putExtra("user_info", user);
		ActivityDetailActivity.this.startActivity(intent);
	}
	
	/**
	 * The count in the button comes from commentManager's thread count, not from
	 * publishInfo.getCommentCount(). The container and the item views are rebuilt from scratch
	 * each call, so no view from an earlier list is reused.
	 */
	private void updateComments() {
		
	    long total = commentManager.getThreadCommentCount(publishInfo.getId());
		String content = String.format(getString(R.string.activity_detail_label_comments), total);
		commentsButton.setText(content);
		
		commentsContainer.removeAllViews();
		commentViews.clear();
		createCommentViews();
		
		int index = 0;
		for (Comment comment : comments) {
			CommentListItemView itemView = commentViews.get(index);
			itemView.setComment(comment);
			itemView.setOnClickListener(seeMoreClickListener);
			commentsContainer.addView(itemView);
			index++;
		}
	}
	
	/**
	 * The cases are tested in order, and only the first match applies. Case 1: a user who has not
	 * joined, before a future deadline, in a full activity (max 10, joined 10) sees a disabled
	 * "full" button, even when enrolling is enabled. Case 2: enrollable and not joined shows the
	 * enroll button; apply status 1 and 2 pick their own labels, and status 2 disables the button.
	 * Case 3: joined with a chat group shows the chat button. Any other case hides the bar.
	 */
	private void updateBottomBar() {
		
		if (activityInfo == null) {
			bottomLayout.setVisibility(View.GONE);
			return;
		}
		
		Date deadline = DateUtils.parseIsoDate(activityInfo.getDeadline());
		
		if (!activityInfo.isJoined() && deadline != null && deadline.after(new Date()) &&
				activityInfo.getMaxCount() > 0 && activityInfo.getMaxCount() <= activityInfo.getJoinedCount()) {
			
			bottomLayout.setVisibility(View.VISIBLE);
			chatButtonLayout.setVisibility(View.GONE);

			
			enrollButton.setVisibility(View.VISIBLE);
			enrollButton.setText(R.string.publish_activity_btn_title_staff_full);
			enrollButton.setEnabled(false);
		} else if (activityInfo.enrollEnable() && !activityInfo.isJoined()) {
			bottomLayout.setVisibility(View.VISIBLE);
			chatButtonLayout.setVisibility(View.GONE);
			
			enrollButton.setVisibility(View.VISIBLE);
			
			if (activityInfo.getApplyStatus() == 1) {
				enrollButton.setText(R.string.publish_activity_btn_title_accept_invite);
				enrollButton.setEnabled(true);
			} else if (activityInfo.getApplyStatus() == 2) {
				enrollButton.setText(R.string.activity_remind_activity_status_applying);
				enrollButton.setEnabled(false);
			} else {
				enrollButton.setText(R.string.publish_activity_btn_title_join);
				enrollButton.setEnabled(true);
			}
			
		} else if (activityInfo.isJoined() && activityInfo.getChatGroup() != null) {

			bottomLayout.setVisibility(View.VISIBLE);
			enrollButton.setVisibility(View.GONE);
			
			chatButtonLayout.setVisibility(View.VISIBLE);
			
			updateChatAlert();
		} else {
			
			bottomLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The unread dot is updated only when the user's group membership is set to
	 * receive-and-notify; otherwise the icon keeps its current visibility.
	 */
	private void updateChatAlert() {
		
		GroupMemberInfo memberInfo = groupManager.getGroupMember(userManager.getUserId(), activityInfo.getChatGroup().getId());
		
		if (memberInfo != null && memberInfo.getMsgReceiveMode() == NotifySetting.RECEIVE_AND_NOTIFY) {
			int count = chatMessageManager.getUnreadCountOf(activityInfo.getChatGroup().getId());
			chatAlertIcon.setVisibility(count > 0? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Fetches the latest 3 comments on a new thread. The result goes back through runOnUiThread,
	 * so comments and the comment views are only changed on the UI thread.
	 */
	private void loadComments() {
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				final List<Comment> loadedComments = commentManager.getComments(publishInfo.getId(), null, 3);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onCommentsLoaded(loadedComments);
					}
				});
			}
		}).start();
	}
	
	/**
	 * The list is replaced with the new result. If audio is playing, the comment being played is
	 * looked up by id. When it is still listed, its local audio path is copied onto the new object
	 * so the entry stays playable; when it is gone, playback stops.
	 */
	private void onCommentsLoaded(List<Comment> loadedComments) {
		
		comments.clear();
		
		if (loadedComments != null && !loadedComments.isEmpty()) {
			comments.addAll(loadedComments);
		}
		
		boolean isNeedStop = false;
		Object obj = playingHolder.comment;
		
		if (audioListener.isPlaying() && obj != null && obj instanceof Comment) {
			Comment commentInfo = (Comment) obj;
	        synchronized (comments) {
	        	// Stop playback when the playing comment is no longer listed.
	        	isNeedStop = true;
	        	for (Comment comment : comments) {
	        		if (comment.getId() == commentInfo.getId()) {
	        			comment.getAudio().setLocalUrl(commentInfo.getAudio().getLocalUrl());
	        			isNeedStop = false;
	        		}
	        	}

	        }
	        
	        if (isNeedStop) {
	            stopAudio();
	        }
	    }
		
		updateComments();
	}
	
	/**
	 * Only acts when the tracker reports playback, and then also clears the playing slot so no
	 * stale comment is matched later.
	 */
	private void stopAudio() {
		
		if (audioListener.isPlaying()) {
			audioPlayer.stop();
			playingHolder.comment = null;
		}
	}
	
	private void openCommentList() {
		
		Intent intent = new Intent(this, CommentListActivity.class);
		intent.putExtra("publish_info", publishInfo);
		startActivity(intent);
	}
	
	/**
	 * There are three paths. When enroll infos exist, the user fills them in on the commit screen.
	 * A review-required activity, unless apply status is 1, goes to the verification screen.
	 * Otherwise the apply request is sent directly with loading shown, and the result arrives as
	 * case 300014 or 300015.
	 */
	private void enroll() {
	    
	    if (activityInfo.getEnrollInfos() != null && !activityInfo.getEnrollInfos().isEmpty()) {
            Intent intent = new Intent(this, ActivityEnrollInfoCommitActivity.class);
            intent.putExtra("activity_info", publishInfo);
            startActivity(intent);
            return;
	    }
	    
	    if (activityInfo == null || activityInfo.isReview() && activityInfo.getApplyStatus() != 1) { // Need verification.
	        Intent intent = new Intent(this, ActivityVerifyActivity.class);
	        intent.putExtra("activity_info", publishInfo);
	        startActivity(intent);
	        return;
	    } else {
	    	showLoading();
		    publishManager.applyActivity(publishInfo, null, null);
	    }
	}
	
	/**
	 * Puts the views that refreshViews toggles back to their defaults, and disables the map icon
	 * and enroll button until the update methods enable them.
	 */
	private void resetViews() {
		
		qrCodeLayout.setVisibility(View.GONE);
		enrollVerificationLayout.setVisibility(View.GONE);
		
        seeMoreLayout.setVisibility(View.GONE);
        
		contentImageLayout.removeAllViews();
	    final int childCount = contentImageLayout.getChildCount(); 
	    
	    for (int i = 0; i < childCount; ++i) {
	        final ImageView imageView = (ImageView) contentImageLayout.getChildAt(i);
	        imageLoader.cancelDisplayTask(imageView);
	    }
	    
	    contentLayout.setVisibility(View.VISIBLE);
		
		locationIcon.setEnabled(false);
		enrollButton.setEnabled(false);
	}
	
	/**
	 * Parses an ISO date string; a null parse result gives an empty string. Otherwise the date is
	 * formatted as "yyyy-MM-dd HH:mm" in the device's default time zone.
	 */
	private String formatDateTime(String dateString) {
		
		Date date = DateUtils.parseIsoDate(dateString);
		String result;
		
		if (date == null) {
			result = "";
		} else {
		    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		    dateFormatter.setTimeZone(TimeZone.getDefault());
		    result = dateFormatter.format(date);
		}
		
		return result;
	}
	
	private String formatDate(String dateString) {
	    
		Date date = DateUtils.parseIsoDate(dateString);

		return DateUtils.formatRelativeTime(date);
	}
	
	/**
	 * The owner menu is used only when the author's user id equals the current user id; a missing
	 * author falls through to the member menu.
	 */
	private void showMoreMenu() {
		
		UserInfo author = publishInfo.getAuthor();
		
		ActionSheet.Builder actionSheetBuilder = 
				(author != null && author.getUserId() == userManager.getUserId()) ? buildOwnerMenu() : buildMemberMenu();
		
		actionSheetBuilder.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_activity_detail_card_like_count:
			toggleLike();
			break;
		case R.id.tv_activity_detail_show_label:
			openShowList();
			break;
		case R.id.btn_activity_detail_content_enroll_verification:
			openApplyList();
			break;
		case R.id.btn_activity_detail_content_invitation:
			tryOpenInvite();
			break;
		case R.id.btn_activity_detail_content_sharing:
			share();
			break;
		case R.id.btn_activity_detail_content_sign_up:
			openCheckIn();
			break;
		case R.id.rl_activity_detail_see_more_content:
            openDetailInfo();
            break;
		case R.id.ll_activity_detail_status_joined_members:
			openJoinedMembers();
			break;
		case R.id.iv_activity_detail_qr_code_icon:
			openQrCode();
			break;
        case R.id.ll_activity_detail_activity_ticket:
            openTicket();
            break;
        case R.id.ll_activity_detail_activity_ticket_record:
            openTicketList();
            break;
		case R.id.iv_activity_detail_content_location:
			openAddress();
			break;
		// Loading is shown first. When enroll infos are already loaded (non-null, even if empty),
		// enroll runs at once. Otherwise the detail is requested and pendingEnrollSubmit makes the
		// refresh-success case call enroll, with loading still showing until then.
		case R.id.tv_activity_detail_enroll_btn:
			
	        showLoading();
			
			if (publishInfo != null && publishInfo.getActivityInfo() != null && publishInfo.getActivityInfo().getEnrollInfos() != null) {
                dismissLoading();
	            enroll();
                break;
	        }
	        
	        pendingEnrollSubmit = true;
	        publishManager.getPublishDetail(publishInfo);
			break;
		case R.id.ll_activity_detail_chat_btn:
            if (activityInfo != null && activityInfo.getChatGroup() != null) {
                ChatMessageActivity.startGroupChat(this, activityInfo.getChatGroup().getId());
            }
			break;
		case R.id.ib_acitivity_detail_back:
			onBackPressed();
			break;
		case R.id.ib_acitivity_detail_more:
			showMoreMenu();
			break;
		case R.id.iv_activity_detail_sponsor_avatar:
		case R.id.tv_activity_detail_sponsor:
			openSponsorInfo();
			break;
		case R.id.ll_activity_detail_sponsor_phone:

            // Builds an ACTION_VIEW intent with an app-scheme URI that carries the sponsor's phone
            // number, and only when a number is set.
            if (activityInfo != null && !TextUtils.isEmpty(activityInfo.getPhoneNo())) {
                Intent dialIntent = new Intent();
                dialIntent.setAction(Intent.ACTION_VIEW);
                dialIntent.setData(Uri.parse("intracircle://dialing_phone/?phone_num=" + activityInfo.getPhoneNo()));
                startActivity(dialIntent);
            }
		    
		    break;
		default:
			break;
		}
	}
	
	/**
	 * Refresh completion is signalled by the publish refresh results (300012 and 300013), which
	 * stop the spinner. The reloaded comments arrive as 600003, which runs loadComments.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		
		publishManager.getPublishDetail(publishInfo);
		commentManager.loadComments(publishInfo.getId(), true);
	}
	
	/**
	 * Hands the result to the share service's SSO handler for that request code. The service is
	 * recreated when onResume has not yet set it, for example when this result is delivered before
	 * resume.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    if (umSocialService == null) {
	        umSocialService = new ShareHelper().getShareService(this);
	    }
	    UMSsoHandler ssoHandler = umSocialService.getConfig().getSsoHandler(requestCode);
	    if (ssoHandler != null){
	        ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	    }
	}
	
    /**
     * The quit is applied locally at once by marking the user as not joined and rebuilding the
     * views. The detail is then requested so the server state replaces the local guess.
     */
    private void onQuit() {
		
		dismissLoading();
		
		if (activityInfo != null) {
		    activityInfo.setJoined(false);
	        refreshViews();
			publishManager.getPublishDetail(publishInfo);
		}
    }
    
    private void showQuitError(int errorCode) {
		
		dismissLoading();
		
		ToastUtils.showToast((new DefaultErrorInfo(errorCode, this)).getErrorMessage(R.string.alert_quit_activity_failed));
    }
    
	/**
	 * A tap on the comment already playing stops it: the current path matches the comment's local
	 * path, so nothing new starts. A tap on a comment whose download is pending clears the slot
	 * and returns, which cancels the auto-play. Otherwise an existing local file plays at once.
	 * With no local file, the comment is recorded as downloading and handed to
	 * commentManager.uploadAndSendComment, and the voice-downloaded case (600005) later plays it.
	 */
	private void playComment(Comment comment) {
	    
    	LogManager.info("ActivityDetailActivity", "Play audio...");
	    String curPlaying = null;
	    
	    if (audioListener.isPlaying()) {
        	
	        LogManager.info("ActivityDetailActivity", "Stop current audio: " + audioListener.getAudioPath());
	        
	        curPlaying = audioListener.getAudioPath();
	        
	        stopAudio();
	    }
	    
	    String url = null;
	    
	    if (comment != null && comment.getAudio() != null) {
	        url = comment.getAudio().getLocalUrl();
	    }
	     
	    if ( (curPlaying != null) && curPlaying.equalsIgnoreCase(url) ) {
	    	
	        LogManager.info("ActivityDetailActivity", "Stop audio.");
	    	
	    } else {
	    	
	    	synchronized(downloadingHolder) {
	    		if (downloadingHolder.comment != null) {
					Object downloadingComment = downloadingHolder.comment;
					downloadingHolder.comment = null;
					
					if (comment != null && downloadingComment instanceof Comment &&
							((Comment) downloadingComment).getMedia_files().get(0).getUrl().
							equalsIgnoreCase(comment.getMedia_files().get(0).getUrl())) {
						LogManager.info("ActivityDetailActivity", "Stop play downloading comment.");
						return;
					}
				}
	    	}
	    	
	        if (FileUtils.isFileExists(url)) {
	        	
	        	LogManager.info("ActivityDetailActivity", "Start play audio. " + url);
	        	
	            if (comment != null) {
	                playingHolder.comment = comment;
	            }
	            
	            audioPlayer.play(url, audioListener);
	            
	        } else {

	        	synchronized(downloadingHolder) {
		        	if (comment != null) {
		        		LogManager.info("ActivityDetailActivity", "Start download voice comment.");
			            downloadingHolder.comment = comment;
			            commentManager.uploadAndSendComment(comment);
			        }
	        	}
	        }
	    }
	}
	
	/**
	 * Failures for other publishes are ignored, and in that case loading stays visible. Error code
	 * 1000004 has its own toast; other codes go through ActivityErrorInfo with a generic
	 * join-failed fallback.
	 */
	private void showJoinError(PublishInfo publish, int errorCode) {
	    
		if (publish.getId() != publishInfo.getId()) {
		    return;
		}
		
		dismissLoading();
		
		if (errorCode == 1000004) {
            ToastUtils.showToast(getString(R.string.alert_activity_join_only_one));
		    return;
		}
		
		ActivityErrorInfo errorInfo = new ActivityErrorInfo(errorCode, this);
		ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_activity_join_fail));
	}
	
	/**
	 * Runs the member queries on a new thread. It collects users from the member list, takes the
	 * count from getActivityMemberCount, and formats the count text as updateJoinInfo does for
	 * joined users. The views are updated on the UI thread.
	 */
	private void loadMembers() {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
			    List<ActivityMemberInfo> userInfos = 
						publishManager.getActivityMembers(publishInfo.getId());
			    final List<UserInfo> joins = new ArrayList<UserInfo>();
			    
			    int i = 4;
			    if (userInfos != null && !userInfos.isEmpty()) {
					for (ActivityMemberInfo userInfo : userInfos) {
						joins.add(userInfo.userInfo);
						i--;
						if (i < 0) {
							break;
						}
					}
				}
				
				final int joinedCount = publishManager.getActivityMemberCount(publishInfo.getId());
				final int maxCount = activityInfo.getMaxCount();

				final String countText;
				if (maxCount > 0) {
					countText = String.format(getString(R.string.activity_detail_label_enrolled_member_count), joinedCount, maxCount);
				} else {
					countText = String.format(getString(R.string.activity_joined_count_str), joinedCount);
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						enrolledCountText.setText(countText);
						showJoinedMembers(joins);
					}
				});
			}
		}).start();
	}
	
    /**
     * Restores ADJUST_RESIZE, which the cancel, quit and report dialogs replace with
     * ADJUST_NOTHING while they are open, and hides the keyboard.
     */
    private void dismissDialog(ReportDialog dlg) {
		dlg.dismiss(); 
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		hideKeyboard();
	}
	
	/**
	 * The reason field is byte-limited by setMaxBytes. An empty or whitespace-only reason shows a
	 * toast and keeps the dialog open. The untrimmed text is sent, and the result arrives as case
	 * 300022 or 300023.
	 */
	private void showCancelDialog() {
		
        View view = LayoutInflater.from(this).inflate(R.layout.report_dialog, null);
        ((TextView) view.findViewById(R.id.report_dialog_title)).setText(getString(R.string.publish_cancel_activity_title));
        final BytesLimitEditText editText = (BytesLimitEditText) view.findViewById(R.id.report_dialog_edit_text);
        editText.setHint(getString(R.string.publish_cancel_activity_reason_hint));
        editText.setMaxBytes(108);
        
        final ReportDialog dlg = new ReportDialog(this, 1, view);
        dlg.setOkListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                if (editText == null || TextUtils.isEmpty(editText.getText().toString().trim())) {
                    ToastUtils.showToast(R.string.publish_cancel_activity_empty);
                    return;
                }
                
                String info = editText.getText().toString();
				
                publishManager.cancelActivity(publishInfo, info);
                dlg.dismiss();
				showLoading();
            }
        });
        
        dlg.setCancelListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissDialog(dlg);
            }
        });
        
        dlg.setCancelable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dlg.show();
	}

	/**
	 * Publish types 3 and 4 get their own confirmation messages and every other type uses the
	 * default one. "Yes" sends the delete and shows loading; the result arrives as case 300008 or
	 * 300009.
	 */
	private void showDeleteDialog() {
	    
		String msg = getString(R.string.alert_delete_publish_log);
		if (publishInfo.getType() == 3) {
			msg = getString(R.string.alert_delete_publish_vote);
		} else if (publishInfo.getType() == 4) {
		    msg = getString(R.string.publish_delete_activity_title);
		}
		
		if (msg != null) {
			new WzAlertDialog.WzAlertDialogBuilder(this).setMessage(msg).setTitleHidden(true)
			.setCancelable(true).setLeftButtonRes(R.string.common_yes, new WzAlertDialog.AlertButtonListener() {
				@Override
				public void onClick(Dialog dialog, View v) {
				    
					publishManager.deleteActivity(publishInfo);
					showLoading();
					dialog.dismiss();
				}
			}).setRightButtonRes(R.string.common_no, new WzAlertDialog.AlertButtonListener() {
				@Override
				public void onClick(Dialog dialog, View v) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	/**
	 * Works like showCancelDialog, but the reason is required for quitting; the result arrives as
	 * case 300018 or 300019.
	 */
	private void showQuitDialog() {
	    
        View view = LayoutInflater.from(this).inflate(R.layout.report_dialog, null);
        final BytesLimitEditText editText = (BytesLimitEditText) view.findViewById(R.id.report_dialog_edit_text);
        editText.setHint(getString(R.string.publish_quit_activity_title));
        editText.setMaxBytes(108);
        ((TextView) view.findViewById(R.id.report_dialog_title)).setText(getString(R.string.publish_quit_activity_title));
        
        final ReportDialog dlg = new ReportDialog(this, 1, view);
        dlg.setOkListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                if (editText == null || TextUtils.isEmpty(editText.getText().toString().trim())) {
                    ToastUtils.showToast(R.string.publish_quit_activity_empty);
                    return;
                }
                
                publishManager.quitActivity(publishInfo, editText.getText().toString());
                dlg.dismiss();
                showLoading();
            }
        });
        
        dlg.setCancelListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissDialog(dlg);
            }
        });
        
        dlg.setCancelable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dlg.show();
	}
		
    /**
     * The report text has a larger byte limit than the cancel and quit reasons. The result arrives
     * as case 300041 (a Long id) or case 300042.
     */
    private void showReportDialog() {
        
        View view = LayoutInflater.from(this).inflate(R.layout.report_dialog, null);
        final BytesLimitEditText editText = (BytesLimitEditText) view.findViewById(R.id.report_dialog_edit_text);
        editText.setMaxBytes(720);
        
        final ReportDialog dlg = new ReportDialog(this, 1, view);
        dlg.setOkListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                if (editText == null || TextUtils.isEmpty(editText.getText().toString().trim())) {
                    ToastUtils.showToast(R.string.alert_info_report_empty);
                    return;
                }
                
                showLoading();
                
                publishManager.reportPublish(editText.getText().toString(), publishInfo.getId());
                dlg.dismiss();
            }
        });
        
        dlg.setCancelListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissDialog(dlg);
            }
        });
        
        dlg.setCancelable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dlg.show();
    }
    
    /**
     * Lists every NotifySetting value, checks the user's current mode, and uses each setting's
     * value as the item tag. Picking the current mode only closes the sheet. Any other choice
     * updates the mode, turns disturb on exactly when the new receive mode is BLOCK, and sends the
     * member info to GroupManager, whose result hides the loading.
     */
    private void showMessageSettings() {
		
		if (activityInfo == null || activityInfo.getChatGroup() == null) {
			return;
		}
		
		final GroupMemberInfo memberInfo = groupManager.getGroupMember(userManager.getUserId(), activityInfo.getChatGroup().getId());
		
		if (memberInfo == null) {
			return;
		}
		
		com.baoyz.actionsheet.ActionSheetItem[] items = new com.baoyz.actionsheet.ActionSheetItem[NotifySetting.values().length];
		
		int colorId = getResources().getColor(R.color.action_sheet_item_title);
		int index = 0;
		
		for (NotifySetting setting : NotifySetting.values()) {
			items[index] = new com.baoyz.actionsheet.ActionSheetItem(setting.getLabel(getBaseContext()), setting.getValue(), 
					colorId, memberInfo.getMsgReceiveMode() == setting);
			index++;
		}

	    ActionSheet.Builder dlgBuilder = ActionSheet.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle(getString(R.string.common_cancel)).setCancelableOnTouchOutside(true);
		dlgBuilder.setItems(items);
		dlgBuilder.setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                
            }
            
            @Override
            public void onItemClick(ActionSheet actionSheet, int index, int tag) {
                
                actionSheet.close();
                
                if (memberInfo.getMsgMode() != null && ((tag) == memberInfo.getMsgMode())) {
                	return;
                }
                
        		showLoading();

        		memberInfo.setMsgMode(tag);
        		memberInfo.setDisturbOn(memberInfo.getMsgReceiveMode() == NotifySetting.BLOCK);
        		
        		groupManager.updateMemberInfo(memberInfo);
            }
        });
		dlgBuilder.show();
	}
	
	/**
	 * Delete is offered when at most one member has joined (the owner alone), and cancel when the
	 * status is 0 or 1. Delete wins when both apply: joinedCount 3 with status 1 gives cancel, and
	 * joinedCount 1 gives delete. Message settings and QR scan appear only when the user has a
	 * membership in the chat group. Edit appears unless the activity is canceled or ended.
	 */
	private ActionSheet.Builder buildOwnerMenu() {
	    
		ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(getString(R.string.common_cancel)).setCancelableOnTouchOutside(true).setListener(actionSheetListener);
		
		boolean canDelete = false;
		boolean canCancel = false;
		
		if (activityInfo != null) {
			if (activityInfo.getJoinedCount() <= 1) {
				canDelete = true;
			}
			
			switch (activityInfo.getStatus()) {
			case 0:
			case 1:
				canCancel = true;
				break;
			default:
				break;
			}
		}
		
		GroupMemberInfo memberInfo = null;
		if (activityInfo.getChatGroup() != null) {
			memberInfo = groupManager.getGroupMember(userManager.getUserId(), activityInfo.getChatGroup().getId());
		}
		
	    List<com.baoyz.actionsheet.ActionSheetItem> command = new ArrayList<com.baoyz.actionsheet.ActionSheetItem>();
		
		if (memberInfo != null) {
			command.add(new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.activity_msg_receive_setting), 1));
            command.add(new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.qr_scan_activity), 7));
		}
		
		if (!canDelete && canCancel) {
			command.add(new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.activity_action_btn_title_cancel), 2));
		} else if (canDelete) {
			command.add(new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.common_delete), 3));
		}
		
        if (!activityInfo.isCanceled() && !activityInfo.isEnded()) {
            command.add(new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.common_edit), 6));
        }
		
		if (!command.isEmpty()) {
		    
			com.baoyz.actionsheet.ActionSheetItem[] commandArray = new com.baoyz.actionsheet.ActionSheetItem[command.size()];
			command.toArray(commandArray);
			
			builder.setItems(commandArray);
		
		}
		
		return builder; 
	}

	/**
	 * Report is always added, so the member menu is never empty. isCompleted is taken from
	 * isStarted, so quitting is offered only to joined users before the activity starts, and
	 * message settings only with a chat membership.
	 */
	private ActionSheet.Builder buildMemberMenu() {
		
		ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(getString(R.string.common_cancel)).setCancelableOnTouchOutside(true).setListener(actionSheetListener);
		
		boolean joined = false;
		boolean isCompleted = true;
		
		if (activityInfo != null) {
			joined = activityInfo.isJoined();
			isCompleted = activityInfo.isStarted();
		}
		
		GroupMemberInfo memberInfo = null;
		if (joined && activityInfo.getChatGroup() != null) {
			memberInfo = groupManager.getGroupMember(userManager.getUserId(), activityInfo.getChatGroup().getId());
		}

	    List<com.baoyz.actionsheet.ActionSheetItem> command = new ArrayList<com.baoyz.actionsheet.ActionSheetItem>();
		
		if (memberInfo != null) {
			command.add(new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.activity_msg_receive_setting), 1));
		}
		
		if (joined && !isCompleted) {
			command.add(new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.publish_detail_menu_exit_activity), 4));
		}
		
		command.add(new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.publish_detail_menu_report_publish), 5));

		if (!command.isEmpty()) {
		    
			com.baoyz.actionsheet.ActionSheetItem[] commandArray = new com.baoyz.actionsheet.ActionSheetItem[command.size()];
			command.toArray(commandArray);
			
			builder.setItems(commandArray);
		
		}
		
		return builder;
	}
	
	/**
	 * The detail screen finishes after opening the editor in edit mode, so it is not left behind
	 * showing stale data.
	 */
	private void openEdit() {
		Intent intent = new Intent();
		intent.setClass(this, ActivityCreateActivity.class);
		intent.putExtra("activity_info", publishInfo);
		intent.putExtra("is_edit", true);
		startActivity(intent);
		finish();
	}
    
    /**
     * Looks up the broadcast message by id and refreshes the unread dot only for group messages in
     * this activity's chat, and only while the chat button is visible.
     */
    private class NewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	String messageId = intent.getStringExtra("new_message_id");
        	LocalMessage message = chatMessageManager.getMessageById(messageId);
        	
        	if (message == null || activityInfo == null || activityInfo.getChatGroup() == null) {
        		return;
        	}
        	
            if (message.isGroupChat() && message.getGroupId() == activityInfo.getChatGroup().getId() &&
            		chatButtonLayout.getVisibility() == View.VISIBLE) {
            	updateChatAlert();
            }
        }
    }
    
	/**
	 * A mutable box: the holder object stays the same, so it can serve as a lock and be shared
	 * between handlers and playComment while the comment inside changes.
	 */
	private class CommentHolder {
		Object comment;
	}
}
