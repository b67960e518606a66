/*
 * Checks FriendSelectActivity opened with action_type 3. After two friends are made through
 * Friends.befriend, it waits for the second friend's nickname and checks that the done button is
 * off while nothing is picked. It then picks that friend's row by item click and reads the
 * activity's result. The result code 7101 and the chat_type 0 extra are what the test expects for
 * a single pick, with the picked friend as a UserInfo under chat_peer.
 */
package com.sysato.me.ui.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.account.Accounts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * F8 against the backend stand-in: FriendSelectActivity (as the group list opens it) lists the friends; one
 * picked friend comes back as the peer of a one-to-one chat.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FriendSelectActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() throws Exception {
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    @Test
    public void onePickedFriendComesBackAsTheChatPeer() throws Exception {
        Accounts.signIn(Friends.newPhone());
        JSONObject first = Friends.login(Friends.newPhone());
        JSONObject second = Friends.login(Friends.newPhone());
        // befriend follows signIn because each request targets the app's current user.
        Friends.befriend(first);
        Friends.befriend(second);
        final String secondName = second.getJSONObject("user").getString("nickname");

        FriendSelectActivity select = Robolectric.buildActivity(FriendSelectActivity.class,
                new Intent().putExtra("action_type", 3)).setup().get();
        final ListView list = (ListView) select.findViewById(R.id.select_friend_listview);
        assertTrue("the friends are not listed", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() throws Exception {
                return Friends.rowsText(list).contains(secondName);
            }
        }));
        Button done = (Button) select.findViewById(R.id.select_friend_done_btn);
        // With nothing picked, done must be disabled.
        assertFalse(done.isEnabled());

        // Scans every adapter position and keeps the last one whose visible texts contain the
        // name. row stays -1 only if none match, which the earlier wait rules out.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Friends.texts(list.getAdapter().getView(i, null, list)).contains(secondName)) {
                row = i;
            }
        }
        // A null view is passed; the click listener gets only the position and the adapter's item
        // id.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        assertTrue(done.isEnabled());
        done.performClick();

        // These are checked at once after the click, without polling.
        assertTrue(select.isFinishing());
        assertEquals(7101, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(0, result.getIntExtra("chat_type", -1));
        // The peer's id must equal the id from the second person's login, not the first's.
        assertEquals(Friends.id(second), ((UserInfo) result.getSerializableExtra("chat_peer")).getUserId());
    }
}
