/*
 * Handles an incoming link URI: it parses the URI's query string with UrlUtils.parseQuery, always
 * routes to LoginActivity, and attaches extras that describe what the link points at so the next
 * screen can open it. A "get/publish/detail" link with both cid and code becomes a CheckinOutOfApp
 * under share_checkin_info; without them it becomes share_publish_id. A "get/group/detail" link
 * yields share_group_id. The activity shows nothing itself and finishes right after starting the
 * next screen.
 */
package com.sysato.me.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sysato.me.model.vo.CheckinOutOfApp;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.UrlUtils;
import com.sysato.me.util.log.LogManager;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/*****************************************************
 * <p/>QScheme处理引擎<br/>
 ******************************************************/
public class SchemeActivity extends WZActivity {

    private static final String logTag = SchemeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All the work happens in onCreate, and the activity finishes within this call.
        this.clearLoadingState();
    }

    private void clearLoadingState() {
        Intent startIntent;
        Uri uri = this.getIntent().getData();
        if (uri != null) {
            String scheme = uri.toString();
            Map<String, String> queryParams = null;
            try {
                queryParams = UrlUtils.parseQuery(scheme);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            startIntent = new Intent(this, LoginActivity.class);
            // Without a non-empty id, no extras are attached and LoginActivity starts plain.
            String id = queryParams.get("id");
            if (!TextUtils.isEmpty(id)) {
                // Path matching ignores case because the whole URI is lower-cased first; the
                // check-in case needs id, cid and code all present.
                if (scheme.toLowerCase().contains("get/publish/detail")) {
                    String checkinId = queryParams.get("cid");
                    String checkinCode = queryParams.get("code");
                    if (!TextUtils.isEmpty(checkinId) && !TextUtils.isEmpty(checkinCode)) {
                        CheckinOutOfApp checkinInfo = new CheckinOutOfApp();
                        try {
                            // Long.valueOf throws for a non-numeric id or cid (for example
                            // cid=abc). The exception is logged and share_checkin_info is left
                            // off, so the link opens only the login screen.
                            checkinInfo.activityId = Long.valueOf(id);
                            checkinInfo.checkinId = Long.valueOf(checkinId);
                            checkinInfo.checkinCode = checkinCode;
                            startIntent.putExtra("share_checkin_info", checkinInfo);
                        } catch (Exception e) {
                            LogManager.logException(logTag, e);
                        }
                    } else {
                        startIntent.putExtra("share_publish_id", id);
                    }
                } else if (scheme.toLowerCase().contains("get/group/detail")) {
                    startIntent.putExtra("share_group_id", id);
                }
            }

            this.startActivity(startIntent);
        }

        // Runs whether or not a URI was present, so a launch without data just closes.
        this.finish();
    }
}
