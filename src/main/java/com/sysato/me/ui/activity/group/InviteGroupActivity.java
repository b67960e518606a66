/*
 * Shows the user's groups as a selectable list and hands the chosen ones back to the calling
 * screen. Groups already chosen arrive in the intent or saved state under "selected_groups" and
 * are held two ways. One is a list in choice order, which is saved and returned. The other is a
 * map by group id, which the adapter reads to mark rows. onCreate asks the group manager to sync.
 * Each refresh message reloads the groups on a background task, sorts them newest first and
 * redraws. Done returns RESULT_OK with the list, or RESULT_CANCELED when nothing is chosen; back
 * always cancels.
 */
package com.sysato.me.ui.activity.group;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.ui.adapter.SelectGroupAdapter;
import com.sysato.me.ui.base.WZActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class InviteGroupActivity extends WZActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private Button backButton;
	private Button doneButton;
	
	private ListView listView;
	
	private SelectGroupAdapter adapter;
	
	private GroupManager groupManager;
	
	/**
	 * Backing list handed to the adapter. It is cleared and refilled in place, so the adapter
	 * keeps the same reference.
	 */
	private ArrayList<GroupInfo> allGroups = new ArrayList<GroupInfo>();
	
	private ArrayList<GroupInfo> 				selectedGroups = new ArrayList<GroupInfo>();
	/**
	 * Same selection keyed by group id, so membership is tested by id rather than by object. It
	 * must stay in step with selectedGroups.
	 */
	private LinkedHashMap<Long, GroupInfo> 		selectedGroupMap = new LinkedHashMap<Long, GroupInfo>(); 
	
	/**
	 * Any refresh message reloads the whole list from the group manager.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// group list was refreshed
			case 400001:
				InviteGroupActivity.this.loadGroups();
				break;
			default: break;
			}
		}
	};
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_invite_group);
		
		groupManager = GroupManager.getInstance();
		groupManager.addListener(handler);
		
		ArrayList<GroupInfo> array = null;
		
		if ( null == savedInstanceState ) {
			array = (ArrayList<GroupInfo>) this.getIntent().getSerializableExtra("selected_groups");
		} else {
			array = (ArrayList<GroupInfo>) savedInstanceState.getSerializable("selected_groups");
		}
		
		// Each incoming group goes into both collections, so the two start equal.
		if ( null != array && false == array.isEmpty() ) {
			for ( GroupInfo info : array ) {
				selectedGroupMap.put(info.getId(), info);
			}
			selectedGroups.addAll(array);
		}
		
		this.initViews();
		// Needs listView from initViews. It also does a first load from the group manager before
		// the sync below reports back.
		this.setupAdapter();
		
		// The refresh result comes back through the handler as message 400001.
		groupManager.syncGroupList();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("selected_groups", selectedGroups);
	}
	
	@Override
	protected void onDestroy() {
		groupManager.removeListener(handler);
		super.onDestroy();
	}
	
	private void setupAdapter() {
		this.adapter = new SelectGroupAdapter(this, allGroups);
		this.adapter.setSelectedGroups(selectedGroupMap);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(this);
		
		this.loadGroups();
	}
	
	private void loadGroups() {
		(new AsyncTask<Void, Void, List<GroupInfo>>() {
			@Override
			protected List<GroupInfo> doInBackground(Void... params) {
				// Reads groups off the main thread. The result is applied in onPostExecute on the
				// UI thread.
				List<GroupInfo> groups = groupManager.getGroups();
				return groups;
			}
			protected void onPostExecute(List<GroupInfo> result) {
				super.onPostExecute(result);
				// A null or empty result leaves the list empty rather than keeping stale rows.
				allGroups.clear();
				if ( null != result && false == result.isEmpty() ) {
					allGroups.addAll(result);
				}
				sortGroups();
				adapter.notifyDataSetChanged();
			}}).execute();
	}

	// newest groups first
	private void sortGroups() {
		Collections.sort(allGroups, new Comparator<GroupInfo>() {
			@Override
			public int compare(GroupInfo lhs, GroupInfo rhs) {
				// Arguments are reversed so a later create time sorts first, e.g. groups created
				// at times 5 and 9 end up as 9, 5.
				return rhs.getCreateTime().compareTo(lhs.getCreateTime());
			}});
	}
	
	private void initViews() {
		backButton = (Button) this.findViewById(R.id.invite_group_back_btn);
		backButton.setOnClickListener(this);
		
		doneButton = (Button)this.findViewById(R.id.invite_group_done_btn);
		doneButton.setOnClickListener(this);
		
		listView = (ListView) this.findViewById(R.id.invite_group_lv);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id is used as the index into allGroups. Ids at or past its size are ignored.
		if ( null != allGroups && id < allGroups.size() ) {
			GroupInfo group = allGroups.get((int)id);
			
			GroupInfo selectedGroup = selectedGroupMap.get(group.getId());
			if ( null != selectedGroup ) {
				selectedGroupMap.remove(group.getId());
				// Removes the stored object rather than the clicked one. That keeps the list in
				// step when the caller's group and the loaded group are different instances with
				// the same id.
				selectedGroups.remove(selectedGroup);
			} else {
				selectedGroups.add(group);
				selectedGroupMap.put(group.getId(), group);
			}
			
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View view) {
		switch ( view.getId() ) {
		case R.id.invite_group_back_btn:
			this.setResult(RESULT_CANCELED);
			this.finish();
			break;
		case R.id.invite_group_done_btn:
			this.returnSelectedGroups();
			this.finish();
			break;
		default:
			break;
		}
	}

	private void returnSelectedGroups() {
		// An empty selection is reported as cancelled, so the caller gets no extra.
		if ( selectedGroups.isEmpty() ) {
			this.setResult(RESULT_CANCELED);
		} else {
			Intent intent = new Intent();
			intent.putExtra("selected_groups", selectedGroups);
			this.setResult(RESULT_OK, intent);
		}
	}
	
}
