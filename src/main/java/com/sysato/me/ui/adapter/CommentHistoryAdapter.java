/*
 * Lists CommentObject entries, each shown in a CommentHistoryListItemView that is created once and
 * then reused for other rows. Views created here are wired to the shared PlaybackTracker and to
 * this adapter, which relays voice clicks to the listener set through setListener. Each new view
 * is also remembered so refreshUserInfo can push a new UserInfo to every one of them. The list
 * passed in must not be null, since getCount reads its size directly.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.response.CommentObject;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.view.listitemview.CommentHistoryListItemView;
import com.sysato.me.ui.view.listener.UserInfoListener;

import java.util.ArrayList;

public class CommentHistoryAdapter extends BaseAdapter implements CommentHistoryListItemView.VoiceClickListener {

    private ArrayList<CommentObject> comments;
    private CommentAdapter2.OnCommentClickListener listener;
    private Context context;
    private PlaybackTracker audioPlayerListener;
    /**
     * Holds every item view this adapter has created, not one entry per row; because views are
     * recycled, its size follows the number of views built, and refreshUserInfo walks all of them.
     */
    private ArrayList<UserInfoListener> itemViews = new ArrayList<UserInfoListener>();

    public CommentHistoryAdapter(Context context, ArrayList<CommentObject> comments, PlaybackTracker audioPlayerListener) {
        this.context = context;
        this.comments = comments;
        this.audioPlayerListener = audioPlayerListener;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return position<comments.size() ? comments.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position>=comments.size() ? -1 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentHistoryListItemView itemView;
        if(convertView == null){
            itemView = new CommentHistoryListItemView(context);
            itemView.setAudioPlayerListener(audioPlayerListener);
            itemView.setClickListener(this);
            // Only newly built views are added, so each view appears in the list once; recycled
            // views are already in it.
            itemViews.add(itemView);
        }
        else{
            itemView = (CommentHistoryListItemView)convertView;
        }

        itemView.setComment(comments.get(position));

        return itemView;
    }

    public void setListener(CommentAdapter2.OnCommentClickListener listener) {
        this.listener = listener;
    }

    /**
     * setListener must have been called before a voice click arrives, because this call is made
     * without a null check.
     */
    @Override
    public void onVoiceClick(CommentHistoryListItemView view, Comment comment) {
        listener.onComment(comment);
    }

    public void refreshUserInfo(UserInfo userInfo) {
        for(UserInfoListener itemView : itemViews){
            itemView.onUserInfoUpdated(userInfo);
        }
    }
}
