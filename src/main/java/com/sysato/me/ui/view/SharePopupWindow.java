/*
 * Full-width popup that lists share targets in a grid and sends the given ShareObject and a target
 * URL through a UMSocialService. The constructor inflates the board and then fills the platforms
 * list that the inner adapter reads directly, so removePlatform only has to edit that list and
 * refresh the adapter. A grid tap identifies the target by its icon resource. The first entry
 * opens ShareSelectActivity; each external entry first sets a media-specific content object on
 * shareService and then calls postShare, which dismisses the popup on start and shows a toast with
 * the result.
 */
package com.sysato.me.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.sysato.me.model.vo.ShareObject;
import com.sysato.me.ui.activity.share.ShareSelectActivity;
import com.sysato.me.util.ShareHelper;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享平台选择弹出菜单
 */
public class SharePopupWindow extends PopupWindow implements
		AdapterView.OnItemClickListener {

	private static final String TAG = SharePopupWindow.class.getSimpleName();

	private Context context;
	private ExpandableHeightGridView platformGrid;
	/**
	 * Backing list for the grid, in display order. Icon resources double as platform keys, so each
	 * icon must be unique.
	 */
	private List<PlatformItem> platforms = new ArrayList<PlatformItem>();
	private UMSocialService shareService;
	private ShareObject shareObject;
	private String targetUrl;
	private PlatformAdapter platformAdapter;
	private Activity activity;

	public SharePopupWindow(Activity activity, ShareObject shareObject,
			String url) {
		super(activity);
		// Created once here; it holds the last media set by a shareTo method until postShare sends
		// it.
		shareService = new ShareHelper().getShareService(activity);
		this.activity = activity;
		this.shareObject = shareObject;
		this.targetUrl = url;
		// initView must run first, because it sets context and platformGrid, which initPlatforms
		// uses.
		initView(activity);
		initPlatforms();
	}

	private void initPlatforms() {

		platformAdapter = new PlatformAdapter();

		// The order of these adds is the grid order, starting with the entry that opens
		// ShareSelectActivity.
		platforms.add(new PlatformItem(R.drawable.share_quan_icon,
				context.getString(R.string.app_name)));
		platforms.add(new PlatformItem(R.drawable.third_party_wechat_icon,
				context.getString(R.string.share_wx_name)));
		platforms
				.add(new PlatformItem(R.drawable.third_party_wechat_circle_icon,
						context.getString(R.string.share_wx_circle_name)));
		platforms.add(new PlatformItem(R.drawable.third_party_qq_icon, context
				.getString(R.string.share_qq_name)));
		platforms.add(new PlatformItem(R.drawable.third_party_qzone_icon,
				context.getString(R.string.share_qzone_name)));
		platforms.add(new PlatformItem(R.drawable.third_party_weibo_icon,
				context.getString(R.string.share_weibo_name)));
		platforms.add(new PlatformItem(R.drawable.third_party_sms_icon, context
				.getString(R.string.share_sms_name)));

		platformGrid.setAdapter(platformAdapter);
	}

	private void initView(Context context) {

		this.context = context;

		View view = LayoutInflater.from(this.context).inflate(
				R.layout.share_custom_board, null);

		platformGrid = (ExpandableHeightGridView) view
				.findViewById(R.id.share_board_platform_grid_view);
		platformGrid.setExpanded(false);
		platformGrid.setOnItemClickListener(this);

		Button cancelButton = (Button) view
				.findViewById(R.id.share_board_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(view);
		// PopupWindow的宽度和高度
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 获取焦点
		setFocusable(true);
		// 设置背景
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// Transparent, so only the inflated board is visible.
		setBackgroundDrawable(dw);
		// 设置可触摸
		setTouchable(true);
	}

	/**
	 * 移除一个分享平台
	 * 
	 * @param platflormType
	 */
	public void removePlatform(int platflormType) {

		// Maps the caller's type code to the icon resource that identifies the entry. Codes
		// outside 1 to 6 leave it 0 and remove nothing; for example, 3 maps to third_party_qq_icon
		// and removes that one grid cell.
		int drawableRes = 0;

		switch (platflormType) {
		case 1:
			drawableRes = R.drawable.third_party_wechat_icon;
			break;
		case 2:
			drawableRes = R.drawable.third_party_wechat_circle_icon;
			break;
		case 3:
			drawableRes = R.drawable.third_party_qq_icon;
			break;
		case 4:
			drawableRes = R.drawable.third_party_qzone_icon;
			break;
		case 5:
			drawableRes = R.drawable.third_party_sms_icon;
			break;
		case 6:
			drawableRes = R.drawable.share_quan_icon;
			break;
		default:
			break;
		}

		if (drawableRes != 0) {
			for (PlatformItem item : platforms) {
				if (item.iconRes == drawableRes) {
					// Breaking right after the removal keeps the for-each loop from advancing over
					// the changed list, which would throw ConcurrentModificationException.
					platforms.remove(item);
					break;
				}
			}
		}

		// Refreshes the grid even when nothing was removed.
		platformAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads platforms live, so edits to the list show after notifyDataSetChanged.
	 */
	private class PlatformAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return platforms.size();
		}

		@Override
		public Object getItem(int position) {
			return platforms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PlatformViewHolder viewHolder = null;

			// Inflates a cell and its holder only when no recycled view is given. A recycled view
			// reuses the holder stored in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.layout_share_board_item, null);

				viewHolder = new PlatformViewHolder();
				convertView.setTag(viewHolder);

				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.share_platform_icon);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.share_platform_name);
			} else {
				viewHolder = (PlatformViewHolder) convertView.getTag();
			}

			PlatformItem item = platforms.get(position);
			viewHolder.icon.setImageResource(item.iconRes);
			viewHolder.name.setText(item.title);

			return convertView;
		}

		private class PlatformViewHolder {
			ImageView icon;
			TextView name;
		}
	}

	private class PlatformItem {
		private int iconRes;
		private String title;

		public PlatformItem(int iconRes, String title) {
			this.iconRes = iconRes;
			this.title = title;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// getItemId returns the position, so id indexes platforms directly; the bounds check
		// ignores any out-of-range id.
		if (id >= 0 && id < platforms.size()) {
			// Dispatch goes by icon resource rather than by position, so removing entries does not
			// shift the actions.
			switch (platforms.get((int) id).iconRes) {
			case R.drawable.share_quan_icon:
				// This entry dismisses here, since it does not go through postShare.
				ShareSelectActivity.start(activity, shareObject);
				dismiss();
				break;

			case R.drawable.third_party_wechat_icon:
				shareToWeixin();
				// Each external branch sets the media content first, because postShare sends
				// whatever the service currently holds.
				postShare(SHARE_MEDIA.WEIXIN);
				break;

			case R.drawable.third_party_wechat_circle_icon:
				shareToWeixinCircle();
				postShare(SHARE_MEDIA.WEIXIN_CIRCLE);
				break;

			case R.drawable.third_party_weibo_icon:
				shareToSina();
				postShare(SHARE_MEDIA.SINA);
				break;

			case R.drawable.third_party_qq_icon:
				shareToQQ();
				postShare(SHARE_MEDIA.QQ);
				break;

			case R.drawable.third_party_qzone_icon:
				shareToQZone();
				postShare(SHARE_MEDIA.QZONE);
				break;

			case R.drawable.third_party_sms_icon:
				shareToSms();
				postShare(SHARE_MEDIA.SMS);
				break;
			}
		}
	}

	/**
	 * Falls back to a single space when there is no shareObject or it returns an empty title, so
	 * the result is never null or empty. The int selects the platform inside ShareObject.
	 */
	private String getShareTitle(int platform) {
		String shareTitle = " ";

		if (shareObject != null) {
			shareTitle = shareObject.getTitle(activity, platform);
			if (TextUtils.isEmpty(shareTitle)) {
				shareTitle = " ";
			}
		}

		return shareTitle;
	}

	/**
	 * Same single-space fallback as getShareTitle, applied to the body text.
	 */
	private String getShareContent(int platform) {
		String shareContent = " ";

		if (shareObject != null) {
			shareContent = shareObject.getContent(activity, platform);
			if (TextUtils.isEmpty(shareContent)) {
				shareContent = " ";
			}
		}

		return shareContent;
	}

	/**
	 * Unlike the text getters, this needs a non-null shareObject. A non-empty icon URL goes to
	 * UMImage as is; otherwise the bitmap decoded from getImageRes is used.
	 */
	private UMImage getShareImage() {
		UMImage shareImage = null;
		String icon = shareObject.getImageIconUrl();

		if (TextUtils.isEmpty(icon)) {
			Bitmap shareIconBitmap = BitmapFactory.decodeResource(
					activity.getResources(), shareObject.getImageRes());
			shareImage = new UMImage(activity, shareIconBitmap);
		} else {
			shareImage = new UMImage(activity, icon);
		}

		return shareImage;
	}

	private void shareToWeixin() {
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setTitle(getShareTitle(1));
		weixinContent.setShareContent(getShareContent(1));

		weixinContent.setShareImage(getShareImage());
		weixinContent.setTargetUrl(targetUrl);
		shareService.setShareMedia(weixinContent);
	}

	private void shareToWeixinCircle() {
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setTitle(getShareTitle(2));
		circleMedia.setShareContent(getShareContent(2));
		circleMedia.setShareImage(getShareImage());
		circleMedia.setTargetUrl(targetUrl);
		shareService.setShareMedia(circleMedia);
	}

	private void shareToSina() {
		SinaShareContent shareContent = new SinaShareContent();
		shareContent.setTitle(getShareTitle(7));
		// The URL is appended straight onto the body text with no separator, and it is also set as
		// the target URL.
		shareContent.setShareContent(getShareContent(7)
				+ targetUrl);
		shareContent.setShareImage(getShareImage());
		shareContent.setTargetUrl(targetUrl);
		shareService.setShareMedia(shareContent);

	}

	private void shareToQQ() {
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setTitle(getShareTitle(3));
		qqShareContent.setShareContent(getShareContent(3));
		qqShareContent.setShareImage(getShareImage());
		qqShareContent.setTargetUrl(targetUrl);

		shareService.setShareMedia(qqShareContent);
	}

	private void shareToQZone() {
		QZoneShareContent qzoneShareContent = new QZoneShareContent();
		qzoneShareContent.setTitle(getShareTitle(4));
		qzoneShareContent.setShareContent(getShareContent(4));
		qzoneShareContent.setShareImage(getShareImage());
		qzoneShareContent.setTargetUrl(targetUrl);

		shareService.setShareMedia(qzoneShareContent);
	}

	private void shareToSms() {
		SmsShareContent smsShareContent = new SmsShareContent();
		// The SMS body has no title or image, only the text, a space and the URL. For example,
		// text "Hi" and URL "u" give "Hi u".
		smsShareContent.setShareContent(getShareContent(5)
				+ " " + targetUrl);
		shareService.setShareMedia(smsShareContent);
	}

	private void postShare(SHARE_MEDIA platform) {
		shareService.postShare(activity, platform, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {

				// Dismisses as soon as sending begins, so the popup is gone before the result
				// arrives.
				dismiss();
			}

			@Override
			public void onComplete(SHARE_MEDIA media, int eCode,
					SocializeEntity entity) {

				LogManager.info(TAG, "Share onComplete, eCode: " + eCode);

				// Code 200 shows the success toast and 40000 shows nothing. Every other code,
				// listed or not, shows the failure toast.
				switch (eCode) {
				case 200:
					ToastUtils.showToast(R.string.common_share_successful);
					break;
				case 40000:
					break;
				case 40001:
				case 40002:

				case 5014:
				case 5016:
				case 505:
				case 10086:

				case -101:
				case -102:
				case -103:
				case -104:
				case -105:

				case 5027:
				case 5028:
				case 5029:
				case 5037:
					ToastUtils.showToast(R.string.common_share_failed);
					break;
				default:
					ToastUtils.showToast(R.string.common_share_failed);
					break;
				}
			}
		});
	}
}
