/*
 * Lists the caller's cities by name, one recycled row each, using positions as ids. An entry that
 * is also a DistrictTag shows the arrow and every other entry hides it.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.locate.CityInfo;
import com.sysato.me.locate.DistrictTag;

import java.util.List;

/**
 * 城市（区划）列表，带下级区划的条目显示一个箭头
 */
public class LocationAdapter extends BaseAdapter {

	private Context context;
	private List<CityInfo> list;

	public LocationAdapter(Context context, List<CityInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.location_list_item, parent, false);
		}

		CityInfo city = list.get(position);
		TextView nameView = (TextView) convertView.findViewById(R.id.location_item_name);
		nameView.setText(city.getName());
		// Visibility is set both ways on every bind because a recycled row keeps whatever
		// visibility its last item left.
		convertView.findViewById(R.id.location_item_arrow).setVisibility(
				city instanceof DistrictTag ? View.VISIBLE : View.GONE);

		return convertView;
	}
}
