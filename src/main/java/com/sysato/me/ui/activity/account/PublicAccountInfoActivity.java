/*
 * Shows the account info text of the UserInfo passed in the "user_info" extra, and closes when the
 * back button is tapped.
 */
package com.sysato.me.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.base.WZActivity;

public class PublicAccountInfoActivity extends WZActivity implements View.OnClickListener {

    private TextView infoText;
    private Button backButton;

    private void initViews() {
        infoText = (TextView)findViewById(R.id.public_account_info_text);

        backButton = (Button)findViewById(R.id.public_account_info_back_btn);
        backButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_account_info);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so the text is applied again each time; if the extras or the user
        // are missing the text is left as set by the layout.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            UserInfo userInfo = (UserInfo)bundle.getSerializable("user_info");
            if (userInfo != null) {
                infoText.setText(userInfo.getAccountInfo());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.public_account_info_back_btn:
            finish();
            break;

        default:
            break;
        }
    }
}
