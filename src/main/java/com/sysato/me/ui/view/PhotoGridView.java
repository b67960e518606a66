/*
 * A grid of media thumbnails backed by an ImageGridAdapter created in the constructor. onMeasure
 * passes a height spec with a huge AT_MOST bound, so the grid takes the full height of all its
 * rows instead of scrolling internally. setImage replaces the adapter's files and refreshes the
 * grid, and getImages reads them back from the adapter.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.adapter.ImageGridAdapter;

import java.util.ArrayList;

public class PhotoGridView extends GridView {
	
	private Context context;
	private ImageGridAdapter adapter;

	public PhotoGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PhotoGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		this.initAdapter();
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec's size bits, so
		// the height is effectively unbounded.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	private void initAdapter() {
		// The grid itself is marked not clickable.
		this.setClickable(false);
		this.adapter = new ImageGridAdapter(context);
		this.setAdapter(this.adapter);
	}
	
	@Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
	
	public void setImage(ArrayList<WZMediaFile> imageList) {
		this.adapter.setMediaFiles(imageList);
		// Notifying the adapter makes the grid rebind its cells to the new list.
		this.adapter.notifyDataSetChanged();
	}

	public ArrayList<WZMediaFile> getImages() {
		return this.adapter.getMediaFiles();
	}
}
