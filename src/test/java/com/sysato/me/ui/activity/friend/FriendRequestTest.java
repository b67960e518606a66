/*
 * Walks the friend request flow across two app sessions. ask searches a phone on
 * FriendSearchActivity and clicks the add button of the single result. It then builds
 * FriendVerifyActivity from the intent that click started and sends the comment. The first test
 * then clears the session, signs in as the asked user, approves the listed request and polls
 * MyFriendActivity for the asker's default nickname. The second test checks the search rules and a
 * repeated request. Every answer from the server is observed by polling, either for a screen
 * finishing or for the latest toast.
 */
package com.sysato.me.ui.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.account.Accounts;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/**
 * F2, F3, F1 against the backend stand-in: A finds B by phone and asks to be friends, B approves in the new
 * friends list and then has A in the friend list; and the rules they rest on: a search needs a phone number,
 * and asking a friend again is refused.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FriendRequestTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() throws Exception {
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    /**
     * Waits until the latest toast equals expected, then returns the latest toast whatever the
     * wait's result. On a timeout the caller's assertEquals therefore reports the text actually
     * shown, or null, instead of a bare false.
     */
    private static String toastAfter(final String expected) throws Exception {
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** On FriendSearchActivity, searches the phone and asks its user with the comment; answers the verify screen. */
    private static FriendVerifyActivity ask(String phone, String comment) throws Exception {
        // A new search screen is built on every call, so earlier results never count toward the
        // one row expected.
        final FriendSearchActivity search = Robolectric.buildActivity(FriendSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_friend_edit)).setText(phone);
        search.findViewById(R.id.friend_search_btn).performClick();
        final ListView results = (ListView) search.findViewById(R.id.friend_finded_lv);
        assertTrue("no search result", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // Exactly one result is expected, because each phone belongs to one user.
                return results.getAdapter().getCount() == 1;
            }
        }));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // rowWith finds the row by the add button's id; the click goes to that button, not to the
        // row.
        Friends.rowWith(results, R.id.item_search_friend_add).findViewById(R.id.item_search_friend_add).performClick();
        Intent verify = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the add button opened nothing", verify);
        // The verify screen is built by hand from the recorded intent, because Robolectric records
        // the start but does not launch the activity.
        final FriendVerifyActivity activity = Robolectric.buildActivity(FriendVerifyActivity.class, verify).setup().get();
        ((EditText) activity.findViewById(R.id.verify_friend_edit)).setText(comment);
        activity.findViewById(R.id.friend_verify_send_btn).performClick();
        // The activity is returned right after the send, so each caller decides what to wait for.
        return activity;
    }

    @Test
    public void askedUserApprovesAndBothAreFriends() throws Exception {
        String a = Friends.newPhone();
        String b = Friends.newPhone();
        Accounts.register(b, "secret1");
        Accounts.signIn(a);
        final FriendVerifyActivity verify = ask(b, "我是A");
        assertTrue("the request was not sent", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return verify.isFinishing();
            }
        }));
        // The session is cleared so the app can sign in as B next.
        AccountManager.getInstance().clearSessionData();

        Accounts.signIn(b);
        FriendsNewActivity news = Robolectric.buildActivity(FriendsNewActivity.class).setup().get();
        final ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                news.findViewById(R.id.new_friend_pull_refresh_list)).getRefreshableView();
        assertTrue("A's request is not listed", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return Friends.rowWith(list, R.id.new_friend_name) != null;
            }
        }));
        View request = Friends.rowWith(list, R.id.new_friend_name);
        // The default nickname is 用户 plus the phone's last four digits. For a of 13802450427,
        // substring(7) gives 0427, so aName is 用户0427.
        String aName = "用户" + a.substring(7);
        assertEquals(aName, ((TextView) request.findViewById(R.id.new_friend_name)).getText().toString());
        assertEquals("我是A", ((TextView) request.findViewById(R.id.new_friend_comment)).getText().toString());
        // The approve button must be visible for a request that has not yet been answered.
        assertEquals(View.VISIBLE, request.findViewById(R.id.new_friend_approve_btn).getVisibility());
        request.findViewById(R.id.new_friend_approve_btn).performClick();
        assertEquals("已添加为好友", toastAfter("已添加为好友"));

        MyFriendActivity friends = Robolectric.buildActivity(MyFriendActivity.class).setup().get();
        final ListView friendList = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView)
                friends.findViewById(R.id.my_friend_list_view)).getWrappedList();
        // A one-element array lets the anonymous Condition store the last rows text it read.
        final String[] shown = new String[1];
        assertTrue("A is not in B's friend list", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                shown[0] = Friends.rowsText(friendList);
                return shown[0].contains(aName);
            }
        }));
    }

    @Test
    public void searchNeedsAPhoneNumberAndAFriendCannotBeAskedAgain() throws Exception {
        String a = Friends.newPhone();
        String b = Friends.newPhone();
        Accounts.register(b, "secret1");
        Accounts.signIn(a);

        // an empty or short keyword: the search button stays off, and the keyboard's search says so
        FriendSearchActivity search = Robolectric.buildActivity(FriendSearchActivity.class).setup().get();
        EditText edit = (EditText) search.findViewById(R.id.search_friend_edit);
        // Four digits are too short for a phone number, so the search button must be disabled.
        edit.setText("1380");
        assertFalse(search.findViewById(R.id.friend_search_btn).isEnabled());
        edit.setText("");
        // With an empty field, the keyboard's done action still tries a search, and it is answered
        // by the wrong-number toast.
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        // a number nobody has
        edit.setText("13802449999");
        search.findViewById(R.id.friend_search_btn).performClick();
        assertEquals("没有找到该用户", toastAfter("没有找到该用户"));

        // B asks A back after A's request: they are friends; asking again fails and the screen stays
        final FriendVerifyActivity first = ask(b, "");
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return first.isFinishing();
            }
        });
        AccountManager.getInstance().clearSessionData();
        Accounts.signIn(b);
        // B's own request to A, sent while A's request is pending, finishes its screen just like a
        // normal request.
        final FriendVerifyActivity back = ask(a, "");
        assertTrue(Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return back.isFinishing();
            }
        }));
        // the same verify screen once more (as from a search made before they were friends)
        ShadowToast.reset();
        FriendVerifyActivity again = Robolectric.buildActivity(FriendVerifyActivity.class, back.getIntent()).setup().get();
        again.findViewById(R.id.friend_verify_send_btn).performClick();
        assertEquals("请求失败，请稍后重试", toastAfter("请求失败，请稍后重试"));
        // On failure the verify screen must not finish.
        assertFalse(again.isFinishing());
        // Runs what is still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
