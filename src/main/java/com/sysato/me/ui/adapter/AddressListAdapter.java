/*
 * Feeds a list view with one row per LocationInfo, showing its locationDescribe as the title and
 * its address as the detail line. Rows are inflated from select_address_list_item and reused
 * through a holder kept in the view's tag, so each getView call only rebinds the two text views.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.locate.LocationInfo;

import java.util.List;

public class AddressListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, so changes to the caller's list appear after notifyDataSetChanged;
	 * getCount needs it to be non-null.
	 */
	private List<LocationInfo> list;
	
	public AddressListAdapter(Context context, List<LocationInfo> list) {
		this.context	= context;
		this.list		= list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		AddressViewHolder holder = null;
		
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// two text views are looked up once and cached in the tag.
		if (convertView == null) {
			holder = new AddressViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.select_address_list_item, null);
			
			holder.localName = (TextView) convertView.findViewById(R.id.select_address_item_local_name);
			holder.detailAddress = (TextView) convertView.findViewById(R.id.select_address_item_detail_address);
			
			convertView.setTag(holder);
        } else {
        	holder = (AddressViewHolder) convertView.getTag();
        }
		
		holder.localName.setText(list.get(position).locationDescribe);
		holder.detailAddress.setText(list.get(position).address);
		
		return convertView;
	}
	
	public class AddressViewHolder {

		TextView localName;
		TextView detailAddress;
	}
}
