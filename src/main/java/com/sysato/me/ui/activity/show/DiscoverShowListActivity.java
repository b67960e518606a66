/*
 * Discover variant of the show list, backed by PublishManager's discover-show data. Its proxy maps
 * the base list operations onto PublishManager calls. messageHandler serves both as the base class
 * handler and as PublishManager's listener, added in onCreate and removed in onDestroy, and it
 * routes each result code to the matching base hook. A successful list fetch reloads from the
 * cache and sets the friend-joined count to zero.
 */
package com.sysato.me.ui.activity.show;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.view.WZListEmptyView;
import com.sysato.me.util.log.LogManager;

import java.util.List;

public class DiscoverShowListActivity extends BaseShowListActivity {
    private static final String TAG3 = DiscoverShowListActivity.class.getSimpleName();
    /**
     * Set after super.onCreate; the proxy reads it only later, from onResume and pull events.
     */
    private PublishManager publishManager2;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.publishManager2 = PublishManager.getInstance();
        this.publishManager2.addListener(this.messageHandler);
    }
	
	@Override
    protected void onDestroy() {
		// Removed before the base teardown, mirroring the order used in onCreate.
		this.publishManager2.removeListener(this.messageHandler);        
        super.onDestroy();
    }
	
	@Override
    protected ShowListProxy createProxy() {
        return new DiscoverListProxy();
    }

	/**
	 * messageHandler is assigned when the object is built, so it is already non-null when the base
	 * onCreate calls this.
	 */
	@Override
	protected Handler createHandler() {
		return this.messageHandler;
	}
	
	@Override
    protected String clearLoadingState() {
        return getString(R.string.fragment_discover_show);
    }
	
	/**
	 * Always returns a view, so the base list always gets an empty state.
	 */
	@Override
    protected View createEmptyView() {
        WZListEmptyView emptyView = new WZListEmptyView(this);
        emptyView.setGravity(Gravity.CENTER);       
        emptyView.setIconResource(R.drawable.list_empty_view_icon);
        emptyView.setTitleText(R.string.show_list_empty_hint);
        emptyView.setSecondTitleText(R.string.show_list_empty_second_hint);
        return emptyView;
    }

	/**
	 * Routes PublishManager's numbered result messages to the base hooks. Most cases check the
	 * payload type first and ignore a payload of the wrong type.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 300070: {
				LogManager.debug(TAG3, "GET_SHOW_LIST_SUCCESS");
				// obj must be a Boolean, since it is cast without a check. true clears the list
				// before refilling it from the first page, and reloadPublishes also stops the
				// spinner.
				DiscoverShowListActivity.this.reloadPublishes(((Boolean)msg.obj).booleanValue());
				DiscoverShowListActivity.this.publishManager2.setFriendJoinedCount(0);
				break;
			}
			case 300071: {
				if (msg.obj instanceof Integer) {
					DiscoverShowListActivity.this.onLoadFailed((Integer)msg.obj);
				}
				break;
			}
			case 300006: {
				if (msg.obj instanceof PublishInfo) {
					DiscoverShowListActivity.this.updatePublish((PublishInfo) msg.obj);
				}
				break;
			}
			// The failure Bundle carries the error under "publish_error" and the publish under
			// "publish"; the same keys are used for the delete, vote and share failures below.
			case 300007: {
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    int errorCode = bundle.getInt("publish_error");
                    PublishInfo publishInfo = (PublishInfo) bundle
                        .get("publish");
                    DiscoverShowListActivity.this.onPublishFailed(publishInfo, errorCode);
                }
                break;
			}
			case 300026: {
				if (msg.obj instanceof PublishInfo) {
					PublishInfo publishInfo = (PublishInfo)msg.obj;
					DiscoverShowListActivity.this.refreshItem(publishInfo);
				}
				break;
			}
			case 300008: {
				if (msg.obj instanceof PublishInfo) {
					DiscoverShowListActivity.this.removePublish((PublishInfo)msg.obj);
				}
				break;
			}
			case 300009: {
				if (msg.obj instanceof Bundle) {
					Bundle bundle = (Bundle)msg.obj;
					PublishInfo info = (PublishInfo)bundle.getSerializable("publish");
					int errorCode = bundle.getInt("publish_error");
					DiscoverShowListActivity.this.onDeleteFailed(info, errorCode);
				}
				break;
			}
			// This completion carries the publish directly, while 300011 wraps it in a Bundle
			// under "publish"; both play only if it matches the pending download.
			case 300010: {
				if (msg.obj instanceof PublishInfo) {
					PublishInfo publishInfo = (PublishInfo)msg.obj;
					DiscoverShowListActivity.this.onAudioDownloadFinished(publishInfo);
				}
				break;
			}
			case 300011: {
				if (msg.obj instanceof Bundle) {
					Bundle bundle = (Bundle)msg.obj;
					PublishInfo publishInfo = (PublishInfo)bundle.get("publish");
					DiscoverShowListActivity.this.onAudioDownloadSucceeded(publishInfo);
				}
				break;
			}
			case 300012: {
				if (msg.obj instanceof PublishInfo) {
					PublishInfo publishInfo = (PublishInfo)msg.obj;
					DiscoverShowListActivity.this.replacePublish(publishInfo);
				}
				break;
			}
			case 300027: {
				if (msg.obj instanceof Bundle) {
					Bundle bundle = (Bundle) msg.obj;
					PublishInfo publishInfo = (PublishInfo) bundle.getSerializable("publish");
					int errorCode = bundle.getInt("publish_error");
					DiscoverShowListActivity.this.onVoteFailed(publishInfo, errorCode);
				}
				break;
			}
			// The share URL comes under "publish_share_url", and sharePublish ignores it when it
			// is empty.
			case 300028: {
				if (msg.obj instanceof Bundle) {
					Bundle bundle = (Bundle)msg.obj;
					PublishInfo info = (PublishInfo)bundle.getSerializable("publish");
					String shareUrl = bundle.getString("publish_share_url");
					DiscoverShowListActivity.this.sharePublish(info, shareUrl);
				}
				break;
			}
			case 300029: {
				if (msg.obj instanceof Bundle) {
					Bundle bundle = (Bundle)msg.obj;
					PublishInfo info = (PublishInfo)bundle.getSerializable("publish");
					int errorCode = bundle.getInt("publish_error");
					DiscoverShowListActivity.this.onShareFailed(info, errorCode);
				}
				break;
			}
			default:
				break;
			}
		}
	};


	/**
	 * Maps each base proxy operation onto one PublishManager discover-show call. removePublish
	 * returns hasMoreDiscoverShow, so true means items exist after lastId and pull-up is enabled.
	 */
	private class DiscoverListProxy implements ShowListProxy {

        @Override
        public boolean refreshList() {
            // true makes the base onResume show the refresh spinner.
            return DiscoverShowListActivity.this.publishManager2.isDiscoverShowExpired();
        }

        @Override
        public List<PublishInfo> loadPublishes(Long lastId, int count) {
            return DiscoverShowListActivity.this.publishManager2.getDiscoverShowList(lastId, count);
        }

        @Override
        public boolean requestList(boolean needDisplayLoading) {
            // A false return tells the base loader that no fetch is pending, so it stops the
            // spinner itself.
            return DiscoverShowListActivity.this.publishManager2.loadDiscoverShowList(needDisplayLoading);
        }

        @Override
        public boolean removePublish(Long lastId) {
            return DiscoverShowListActivity.this.publishManager2.hasMoreDiscoverShow(lastId);
        }
	}
}
