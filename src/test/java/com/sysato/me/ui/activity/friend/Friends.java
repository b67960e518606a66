/*
 * Helpers shared by the friend tests, in three groups. newPhone makes fresh numbers; rowWith,
 * rowsText and texts read a ListView by asking its adapter for new row views; login, http, token
 * and id let a second person act on BackendStandIn directly. befriend ties both sides together:
 * the second person sends the request over HTTP, then the app's FriendManager approves it, and the
 * helper waits until the friend is cached. Because rows are read through getView, the views
 * checked are newly built, not the ones on screen.
 */
package com.sysato.me.ui.activity.friend;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;

import com.sysato.me.account.AccountManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.account.Accounts;


import org.json.JSONObject;

/**
 * For friend tests: phones of this area, rows of the app's lists as their adapters make them, and a
 * second person acting on the backend stand-in by plain HTTP (not through the app).
 */
final class Friends {

    private Friends() {
    }

    /**
     * Eleven digits: the seven-digit prefix plus four random digits padded with zeros. For
     * example, Math.random() of 0.0427 gives 427, formatted as 0427, and the phone 13802450427.
     */
    static String newPhone() {
        return "1380245" + String.format("%04d", (int) (Math.random() * 10000));
    }

    /** The first row of the list that holds a view of the id (headers and footers are skipped), or null. */
    static View rowWith(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build a new view, so the returned row
            // is not one attached to the list.
            View row = list.getAdapter().getView(i, null, list);
            // Rows without a view of that id, such as headers, are passed over.
            if (row != null && row.findViewById(id) != null) {
                return row;
            }
        }
        return null;
    }

    /** The shown texts of the list's rows, a line a row. */
    static String rowsText(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // One line per adapter position, so a caller's contains can match text in any row.
            text.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return text.toString();
    }

    /**
     * Collects visible TextView texts depth first, each followed by a space. A hidden TextView
     * adds nothing, but a hidden ViewGroup is still walked, because only TextViews are checked.
     * Buttons count, since they are TextViews.
     */
    static String texts(View v) {
        if (v instanceof TextView) {
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " " : "";
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    /** Logs the phone in on the stand-in with its SMS code; answers the login's data (user, token). */
    static JSONObject login(String phone) throws Exception {
        // The code is read from BackendStandIn after the verify_code POST, so these two calls must
        // run in this order.
        http("POST", "account/verify_code/", new JSONObject().put("account", phone), null);
        String code = BackendStandIn.lastSmsCode(phone);
        return http("POST", "account/login/", new JSONObject().put("account", phone).put("code", code), null)
                .getJSONObject("data");
    }

    /** A request to https://api.backend.example:8443/PATH as the token's user; answers the reply. */
    static JSONObject http(String method, String path, JSONObject body, String token) throws Exception {
        // The given token is passed to every call; login passes null because it has no token yet.
        return BackendStandIn.request(method, "https://api.backend.example:8443/" + path, body, token);
    }

    /**
     * The other (logged in by login) asks the app's signed-in user, who approves through FriendManager as
     * the new-friend list's button does; answers the friend as the app keeps it.
     */
    static UserInfo befriend(final JSONObject other) throws Exception {
        // status=1, sent with the other person's token, makes the request go from the other person
        // to the signed-in user, so the app must be signed in before this call.
        http("POST", "friend/?status=1", new JSONObject().put("friend", AccountManager.getInstance().getUserId())
                .put("comment", ""), token(other));
        final FriendManager friendManager = FriendManager.getInstance();
        // A UserInfo holding only the user id is what is handed to addPendingFriend.
        UserInfo asking = new UserInfo();
        asking.setUserId(id(other));
        friendManager.addPendingFriend(asking);
        // Fails the test with an AssertionError if the friend never appears in FriendManager
        // within Accounts.await's wait.
        if (!Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() throws Exception {
                return friendManager.getUserInfo(id(other)) != null;
            }
        })) {
            throw new AssertionError("not friends with " + id(other));
        }
        return friendManager.getUserInfo(id(other));
    }

    static String token(JSONObject login) throws Exception {
        // token and id read the data object that login returns, at token.access_token and user.id.
        return login.getJSONObject("token").getString("access_token");
    }

    static long id(JSONObject login) throws Exception {
        return login.getJSONObject("user").getLong("id");
    }
}
