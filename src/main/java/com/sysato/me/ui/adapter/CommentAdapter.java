/*
 * Feeds a list of comments to an Android list widget, reusing one CommentListItemView per row and
 * binding the comment at each position to it. Each view built here gets the shared PlaybackTracker
 * and this adapter as its click listener. A voice click on any row therefore comes back through
 * onVoiceClick and is passed on to the optional OnCommentClickListener given at construction. A
 * null comment list is treated as empty.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.model.response.Comment;
import com.sysato.me.ui.view.listitemview.CommentListItemView;

import java.util.List;

public class CommentAdapter extends BaseAdapter implements CommentListItemView.VoiceClickListener{

    /**
     * Receives the comment of the row whose voice part was clicked.
     */
    public interface OnCommentClickListener{
        public void onCommentClick(Comment comment);
    }

    private Context context;
    private PlaybackTracker audioPlayerListener;
	private List<Comment> comments;
    private OnCommentClickListener listener;

	public CommentAdapter(Context context, List<Comment> comments, PlaybackTracker audioPlayerListener, OnCommentClickListener listener) {
        this.context = context;
        this.audioPlayerListener = audioPlayerListener;
		this.comments = comments;
        this.listener = listener;
	}

	@Override
	public int getCount() {
		return comments==null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments!=null && position<comments.size() ? comments.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id; -1 marks a position past the end or a null list.
		return comments!=null && position<comments.size() ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentListItemView itemView;
		// A recycled view already carries the tracker and click listener from createItemView, so
		// only the comment has to be rebound.
		if(convertView == null){
            itemView = createItemView();
		}
		else{
			itemView = (CommentListItemView)convertView;
		}	
		
		itemView.setComment(comments.get(position));
		
		return itemView;
	}

	private CommentListItemView createItemView() {
        CommentListItemView item = new CommentListItemView(context);
        item.setAudioPlayerListener(audioPlayerListener);
        item.setOnClickListener(this);
        return item;
    }

    @Override
    public void onVoiceClick(CommentListItemView view, Comment comment) {
        // The listener is optional; without one the click is dropped.
        if(listener != null){
            listener.onCommentClick(comment);
        }
    }
}
