/*
 * Edits one text field, either a group's name or the user's alias inside a group, with the intent
 * action choosing which. onCreate reads the action and a serialized GroupInfo or GroupMemberInfo
 * from the intent extras, or after recreation from the saved state, and finishes when the object
 * is missing; onSaveInstanceState writes the same keys back. saveInput trims the text and copies
 * it into whichever object the action selected. confirmEdit returns an edited group name at once
 * with RESULT_OK, but hands an alias to GroupManager and waits. The handler registered with the
 * manager in onCreate and removed in onDestroy receives that outcome.
 */
package com.sysato.me.ui.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.ui.activity.common2.GenericErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.util.ToastUtils;

public class GroupFieldUpdateActivity extends WZActivity implements View.OnClickListener {
    private static final String TAG = GroupFieldUpdateActivity.class.getSimpleName();
    /**
     * The action is not stored by the superclass, so it is saved under this key and read back in
     * onCreate when the activity is recreated without intent extras.
     */
    private static final String ACTION_KEY = TAG + ".action";

    private TextView titleView;
    private BytesLimitEditText editText;
    private ImageView clearBtn;

    /**
     * Set only for the nickname action; groupInfo is set only for the group-name action, so
     * exactly one of them is non-null after a successful onCreate.
     */
    private GroupMemberInfo memberInfo;
    private GroupInfo groupInfo;

    private String action;
    private GroupManager dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_field_update);

        dataManager = GroupManager.getInstance();
        // Registered before any early finish, so the removeListener call in onDestroy always has a
        // matching registration.
        dataManager.addListener(messageHandler);

        Bundle data = getIntent().getExtras();

        // Without intent extras the action and data come from the saved state
        if (null == data && null != savedInstanceState) {
            // The saved bundle stands in for the extras so the same "group_info" and "member_info"
            // keys are read below.
            action = savedInstanceState.getString(ACTION_KEY);
            data = savedInstanceState;
        } else {
            action = getIntent().getAction();
        }

        if (null == data) {
            finish();
        } else {
            if (action.equals("com.sysato.me.ui.activity.group.UPDATE_GROUP_NAME_INTRACIRCLE_MARKET")) {

                groupInfo = (GroupInfo)data.getSerializable("group_info");
                if (null == groupInfo) {
                    finish();
                    return;
                }

            } else if (action.equals("com.sysato.me.ui.activity.group.UPDATE_GROUP_NICK_NAME_INTRACIRCLE_MARKET")) {

                memberInfo = (GroupMemberInfo)data.getSerializable("member_info");
                if (null == memberInfo) {
                    finish();
                    return;
                }

            } else {
                finish();
                return;
            }

            // Views must be bound first, because populateFields writes into titleView and
            // editText.
            clearLoadingState();
            populateFields();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The action is written first so onCreate can pick the right key when it restores this
        // bundle.
        outState.putString(ACTION_KEY, action);

        if (action.equals("com.sysato.me.ui.activity.group.UPDATE_GROUP_NAME_INTRACIRCLE_MARKET")) {
            outState.putSerializable("group_info", groupInfo);
        } else if (action.equals("com.sysato.me.ui.activity.group.UPDATE_GROUP_NICK_NAME_INTRACIRCLE_MARKET")) {
            outState.putSerializable("member_info", memberInfo);
        }
    }

    @Override
    protected void onDestroy() {
        dataManager.removeListener(messageHandler);

        super.onDestroy();
    }

    private void clearLoadingState() {
        LinearLayout contentView = (LinearLayout)findViewById(R.id.group_field_update_layout);
        // Touching the surrounding layout commits the trimmed text into the model and hides the
        // keyboard; returning false lets the touch continue to be dispatched normally.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                saveInput();
                return false;
            }
        });

        ((Button)findViewById(R.id.group_field_update_back_btn)).setOnClickListener(this);

        titleView = (TextView)findViewById(R.id.group_field_update_title_tv);

        ((Button)findViewById(R.id.group_field_update_done_btn)).setOnClickListener(this);

        clearBtn = (ImageView)findViewById(R.id.group_field_update_clear_field_btn);
        clearBtn.setOnClickListener(this);

        editText = (BytesLimitEditText)findViewById(R.id.group_field_update_text);
    }

    private void saveInput() {
        // Leading and trailing spaces are dropped: "  abc " becomes "abc", the field is rewritten
        // and the cursor is moved to its end.
        String inputed = editText.getText().toString().trim();

        // The field is only rewritten when trimming removed characters, so the cursor is left
        // alone otherwise.
        if (inputed.length() != editText.length()) {
            editText.setText(inputed);
            editText.setSelection(editText.length());
        }

        if (action.equals("com.sysato.me.ui.activity.group.UPDATE_GROUP_NAME_INTRACIRCLE_MARKET")) {
            groupInfo.setName(inputed);
        } else if (action.equals("com.sysato.me.ui.activity.group.UPDATE_GROUP_NICK_NAME_INTRACIRCLE_MARKET")) {
            memberInfo.setAlias(inputed);
        }
        // Focus is moved to the title so the edit field loses it before the keyboard is hidden.
        titleView.clearFocus();
        titleView.requestFocus();
        hideKeyboard();
    }

    private void populateFields() {
        if (action.equals("com.sysato.me.ui.activity.group.UPDATE_GROUP_NAME_INTRACIRCLE_MARKET")) {
            titleView.setText(R.string.group_detail_group_name_text);
            editText.setText(groupInfo.getName());
            // The limit is in bytes: 30*3 = 90 for a group name and 12*3 = 36 for an alias,
            // enforced by BytesLimitEditText.
            editText.setMaxBytes(30*3);
        } else if (action.equals("com.sysato.me.ui.activity.group.UPDATE_GROUP_NICK_NAME_INTRACIRCLE_MARKET")) {
            titleView.setText(R.string.group_detail_group_nick_name);
            editText.setText(memberInfo.getAlias());
            editText.setMaxBytes(12 * 3);
        }

        // The cursor is placed after the existing text before focus is requested.
        editText.setSelection(editText.length());
        editText.clearFocus();
        editText.requestFocus();
    }

    private void submitAlias() {
        // The loading indicator stays up until messageHandler receives 400020 or 400021 for this
        // update.
        showLoading();
        dataManager.updateMemberInfo(memberInfo);
    }

    private void confirmEdit() {
        // Committing first ensures the object sent or returned holds the trimmed text.
        saveInput();

        if (action.equals("com.sysato.me.ui.activity.group.UPDATE_GROUP_NAME_INTRACIRCLE_MARKET")) {
            editText.setText(groupInfo.getName());
            Intent data = new Intent();
            data.putExtra("group_info", groupInfo);
            setResult(RESULT_OK, data);

            finish();
        } else if (action.equals("com.sysato.me.ui.activity.group.UPDATE_GROUP_NICK_NAME_INTRACIRCLE_MARKET")) {
            // For an alias the screen stays open; it closes only when the manager reports code
            // 400020.
            submitAlias();
        }
    }

    private void cancelEdit() {
        // No data intent is attached, so changes that saveInput already made to the object are not
        // passed back.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the edit; every key, Back or not, returns true, so the default key handling
        // never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelEdit();
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_field_update_back_btn:
                cancelEdit();
                break;

            case R.id.group_field_update_done_btn:
                confirmEdit();
                break;

            case R.id.group_field_update_clear_field_btn:
                editText.setText("");
                // The field is made focusable again before focusEditText is asked to focus it.
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                focusEditText(editText);
                break;

            default:
                break;
        }
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleResult(msg);
        }
    };

    public void handleResult(Message msg) {
        switch (msg.what) {

            // Code 400020 dismisses the loading indicator and closes without calling setResult.
            case 400020:
                dismissLoading();
                finish();
                break;

            // Code 400021 keeps the screen open and shows a toast only when the failed member's id
            // matches this screen's member, so failures for other members reported to the same
            // listener are ignored.
            case 400021:
                dismissLoading();

                if (msg.obj instanceof Bundle) {
                    Bundle info = (Bundle) msg.obj;

                    GroupMemberInfo updateInfo = (GroupMemberInfo) info.getSerializable("group_member_info");

                    if ((memberInfo != null) && (updateInfo != null) && updateInfo.getId() == memberInfo.getId()) {
                        int errorCode = info.getInt("group_errorCode");

                        // The error code and the alias-failure string are both handed over, and
                        // the resulting message is shown as the toast text.
                        GenericErrorInfo errorInfo = new GenericErrorInfo(errorCode, this);
                        ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_info_update_group_alias_failed));
                    }
                }

                break;

            default:
                break;
        }
    }
}
