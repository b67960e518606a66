/*
 * Sets up two accounts directly on the backend, and the first one creates a group with the second
 * user as its member. That user then signs in through the app and opens SetPermissionActivity with
 * an empty list of choices. The test waits for the rows to load, checks their order and names,
 * clicks two of them and reads back what the screen returns. leave() logs out after each test and
 * waits until AccountManager reports it.
 */
package com.sysato.me.ui.activity.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.model.response.PermissionGroup;
import com.sysato.me.ui.activity.account.Accounts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Who may see an activity or a post (SetPermissionActivity): the choices GroupManager loads from the stand-in
 * (friend/group/), and the rule that 仅自己可见 stands alone.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SetPermissionActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void leave() throws Exception {
        // Polls after logout so the next test only starts once AccountManager reports no session.
        AccountManager.getInstance().logout();
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return !AccountManager.getInstance().isLoggedIn();
            }
        });
    }

    /** Logs the phone in on the stand-in outside the app; its user id and token. */
    private static JSONObject login(String phone) throws Exception {
        // Requests an SMS code and logs in with the last code recorded for the phone; the returned
        // data object holds the user and the token, as the test reads them.
        BackendStandIn.request("POST", "https://api.backend.example:8443/account/verify_code/",
                new JSONObject().put("account", phone), null);
        return BackendStandIn.request("POST", "https://api.backend.example:8443/account/login/", new JSONObject()
                .put("account", phone).put("code", BackendStandIn.lastSmsCode(phone)), null).getJSONObject("data");
    }

    @Test
    public void choicesAreTheFixedOnesThenMyGroupsAndOnlyMeStandsAlone() throws Exception {
        JSONObject owner = login(Accounts.newPhone());
        String phone = Accounts.newPhone();
        // Only the member's id is taken from this login; the app session comes from signIn below.
        long myId = login(phone).getJSONObject("user").getLong("id");
        // The owner, not the signed-in user, creates the group and puts the user in it, so the
        // group reaches the screen through membership alone.
        BackendStandIn.request("POST", "https://server.example:8443/group/", new JSONObject().put("group_type", "0")
                .put("group_name", "登山队").put("members", new JSONArray().put(myId)),
                owner.getJSONObject("token").getString("access_token"));
        Accounts.signIn(phone);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), SetPermissionActivity.class)
                .putExtra("permissions", new ArrayList<PermissionGroup>());
        final SetPermissionActivity screen = Robolectric.buildActivity(SetPermissionActivity.class, open).setup().get();
        final ListView rows = (ListView) screen.findViewById(R.id.set_permission_lv);
        // Four rows: the three fixed choices followed by the user's one group.
        assertTrue("the choices were not loaded", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return rows.getAdapter().getCount() == 4;
            }
        }));
        String[] names = {"公开", "好友可见", "仅自己可见", "登山队"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((PermissionGroup) rows.getAdapter().getItem(i)).getGroup_name());
        }

        // 仅自己可见 drops the default 公开; the group then drops 仅自己可见
        rows.performItemClick(null, 2, 2);
        // Clicks go by position: 2 is 仅自己可见 and 3 is the group, per the names checked above.
        rows.performItemClick(null, 3, 3);
        screen.findViewById(R.id.set_permission_done_btn).performClick();
        // The done button sets result code 8101 and returns the picked choices under permissions;
        // only the group is left, with the chat-group type.
        assertEquals(8101, shadowOf(screen).getResultCode());
        ArrayList<PermissionGroup> picked = (ArrayList<PermissionGroup>) shadowOf(screen).getResultIntent()
                .getSerializableExtra("permissions");
        assertEquals(1, picked.size());
        assertEquals("登山队", picked.get(0).getGroup_name());
        assertEquals(PermissionGroup.Type.CHAT_GROUP_PERMISSION, picked.get(0).getType());
    }
}
