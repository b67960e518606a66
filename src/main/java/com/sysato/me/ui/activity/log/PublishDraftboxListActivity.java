/*
 * Shows the pending publish drafts held by the PublishManager singleton and lets the user open,
 * swipe-delete or clear them. Each resume reloads the drafts on a background thread and swaps them
 * into the shared drafts list on the UI thread. The delete and clear actions run AsyncTasks that
 * call the manager off the UI thread and then change the same list. Because drafts is the exact
 * list instance the adapter was built with, every change must be made in place and followed by
 * notifyDataSetChanged.
 */
package com.sysato.me.ui.activity.log;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.intracircle.cnt.R;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.adapter.DraftboxAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.WZListEmptyView;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class PublishDraftboxListActivity extends WZActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = PublishDraftboxListActivity.class.getSimpleName();

    private DraftboxAdapter draftAdapter;
    private SwipeMenuListView draftListView;

    /**
     * Created once in initData and handed to the adapter, so refreshes clear and refill this
     * instance rather than replacing it; it is only changed on the UI thread.
     */
    private List<PublishInfo> drafts;

    private Button clearButton;

    private PublishManager dataManager;

    /**
     * Every tap on a swipe menu item deletes the draft at that row; index is ignored because the
     * menu creator adds at most one item per row.
     */
    private SwipeMenuListView.OnMenuItemClickListener menuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            deleteDraft(position);

            return false;
        }
    };

    /**
     * Builds each row's swipe menu from the row's view type: only view type 1 gets the grey delete
     * item, and any other type gets a menu with no items.
     */
    private SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

        // Converts dp to pixels with the current display metrics and truncates to int; for
        // example, 90 dp at a density of 2.0 gives 180 px.
        private int toPx(int dp) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                    .getDisplayMetrics());
        }

        @Override
        public void create(SwipeMenu menu) {
            switch (menu.getViewType()) {
                case 1:
                    SwipeMenuItem deleteItem = new SwipeMenuItem(PublishDraftboxListActivity.this);
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xc9, 0xc9, 0xce)));
                    deleteItem.setWidth(toPx(90));
                    deleteItem.setIcon(R.drawable.btn_image_preview_delete);
                    deleteItem.setTitleSize(18);
                    deleteItem.setTitleColor(Color.WHITE);
                    menu.addMenuItem(deleteItem);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_draftbox_list);

        // initData must run before clearLoadingState, because clearLoadingState passes
        // draftAdapter to setAdapter and the adapter is only created in initData.
        dataManager = PublishManager.getInstance();

        initData();

        clearLoadingState();
    }

    /**
     * Binds the back and clear buttons and wires the list with the adapter, swipe menu and item
     * clicks; the list shows the empty view whenever the adapter has no rows.
     */
    private void clearLoadingState() {
        findViewById(R.id.activity_draftbox_list_back_btn).setOnClickListener(this);

        clearButton = (Button) findViewById(R.id.activity_draftbox_list_clear_btn);
        clearButton.setOnClickListener(this);

        draftListView = (SwipeMenuListView) findViewById(R.id.draftbox_list_listview);
        draftListView.setFooterDividersEnabled(false);
        draftListView.setAdapter(draftAdapter);
        draftListView.setOnMenuItemClickListener(menuItemClickListener);
        draftListView.setMenuCreator(menuCreator);
        draftListView.setOnItemClickListener(this);

        WZListEmptyView emptyView = (WZListEmptyView) findViewById(R.id.activity_draftbox_list_empty_view);
        emptyView.setIconResource(R.drawable.list_empty_view_icon);
        emptyView.setTitleText(R.string.publish_draft_list_empty_hint);

        draftListView.setEmptyView(emptyView);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        LogManager.info(TAG, "onItemClick: " + position + "    " + id);

        // Ignores taps that arrive before the first load has filled the list.
        if (drafts == null || drafts.size() == 0) {
            return;
        }

        PublishInfo draft = drafts.get(position);

        // The draft type picks the editor: 4 opens ActivityCreateActivity with the "activity_info"
        // extra, and 2, 3 and 5 start implicit actions whose bundles carry the draft under
        // "publish_info", "vote_info" and "notice_info". Any other type does nothing.
        switch (draft.getType()) {
            case 4:

                Intent intent = new Intent(this, ActivityCreateActivity.class);
                intent.putExtra("activity_info", draft);
                startActivity(intent);

                break;
            case 2: {

                Intent i = new Intent("com.sysato.me.ui.activity.PUBLISHCREATE_INTRACIRCLE_MARKET");
                Bundle bundle = new Bundle();
                bundle.putSerializable("publish_info", draft);
                i.putExtras(bundle);
                startActivity(i);
                break;
            }

            case 3: {

                Intent i = new Intent("com.sysato.me.ui.activity.VOTECREATE_INTRACIRCLE_MARKET");

                Bundle bundle = new Bundle();

                bundle.putSerializable("vote_info", draft);
                i.putExtras(bundle);

                startActivity(i);
                break;
            }
            case 5: {
                Intent i = new Intent("com.sysato.me.ui.activity.NOTICE_CREATE_INTRACIRCLE_MARKET");

                Bundle bundle = new Bundle();

                bundle.putSerializable("notice_info", draft);
                i.putExtras(bundle);
                startActivity(i);
                break;
            }
        }


    }

    private void initData() {
        drafts = new ArrayList<PublishInfo>();
        draftAdapter = new DraftboxAdapter(this, drafts);
    }

    /**
     * Fetches on a plain thread so the manager call stays off the UI thread, then applies the
     * result through runOnUiThread. A null or empty result leaves the list empty and hides the
     * clear button.
     */
    private void loadDrafts() {
        new Thread() {
            @Override
            public void run() {

                final List<PublishInfo> publishes = dataManager.getSendingPublishes();

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        drafts.clear();
                        if (publishes != null && !publishes.isEmpty()) {
                            drafts.addAll(publishes);
                        }

                        clearButton.setVisibility(drafts.isEmpty() ? View.GONE : View.VISIBLE);

                        draftAdapter.notifyDataSetChanged();
                    }
                });

            }
        }.start();
    }

    /**
     * Reloading on every resume means changes made in an editor opened from this list show up when
     * the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadDrafts();
    }

    /**
     * Looks up the PublishInfo now and passes the object to the task, so the later removal goes by
     * the object and not by a position that may have shifted.
     */
    private void deleteDraft(int position) {
        if (drafts == null || drafts.size() < position) {
            return;
        }

        new DeleteDraftTask(drafts.get(position)).execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.activity_draftbox_list_back_btn: {
                finish();
                break;
            }
            case R.id.activity_draftbox_list_clear_btn: {
                showClearConfirm();
                break;
            }
        }

    }

    /**
     * Cancel only closes the dialog; OK closes it and then starts ClearDraftsTask.
     */
    private void showClearConfirm() {

        new WzAlertDialog.WzAlertDialogBuilder(this)
                .setMessage(getResources().getString(R.string.alert_clear_to_draft))
                .setCancelable(true)
                .setLeftButtonRes(R.string.common_cancel, new WzAlertDialog.AlertButtonListener() {

                    @Override
                    public void onClick(Dialog dlg, View v) {
                        dlg.dismiss();
                    }
                })
                .setRightButtonRes(R.string.common_ok, new WzAlertDialog.AlertButtonListener() {

                    @Override
                    public void onClick(Dialog dlg, View v) {
                        dlg.dismiss();
                        new ClearDraftsTask().execute();

                    }
                })
                .show();
    }

    /**
     * Shows loading before it starts, clears the manager's publish cache in the background, then
     * empties the local list on the UI thread.
     */
    private class ClearDraftsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {

            dataManager.clearPublishCache();

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            onClearDone(v);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading();
        }

        /**
         * Calls AsyncTask's own onPostExecute through super, not the overridden one, so it does
         * not loop back into itself.
         */
        protected void onClearDone(Void v) {
            super.onPostExecute(v);
            drafts.clear();

            draftAdapter.notifyDataSetChanged();
            dismissLoading();

            // After a clear there is nothing left to clear, so the button is hidden without
            // checking the list.
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Holds one draft, deletes it through the manager in the background, then removes the same
     * object from the local list on the UI thread.
     */
    private class DeleteDraftTask extends AsyncTask<Void, Void, Void> {

        private PublishInfo draft;

        public DeleteDraftTask(PublishInfo draft) {
            this.draft = draft;
        }

        @Override
        protected Void doInBackground(Void... args) {

            dataManager.deleteActivity(draft);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            onDeleteDone(v);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading();
        }

        protected void onDeleteDone(Void v) {
            super.onPostExecute(v);
            // List.remove(Object) matches by equals, so only the first draft equal to this one is
            // removed from the adapter's list.
            drafts.remove(draft);

            draftAdapter.notifyDataSetChanged();
            dismissLoading();

            // Hides the clear button once the last draft is gone; otherwise shows it.
            if (drafts == null || drafts != null && drafts.size() == 0) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
