/*
 * Adapter for a post's detail list: the post itself is the first row when publishInfo is set,
 * followed by the comment rows. commentIndex turns a list position into a comment index, giving -1
 * for the post row. getItem, getItemId, getItemViewType and getView all go through it. The post
 * row is one cached view that is rebuilt only when its mapped type changes. Comment rows are
 * recycled CommentListItemViews that share the PlaybackTracker.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.intracircle.cnt.R;

import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.view.listitemview.CommentListItemView;
import com.sysato.me.ui.view.listitemview.PublishListItemView;

import java.util.List;

/**
 * 动态详情的列表：第一行是动态本身，其后是评论。动态行的 id 为 -1，评论行的 id 是它在评论列表中的下标。
 */
public class CommentAdapter2 extends BaseAdapter implements CommentListItemView.VoiceClickListener {

    public interface OnCommentClickListener {
        public void onComment(Comment comment);
    }

    private static final int TYPE_PUBLISH = 0;
    private static final int TYPE_COMMENT = 1;

    private Context context;
    private List<Comment> comments;
    /**
     * One tracker is shared by the post row and every comment row.
     */
    private PlaybackTracker playbackTracker;

    private PublishInfo publishInfo;
    private PublishListItemView.PublishItemListener actionListener;
    private OnCommentClickListener commentListener;

    private View publishView;
    private PublishListItemView publishItem;
    /**
     * -2 matches no result of itemType (2, 3, 5 or -1), so the first call always inflates.
     */
    private int publishViewType = -2;

    public CommentAdapter2(Context context, List<Comment> comments, PlaybackTracker playbackTracker) {
        this.context = context;
        this.comments = comments;
        this.playbackTracker = playbackTracker;
    }

    public void setPublishInfo(PublishInfo publishInfo) {
        this.publishInfo = publishInfo;
        notifyDataSetChanged();
    }

    public void setActionListener(PublishListItemView.PublishItemListener listener) {
        this.actionListener = listener;
        // Also passed to an existing post view, because getPublishView sets the listener only when
        // it creates one.
        if (publishItem != null) {
            publishItem.setActionListener(listener);
        }
    }

    public void setCommentListener(OnCommentClickListener listener) {
        this.commentListener = listener;
    }

    @Override
    public int getCount() {
        // For example, a post with 3 comments gives 4 rows. Without a post, the comments start at
        // position 0.
        return (publishInfo == null ? 0 : 1) + (comments == null ? 0 : comments.size());
    }

    @Override
    public Object getItem(int position) {
        int index = commentIndex(position);
        return index < 0 ? publishInfo : comments.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The post row gets id -1, and each comment row gets its comment index.
        return commentIndex(position);
    }

    @Override
    public int getItemViewType(int position) {
        return commentIndex(position) < 0 ? TYPE_PUBLISH : TYPE_COMMENT;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = commentIndex(position);
        if (index < 0) {
            // convertView is ignored for the post row, and the same cached view is returned each
            // time.
            return getPublishView();
        }

        CommentListItemView itemView;
        // A convertView of any other class is not reused, and a new item view is built instead.
        if (convertView instanceof CommentListItemView) {
            itemView = (CommentListItemView) convertView;
        } else {
            itemView = new CommentListItemView(context);
            itemView.setAudioPlayerListener(playbackTracker);
            itemView.setOnClickListener(this);
        }
        itemView.setComment(comments.get(index));
        return itemView;
    }

    @Override
    public void onVoiceClick(CommentListItemView view, Comment comment) {
        // A voice click on a comment row is passed on as a comment click carrying that row's
        // comment.
        if (commentListener != null) {
            commentListener.onComment(comment);
        }
    }

    private int commentIndex(int position) {
        // For example, with a post present, position 0 maps to -1 and position 3 to comment 2.
        return publishInfo == null ? position : position - 1;
    }

    /**
     * 动态行只有一个，类型变了才重新创建；每次都按当前的动态重新绑定。
     */
    private View getPublishView() {
        int type = itemType(publishInfo.getType());
        // The mapped type is compared, so switching between two unknown post types keeps the same
        // view.
        if (publishView == null || type != publishViewType) {
            publishViewType = type;
            publishView = LayoutInflater.from(context).inflate(layoutOf(type), null);
            publishItem = new PublishListItemView(context, publishView, type);
            publishItem.setActionListener(actionListener);
            publishItem.setAudioPlayerListener2(playbackTracker);
        }
        publishItem.bind(publishInfo, 0);
        // 行内的图片（动态的图片、图片投票的选项）在行可见时才加载；这一行取出即显示
        publishItem.onItemVisible();
        return publishView;
    }

    private static int itemType(int publishType) {
        // Types 2, 3 and 5 keep their own layouts; all other types share -1 and the unknown-type
        // layout.
        switch (publishType) {
        case 2:
        case 3:
        case 5:
            return publishType;
        default:
            return -1;
        }
    }

    private static int layoutOf(int type) {
        switch (type) {
        case 2:
            return R.layout.layout_publish_item_publish_content;
        case 3:
            return R.layout.layout_publish_item_vote_content;
        case 5:
            return R.layout.layout_publish_item_show_notice_content;
        default:
            return R.layout.layout_publish_item_unknow_type;
        }
    }
}
