/*
 * Lets the user choose which permission groups a post is shared with and returns the choice under
 * the "permissions" extra. The groups passed in by the caller become the starting selection. The
 * list first shows the groups GroupManager already holds, while a fresh request runs and reports
 * back through a Handler registered with the manager. A private group can only be selected alone.
 * Done returns the selection, or the first group when nothing is selected, with result code
 * 0x1fa5; back returns RESULT_CANCELED.
 */
package com.sysato.me.ui.activity.log;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.response.PermissionGroup;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.ui.adapter.PermissionGroupAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SetPermissionActivity extends WZActivity implements View.OnClickListener, AdapterView.OnItemClickListener {


    private Button doneButton;
    private ListView permissionListView;
    private Button backButton;

    private GroupManager permissionService;

    private PermissionGroupAdapter permissionAdapter;

    private ArrayList<PermissionGroup> permissionGroups = new ArrayList<PermissionGroup>();
    /**
     * Keyed by group id, so repeated ids collapse into one entry. Its insertion order becomes the
     * order of the returned list, and the adapter reads the same map.
     */
    private LinkedHashMap<Long, PermissionGroup> selectedGroups = new LinkedHashMap<Long, PermissionGroup>();

    /**
     * A Handler created with no looper binds to the thread that creates the activity, the main
     * thread, so results from the manager are handled there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onResultMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_permission);

        permissionService = GroupManager.getInstance();
        // The listener added here is removed in onDestroy so the manager stops posting to a
        // finished activity.
        permissionService.addListener(messageHandler);

        clearLoadingState();

        initData();
    }

    @Override
    protected void onDestroy() {
        permissionService.removeListener(messageHandler);
        super.onDestroy();
    }

    private void clearLoadingState() {
        backButton = (Button) findViewById(R.id.set_permission_back_btn);
        backButton.setOnClickListener(this);
        doneButton = (Button) findViewById(R.id.set_permission_done_btn);
        doneButton.setOnClickListener(this);
        permissionListView = (ListView) findViewById(R.id.set_permission_lv);
        permissionListView.setOnItemClickListener(this);
    }

    private void initData() {

        // Seeds the selection from the caller's "permissions" list before the adapter is built, so
        // those rows show as selected from the start.
        ArrayList<PermissionGroup> groups = (ArrayList<PermissionGroup>) getIntent().getSerializableExtra("permissions");
        for (PermissionGroup group : groups) {
            selectedGroups.put(group.getId(), group);
        }

        ArrayList<PermissionGroup> allGroups = permissionService.getPermissionGroups();

        permissionGroups.addAll(allGroups);

        permissionAdapter = new PermissionGroupAdapter(this, permissionGroups);
        permissionAdapter.setSelectedGroups(selectedGroups);

        permissionListView.setAdapter(permissionAdapter);

        // Asks for a fresh group list and shows loading until message 400022 or 400023 dismisses
        // it.
        permissionService.requestPermissionGroups();

        showLoading();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.set_permission_back_btn: {
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            }
            case R.id.set_permission_done_btn: {
                Intent intent = new Intent();

                // An empty selection falls back to the first group in the list; if the list is
                // also empty, an empty list is returned.
                if (selectedGroups.size() > 0) {
                    ArrayList<PermissionGroup> groups = new ArrayList<PermissionGroup>(selectedGroups.values());

                    intent.putExtra("permissions", groups);
                } else {
                    // 如果为空，就默认选第一个分组
                    ArrayList<PermissionGroup> defaultGroup = new ArrayList<PermissionGroup>();
                    if (!permissionGroups.isEmpty()) {
                        defaultGroup.add(permissionGroups.get(0));
                    }
                    intent.putExtra("permissions", defaultGroup);
                }

                setResult(0x1fa5, intent);
                finish();

                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses id as the index into permissionGroups.
        if (permissionGroups.size() >= id) {
            PermissionGroup group = permissionGroups.get((int) id);

            PermissionGroup g = selectedGroups.get(group.getId());
            // Tapping a selected group deselects it; if that leaves nothing selected, the first
            // group is selected again, so the selection is never left empty by a tap.
            if (g != null) {
                selectedGroups.remove(g.getId());

                if (selectedGroups.isEmpty()) {
                    selectedGroups.put(permissionGroups.get(0).getId(), permissionGroups.get(0));
                }

            } else {

                // Selecting a non-private group removes a selected private group, and selecting a
                // private group clears everything first. For example, with A and B selected,
                // tapping private P leaves only P, and tapping A after that leaves only A.
                if (!group.isPrivateGroup()) {

                    // 如果不是私密分类
                    // 如果已经选中了私密分类要清除掉
                    for (PermissionGroup g1 : selectedGroups.values()) {
                        if (g1.isPrivateGroup()) {
                            selectedGroups.remove(g1.getId());
                            // Stopping after the first removal avoids changing the map while its
                            // values are still being iterated.
                            break;
                        }
                    }
                } else {
                    // 选中了私密分类，清除所有分类的选择,否则除了私密分类保留之外的都清除
                    selectedGroups.clear();
                }

                selectedGroups.put(group.getId(), group);
            }

            permissionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the manager's results on the main thread: 400022 refreshes the list and 400023 keeps
     * the current list and shows a toast.
     */
    public void onResultMessage(Message msg) {

        switch (msg.what) {
            case 400022: {
                /*
                 * 获取分组列表成功
                 */
                dismissLoading();

                ArrayList<PermissionGroup> groups = permissionService.getPermissionGroups();

                permissionGroups.clear();
                permissionGroups.addAll(groups);
                
                // When the caller passed no groups, the first fetched group becomes the default
                // selection.
                if (selectedGroups.isEmpty()&& permissionGroups.size()>0){
                    PermissionGroup group = permissionGroups.get(0);
                    selectedGroups.put(group.getId(),group);
                }

                permissionAdapter.notifyDataSetChanged();

                break;
            }
            case 400023: {
                /*
                 * 获取分组列表失败
                 */
                dismissLoading();
                ToastUtils.showToast(R.string.alert_info_refresh_permission_failed);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also reports RESULT_CANCELED before finishing, and the event is still
        // passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }
}
