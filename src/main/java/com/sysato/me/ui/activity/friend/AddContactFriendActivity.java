/*
 * Matches the phone's address book against the friend service and lets the user search, befriend
 * or approve the matched people. loadSystemContacts reads contacts on a worker thread, drops
 * repeated phone numbers and passes the rest to FriendManager.importContactFriend. Answers come
 * back as Messages to messageHandler, which is registered in onCreate and removed in onDestroy.
 * matchContacts holds the full matched list, and filteredContacts is the list object the adapter
 * shows, which filterContacts refills as the search text changes. Adapter actions go through
 * onAddFriend and onApprove, and their outcomes also arrive in handleResult.
 */
package com.sysato.me.ui.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.Contact;
import com.sysato.me.model.vo.MatchContact;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.adapter.MatchContactAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.contacts.ContactsLoader;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddContactFriendActivity extends WZActivity implements OnClickListener,
                                                                    OnItemClickListener,
                                                                    MatchContactAdapter.MatchContactListener {

    private static final String TAG = AddContactFriendActivity.class.getSimpleName();

    private TextView titleView;
    private EditText searchEdit;
    private View clearButton;
    private StickyListHeadersListView listView;
    private MatchContactAdapter contactAdapter;

    private ArrayList<MatchContact> matchContacts;
    private ArrayList<MatchContact> filteredContacts;

    /**
     * Created without a Looper argument while the activity is constructed, so messages are handled
     * on the main thread, where the adapter may be updated.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleResult(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_system_contact);

        // Registered before the first load starts, so the load's messages have a receiver.
        FriendManager.getInstance().addListener(messageHandler);

        clearLoadingState();

        initList();

        if (shouldLoadCache()) {
            onSearchCleared();
            loadSystemContacts();
        } else {
            loadSystemContacts();
        }
    }

    @Override
    protected void onDestroy() {
        FriendManager.getInstance().removeListener(messageHandler);

        super.onDestroy();
    }

    /**
     * 初始化视图组件.
     */
    private void clearLoadingState() {
        ((Button) findViewById(R.id.add_system_contact_back_btn)).setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.add_system_contact_title);
        // Clearing focus and then requesting it on the title keeps the search field from holding
        // focus when the screen opens.
        titleView.clearFocus();
        titleView.requestFocus();

        searchEdit = (EditText) findViewById(R.id.quick_search_editview);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every edit, including the empty text set by the clear button,
                // which restores the full list.
                filterContacts(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // clearButton is assigned below. This listener runs only on later focus changes,
                // by which time the field is set.
                clearButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        clearButton = findViewById(R.id.quick_search_editview_clear);
        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                searchEdit.clearFocus();
                searchEdit.requestFocus();
            }
        });

        listView = (StickyListHeadersListView) findViewById(R.id.add_system_contact_list);
    }

    private void initList() {
        matchContacts = new ArrayList<MatchContact>();
        filteredContacts = new ArrayList<MatchContact>();
        // The adapter keeps this exact list object. filteredContacts must only be cleared and
        // refilled, never replaced with a new list, or the adapter would stop seeing updates.
        contactAdapter = new MatchContactAdapter(this, filteredContacts);
        contactAdapter.setListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(contactAdapter);
        listView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetSearchFocus();
                // Returning false leaves the touch to the list, so scrolling and item clicks still
                // work after the keyboard is hidden.
                return false;
            }
        });
    }

    private void resetSearchFocus() {
        // Acts only while the search field has focus. Focus moves back to the title, so the field
        // stops editing.
        if (searchEdit.isFocused()) {
            hideKeyboard();

            titleView.clearFocus();
            titleView.requestFocus();
        }
    }

    private void filterContacts(String param) {
        if (!TextUtils.isEmpty(param)) {
            synchronized (matchContacts) {
                ArrayList<MatchContact> filterResult = new ArrayList<MatchContact>();
                for (MatchContact contact : matchContacts) {
                    // Matching is a case-sensitive substring test on either name. For example, the
                    // text Li keeps a contact named Li Lei but not one named li lei.
                    if(contact.getPhoneName().contains(param)
                            || contact.getUserInfo().getDisplayName().contains(param)) {
                        filterResult.add(contact);
                    }
                }
                // Results are collected first and then copied into the adapter's list in one step
                // before the adapter is notified.
                filteredContacts.clear();
                filteredContacts.addAll(filterResult);
                contactAdapter.notifyDataSetChanged();
            }
        } else {
            // Empty text shows every matched contact again.
            filteredContacts.clear();
            filteredContacts.addAll(matchContacts);
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
        case R.id.add_system_contact_back_btn:
            finish();
            break;

        default:
            break;
        }
    }

    private void onSearchCleared() {

    }

    private void loadSystemContacts() {
        // The loading indicator is dismissed in handleResult when the match result or the failure
        // message arrives.
        showLoading();
        new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<Contact> contacts = ContactsLoader.loadContacts(AddContactFriendActivity.this);
                LogManager.info(TAG, "Contact count: " + contacts.size());
                ArrayList<Contact> duplicateContacts = new ArrayList<Contact>();
                HashMap<String, Contact> contactDict = new HashMap<String, Contact>();
                // The first contact seen for each phone number is kept in contactDict, and later
                // ones are collected as duplicates. For example, phones A, B, A leave two
                // contacts, and the two logs show 3 and then 2.
                for (Contact contact : contacts) {
                    if (!contactDict.containsKey(contact.getPhone())) {
                        contactDict.put(contact.getPhone(), contact);
                    } else {
                        duplicateContacts.add(contact);
                    }
                }

                for(Contact contact : duplicateContacts) {
                    // Removal happens after the loop, because removing from contacts while
                    // iterating over it would throw ConcurrentModificationException.
                    contacts.remove(contact);
                }

                LogManager.info(TAG, "Contact count: " + contacts.size());
                FriendManager.getInstance().importContactFriend(contacts);
            }
        }).start();
    }

    private boolean shouldLoadCache() {
        return false;
    }

    private void handleResult(Message msg) {
        switch (msg.what) {
        case 100022: // 匹配的联系人加载完成
            dismissLoading();
            // The result replaces both lists, so any search text typed before it arrived is not
            // applied until the text changes again.
            ArrayList<MatchContact> result = (ArrayList<MatchContact>) msg.obj;
            matchContacts.clear();
            matchContacts.addAll(result);
            filteredContacts.clear();
            filteredContacts.addAll(result);
            contactAdapter.notifyDataSetChanged();
            break;

        case 100023: // 匹配的联系人加载失败
            dismissLoading();
            // A toast is shown only for that one Integer code. Other failures just end the loading
            // state.
            if (msg.obj instanceof Integer && ((Integer) msg.obj) == 20000001) {
                ToastUtils.showToast(R.string.common_no_internet);
            }
            break;

        case 100005: // 添加好友完成
            UserInfo userInfo = (UserInfo) msg.obj;
            // Updates, in place, the first matched contact with the same user id, then refreshes
            // the list. This case leaves the loading indicator as it is.
            for(MatchContact contact : matchContacts) {
                if(contact.getUserInfo().getUserId() == userInfo.getUserId()) {
                    contact.getUserInfo().setFriendStatus(2);
                    break;
                }
            }
            contactAdapter.notifyDataSetChanged();
            break;

        case 100007: // 同意好友请求完成
            dismissLoading();
            ToastUtils.showToast(getString(R.string.alert_friend_approve_success));
            UserInfo user = (UserInfo) msg.obj;
            for(MatchContact contact : matchContacts) {
                if(contact.getUserInfo().getUserId() == user.getUserId()) {
                    contact.getUserInfo().setFriendStatus(0);
                    break;
                }
            }
            contactAdapter.notifyDataSetChanged();
            break;

        case 100008: // 同意好友请求失败
            dismissLoading();
            ToastUtils.showToast(getString(R.string.alert_request_failed));
            break;
        }
    }

    @Override
    public void onAddFriend(UserInfo userInfo) {
        // Opens the verify screen through an implicit action string rather than by class, with the
        // user passed as an extra.
        Intent intent = new Intent("com.sysato.me.ui.activity.FRIENDVERIFY_INTRACIRCLE_MARKET");
        intent.putExtra("friend_verify", userInfo);
        startActivity(intent);
    }

    @Override
    public void onApprove(UserInfo userInfo) {
        showLoading();
        // The loading indicator shown here is dismissed by the approve success or failure message
        // in handleResult.
        FriendManager.getInstance().addPendingFriend(userInfo);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or beyond the size of the filtered list are ignored, so only real contact
        // rows open FriendInfoActivity.
        if(position < filteredContacts.size()) {
            UserInfo userInfo = filteredContacts.get(position).getUserInfo();
            Intent intent = new Intent(this, FriendInfoActivity.class);
            intent.putExtra("user_info", userInfo);
            startActivity(intent);
        }
    }
}
