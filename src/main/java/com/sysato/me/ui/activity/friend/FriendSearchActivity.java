/*
 * Searches for users by phone number and lists the matches for viewing or adding. The search
 * button is enabled only while the trimmed input has 11 characters, and doSearch checks
 * PhoneUtils.isValidPhone before showing loading and calling FriendManager.searchFriend. The
 * Handler registered with FriendManager receives the result list (100016) or an error code
 * (100017), both of which dismiss loading. Results are shown through FriendSearchAdapter: a row
 * tap opens FriendInfoActivity, and the adapter's add callback opens the friend-verify screen.
 * Later messages patch rows in place.
 */
package com.sysato.me.ui.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.common2.FriendErrorInfo;
import com.sysato.me.ui.adapter.FriendSearchAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.PhoneUtils;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;

public class FriendSearchActivity extends WZActivity implements AdapterView.OnItemClickListener, FriendSearchAdapter.FriendSearchListener {

    private Button backButton;
    private Button searchButton;
    private EditText searchEdit;
    private ImageButton clearButton;
    private ListView resultList;
    private LinearLayout emptyLayout;

    /**
     * Starts as the list handed to the adapter's constructor; 100016 replaces this field with the
     * message's list and passes it on through setUsers, so it can become null.
     */
    private ArrayList<UserInfo> results;
    private FriendSearchAdapter resultAdapter;

    private Handler handler = new FriendSearchHandler();


    /* ********************************************************************************************
     *                                      Activity Life Circle
     * ********************************************************************************************
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_search);
        // The adapter must exist first, because clearLoadingState hands resultAdapter to the
        // ListView.
        initAdapter();
        clearLoadingState();
        // The listener is registered after the views are bound, since every handler branch touches
        // them.
        FriendManager.getInstance().addListener(handler);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FriendManager.getInstance().removeListener(handler);
    }


    /* ********************************************************************************************
     *                                      Initialize
     * ********************************************************************************************
     */

    private void clearLoadingState() {
        backButton = (Button) findViewById(R.id.friend_search_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendSearchActivity.this.finish();
            }
        });

        searchButton = (Button) findViewById(R.id.friend_search_btn);
        // Stays disabled until afterTextChanged sees exactly 11 trimmed characters.
        searchButton.setEnabled(false);

        searchEdit = (EditText) findViewById(R.id.search_friend_edit);
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME done action always searches, while the Enter key searches only when the
                // trimmed text is longer than one character. Example: "12" with Enter passes this
                // guard, fails isValidPhone and shows the invalid-number toast.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && searchEdit.getText().toString().trim().length() > 1)) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });

        clearButton = (ImageButton) findViewById(R.id.search_friend_edit_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchEdit != null) {
                    // Setting empty text fires the watcher, which disables the search button and
                    // empties the result list.
                    searchEdit.setText("");
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        emptyLayout = (LinearLayout) findViewById(R.id.add_contact_friend_layout);
        // The empty-state layout doubles as a link to the contact-friend screen.
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.sysato.me.ui.activity.ADD_CONTACT_FRIEND_INTRACIRCLE_MARKET");
                FriendSearchActivity.this.startActivity(intent);
            }
        });

        resultList = (ListView) findViewById(R.id.friend_finded_lv);
        resultList.setOnItemClickListener(this);
        resultList.setAdapter(resultAdapter);
    }

    /**
     * Only a number that passes isValidPhone starts a request; the loading shown here is dismissed
     * by the 100016 or 100017 branch.
     */
    private void doSearch() {
        String phone = searchEdit.getText().toString().trim();
        if (PhoneUtils.isValidPhone(phone)) {
            hideKeyboard();
            // Moves the cursor to the end of the trimmed number.
            searchEdit.setSelection(phone.length());
            showLoading();
            FriendManager.getInstance().searchFriend(phone);
        } else {
            ToastUtils.showToast(getResources().getString(R.string.alert_phone_num_invailde));
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Uses the untrimmed length, so input made only of spaces still shows the clear
            // button.
            String input = searchEdit.getText().toString();
            if (input.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: "13800000000" has 11 characters and enables search; any other length
            // disables it, clears the current results and shows the empty layout. The null check
            // guards against a 100016 message that carried no list.
            if (s.toString().trim().length() == 11) {
                searchButton.setEnabled(true);
            } else {
                searchButton.setEnabled(false);
                if (results != null) {
                    results.clear();
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                resultAdapter.notifyDataSetChanged();
            }
        }
    };

    private void initAdapter() {
        results = new ArrayList<>();
        resultAdapter = new FriendSearchAdapter(this, results);
        resultAdapter.setListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, FriendInfoActivity.class);
        intent.putExtra("user_info", results.get(position));
        startActivity(intent);
    }

    /**
     * 点击加好友时的处理。
     *
     * @param userInfo
     */
    @Override
    public void onAddFriend(UserInfo userInfo) {
        Intent intent = new Intent("com.sysato.me.ui.activity.FRIENDVERIFY_INTRACIRCLE_MARKET");
        intent.putExtra("friend_verify", userInfo);
        startActivity(intent);
    }


    /* ********************************************************************************************
     *                                      Inner Classes
     * ********************************************************************************************
     */
    private class FriendSearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The list is cast without a type check; a null or empty result shows the empty
                // toast and layout, and the adapter is given the list in either case.
                case 100016: {
                    dismissLoading();
                    results = (ArrayList<UserInfo>) msg.obj;
                    if (results != null && results.size() > 0) {
                        emptyLayout.setVisibility(View.GONE);
                    } else {
                        ToastUtils.showToast(getResources().getString(R.string.alert_search_friend_empty));
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    resultAdapter.setUsers(results);
                    resultAdapter.notifyDataSetChanged();
                }
                break;
                case 100017: {
                    dismissLoading();
                    // msg.obj is expected to be an Integer error code, which FriendErrorInfo turns
                    // into the toast text together with alert_search_friend_empty.
                    ToastUtils.showToast(new FriendErrorInfo((Integer) msg.obj, FriendSearchActivity.this).getErrorMessage(R.string.alert_search_friend_empty));
                }
                break;
                case 100005:
                    // The success toast is shown even when no listed row matches; the first row
                    // with the same id gets friend status 2 so the adapter redraws it.
                    ToastUtils.showToast(getResources().getString(R.string.alert_send_friend_apply_success));
                    UserInfo info = (UserInfo) msg.obj;
                    if (results != null) {
                        for (UserInfo u : results) {
                            if (u.getUserId() == info.getUserId()) {
                                u.setFriendStatus(2);
                                break;
                            }
                        }
                    }
                    resultAdapter.notifyDataSetChanged();
                    break;
                case 100021:
                    UserInfo userInfo = (UserInfo) msg.obj;
                    if (results != null && !results.isEmpty() && userInfo != null) {
                        for (UserInfo oldUser : results) {
                            if (oldUser != null && oldUser.getUserId() == userInfo.getUserId()) {
                                // The matching row is replaced by the new object and moved to the
                                // end of the list; breaking right after the change avoids a
                                // ConcurrentModificationException from continuing the for-each
                                // over the modified list.
                                results.remove(oldUser);
                                results.add(userInfo);
                                resultAdapter.setUsers(results);
                                resultAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }

}
