/*
 * Drives the friend screens for a pair of fresh users. Friends.befriend makes the other user the
 * signed-in user's friend, and MyFriendActivity stays open while FriendUpdateActivity and
 * FriendInfoMoreActivity act on the same FriendManager data. The open list is polled through shows
 * to see each change arrive. Server state is checked by direct HTTP with either user's token after
 * the screens finish. A second test checks that whitespace typed into the quick search leaves the
 * list's header count unchanged.
 */
package com.sysato.me.ui.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.config.AppSettings;
import com.sysato.me.data.user.FriendManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * F5 against the backend stand-in: a friend's alias set on FriendUpdateActivity shows in the friend list;
 * deleting the friend on FriendInfoMoreActivity takes each out of the other's list (and the open list drops
 * its last friend).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FriendProfileTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() throws Exception {
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    /** Whether the list of MyFriendActivity comes to show the text (or, shown false, not to show it). */
    private static boolean shows(MyFriendActivity friends, final String text, final boolean shown) throws Exception {
        // The wrapped ListView is looked up once; the condition rereads its rows on every poll.
        // The method answers false if the wait ends before the condition holds.
        final ListView list = ((StickyListHeadersListView) friends.findViewById(R.id.my_friend_list_view)).getWrappedList();
        return Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // Comparing contains with shown lets the same poll wait for text to appear (true)
                // or to vanish (false).
                return Friends.rowsText(list).contains(text) == shown;
            }
        });
    }

    @Test
    public void aliasShowsInTheListAndDeletingEndsBothSides() throws Exception {
        String me = Friends.newPhone();
        final JSONObject other = Friends.login(Friends.newPhone());
        Accounts.signIn(me);
        String otherName = other.getJSONObject("user").getString("nickname");
        final FriendManager friendManager = FriendManager.getInstance();
        // befriend needs the app signed in first, because it sends the request to AccountManager's
        // current user id.
        Friends.befriend(other);
        MyFriendActivity friends = Robolectric.buildActivity(MyFriendActivity.class).setup().get();
        assertTrue(shows(friends, otherName, true));

        // alias
        UserInfo friend = friendManager.getUserInfo(Friends.id(other));
        final FriendUpdateActivity update = Robolectric.buildActivity(FriendUpdateActivity.class,
                new Intent().putExtra("user_info", friend)).setup().get();
        ((EditText) update.findViewById(R.id.friend_update_alias_edit_text)).setText("老同学");
        update.findViewById(R.id.friend_update_done_btn).performClick();
        // The done button saves through the server; the screen finishing is the sign that the save
        // was answered.
        assertTrue("the alias was not saved", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return update.isFinishing();
            }
        }));
        assertEquals("备注已保存", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(friends, "老同学", true));
        // Index 0 is only right because me, a fresh number, has exactly one friend in the status=0
        // list.
        assertEquals("老同学", Friends.http("GET", "friend/?status=0&page_size=100", null, AppSettings.getInstance()
                .getAuthInfo().getAccessToken()).getJSONArray("data").getJSONObject(0).getString("alias"));

        // delete, confirmed in the dialog
        final FriendInfoMoreActivity more = Robolectric.buildActivity(FriendInfoMoreActivity.class,
                new Intent().putExtra("user_info", friendManager.getUserInfo(Friends.id(other)))).setup().get();
        // The delete button only asks; the left button of the latest dialog confirms the deletion.
        more.findViewById(R.id.friend_profile_more_delete_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no confirmation", dialog);
        dialog.findViewById(R.id.wz_alert_dialog_left_btn).performClick();
        assertTrue("the friend was not deleted", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return more.isFinishing();
            }
        }));
        // the open friend list drops its last friend
        assertTrue(shows(friends, "老同学", false));
        // The other user's own list, read with its token, must be empty, so the deletion ended the
        // friendship on both sides.
        assertEquals(0, Friends.http("GET", "friend/?status=0&page_size=100", null, Friends.token(other))
                .getJSONArray("data").length());
    }

    @Test
    public void spacesInTheSearchBoxLeaveTheFriendListAsItIs() throws Exception {
        Accounts.signIn(Friends.newPhone());
        JSONObject other = Friends.login(Friends.newPhone());
        Friends.befriend(other);
        MyFriendActivity friends = Robolectric.buildActivity(MyFriendActivity.class).setup().get();
        assertTrue(shows(friends, other.getJSONObject("user").getString("nickname"), true));
        ListView list = ((StickyListHeadersListView) friends.findViewById(R.id.my_friend_list_view)).getWrappedList();
        // The header count before typing is the baseline; typing only spaces must not add another
        // header row.
        int headers = list.getHeaderViewsCount();

        ((EditText) friends.findViewById(R.id.quick_search_editview)).setText("  ");
        assertEquals("the new-friends row is listed twice", headers, list.getHeaderViewsCount());
    }
}
