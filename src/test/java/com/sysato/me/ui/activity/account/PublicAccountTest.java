/*
 * Exercises the public-account screens, each test starting with a fresh sign-in. list unwraps the
 * pull-to-refresh view. rowTexts and rowNamed ask the list's adapter for newly built rows and
 * flatten their visible texts, which waitFor and followedNames poll. The first test follows the
 * newcomer screen's preselected accounts. The second follows one recommended and one searched
 * account, then checks the followed list, the profile fetched for a follower and the introduction,
 * and finally unfollows one.
 */
package com.sysato.me.ui.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.activity.friend.FriendInfoMoreActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A7 and F7 against the backend stand-in and its public accounts: a newcomer leaves the recommended
 * accounts with the preselected three followed; the recommended list, the search and its follow button,
 * the followed list, a followed account's profile (更多, no 关注), its introduction, and unfollowing it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublicAccountTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    /** The answers still out land while signed in, as on a device, where the log-out closes the screens they reach. */
    @After
    public void logOut() throws Exception {
        BackendStandIn.settle();
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    private static String newPhone() {
        // "1380246" plus a zero-padded number from 0 to 9999 always gives 11 digits: a random
        // value of 0.0042 gives 42 and the phone "13802460042". A number drawn again signs in a
        // user already seen.
        return "1380246" + String.format("%04d", (int) (Math.random() * 10000));
    }

    /** The texts of the list's rows holding a view of the id, in order, from the list's own adapter. */
    private static String rowTexts(ListView list, int id) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built anew from the adapter with no view to reuse, so every row counts, not
            // only those on screen, and each one reflects the adapter's current data.
            View row = list.getAdapter().getView(i, null, list);
            // Rows without a view of the id are left out. Each kept row ends with a newline, and
            // split drops the trailing empty piece, so n rows give n pieces.
            if (row != null && row.findViewById(id) != null) {
                s.append(texts(row)).append('\n');
            }
        }
        return s.toString();
    }

    private static String texts(View v) {
        // Only TextViews give text, each visible one followed by a space, and buttons count too as
        // TextViews. A recommended row with its follow button pressed gives "摄影爱好者 摄影技巧、外拍活动和作品分享。
        // 已关注 ", which the follow check matches.
        if (v instanceof TextView) {
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " " : "";
        }
        StringBuilder s = new StringBuilder();
        // Visibility is checked only on TextViews, so a visible TextView inside a hidden group
        // still adds its text.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    private static View rowNamed(ListView list, int id, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Returns the first row holding the id whose flattened text contains the name, or null
            // when no row does.
            if (row != null && row.findViewById(id) != null && texts(row).contains(name)) {
                return row;
            }
        }
        return null;
    }

    private static boolean waitFor(final ListView list, final int id, final String text) throws Exception {
        return Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return rowTexts(list, id).contains(text);
            }
        });
    }

    private static ListView list(android.app.Activity activity, int id) {
        // The screens' lists sit inside PullToRefreshListView, and the rows live in its inner
        // ListView.
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** The names PublicAccountListActivity lists, once it lists the count of them (the follows may still be under way). */
    private static String followedNames(final int count) throws Exception {
        final String[] names = new String[1];
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // A new list screen is built every round, so each round fetches the followed
                // accounts again instead of waiting on one old answer.
                PublicAccountListActivity followed = Robolectric.buildActivity(PublicAccountListActivity.class).setup().get();
                ListView list = list(followed, R.id.public_account_pull_refresh_list);
                // Up to 10 rounds of idle plus a 100 ms sleep let the first rows of this screen
                // appear.
                for (int i = 0; i < 10 && rowTexts(list, R.id.public_account_item_name).isEmpty(); i++) {
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                names[0] = rowTexts(list, R.id.public_account_item_name);
                return names[0].split("\n").length == count;
            }
        });
        // The names from the last round are returned even when the count never matched, and the
        // caller's assertions report them.
        return names[0];
    }

    @Test
    public void newcomerFollowsThePreselectedRecommendedAccounts() throws Exception {
        Accounts.signIn(newPhone());
        NewCommerRecommendAccountActivity newcomer = Robolectric.buildActivity(NewCommerRecommendAccountActivity.class).setup().get();
        ListView recommended = list(newcomer, R.id.new_commer_recom_account_refresh_list);
        // A recommended row with this name shows that the list has loaded.
        assertTrue("no recommended accounts", waitFor(recommended, R.id.recom_new_comer_account_name, "美食探店"));

        // Clears the activities already recorded on the application, such as those from the
        // sign-in, so the next one read is the one the complete button starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        newcomer.findViewById(R.id.tv_new_commer_recom_account_complete_btn).performClick();
        final Intent[] next = new Intent[1];
        assertTrue("the follow did not move on", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        }));
        // Completing must move on to NewCommerLoggedActivity.
        assertEquals(NewCommerLoggedActivity.class.getName(), next[0].getComponent().getClassName());

        // the first three of the list are followed
        String names = followedNames(3);
        assertEquals(names, 3, names.split("\n").length);
        assertTrue(names, names.contains("圈内活动精选") && names.contains("读书会") && names.contains("跑步俱乐部"));
    }

    @Test
    public void recommendedAndSearchedAccountsAreFollowedAndShowTheirIntroduction() throws Exception {
        Accounts.signIn(newPhone());
        RecommendOfficialAccountActivity recommend = Robolectric.buildActivity(RecommendOfficialAccountActivity.class).setup().get();
        final ListView recommended = list(recommend, R.id.recommend_official_account_list);
        assertTrue("no recommended accounts", waitFor(recommended, R.id.public_account_like_item_title, "摄影爱好者"));
        rowNamed(recommended, R.id.public_account_like_item_title, "摄影爱好者")
                .findViewById(R.id.public_account_like_item_follow_btn).performClick();
        // The same row's text after the follow: its name, its description and the follow button's
        // text, joined by the spaces that texts adds.
        assertTrue("not shown as followed", waitFor(recommended, R.id.public_account_like_item_title, "摄影爱好者 摄影技巧、外拍活动和作品分享。 已关注"));

        PublicAccountSearchActivity search = Robolectric.buildActivity(PublicAccountSearchActivity.class).setup().get();
        EditText keyword = (EditText) search.findViewById(R.id.public_account_search_edit);
        keyword.setText("没有这个");
        // A keyword with no match must show the toast "没有找到相关公众号".
        search.findViewById(R.id.public_account_search_btn).performClick();
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return "没有找到相关公众号".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("没有找到相关公众号", ShadowToast.getTextOfLatestToast());

        keyword.setText("跑");
        search.findViewById(R.id.public_account_search_btn).performClick();
        ListView found = list(search, R.id.public_account_search_list);
        assertTrue("the search found nothing", waitFor(found, R.id.public_account_like_item_title, "跑步俱乐部"));
        // "跑" must match exactly one account.
        assertEquals(1, rowTexts(found, R.id.public_account_like_item_title).split("\n").length);
        rowNamed(found, R.id.public_account_like_item_title, "跑步俱乐部")
                .findViewById(R.id.public_account_like_item_follow_btn).performClick();
        assertTrue("not shown as followed", waitFor(found, R.id.public_account_like_item_title, "已关注"));

        String names = followedNames(2);
        assertEquals(names, 2, names.split("\n").length);
        assertTrue(names, names.contains("摄影爱好者") && names.contains("跑步俱乐部"));

        // the account's introduction, from its profile's "more" screen
        UserInfo account = null;
        // The loop keeps the last UserInfo item of the search list, here its only row, 跑步俱乐部.
        for (int i = 0; i < found.getAdapter().getCount(); i++) {
            if (found.getAdapter().getItem(i) instanceof UserInfo) {
                account = (UserInfo) found.getAdapter().getItem(i);
            }
        }
        assertNotNull(account);

        // the profile screen refetches the account as its follower sees it: 更多, and no 关注 button
        final UserInfo[] fetched = new UserInfo[1];
        final long accountId = account.getUserId();
        // A handler on the main looper is added as an AccountManager listener to catch the profile
        // the screen fetches. It keeps only messages whose what is 700012 and whose UserInfo has
        // this account's id.
        Handler profiles = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 700012 && ((UserInfo) msg.obj).getUserId() == accountId) {
                    fetched[0] = (UserInfo) msg.obj;
                }
            }
        };
        AccountManager.getInstance().addListener(profiles);
        FriendInfoActivity profile = Robolectric.buildActivity(FriendInfoActivity.class,
                new Intent().putExtra("user_info", account)).setup().get();
        assertTrue("the profile was not fetched", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return fetched[0] != null;
            }
        }));
        // The handler is removed once the profile arrives, so later account answers in the run do
        // not reach it.
        AccountManager.getInstance().removeListener(profiles);
        assertTrue("not followed in the fetched profile", fetched[0].isFollowed());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.friend_profile_more_btn).getVisibility());
        // For a followed account, the profile shows the more button and hides the bottom layout.
        assertEquals(View.GONE, profile.findViewById(R.id.friend_profile_bottom_layout).getVisibility());

        FriendInfoMoreActivity more = Robolectric.buildActivity(FriendInfoMoreActivity.class,
                new Intent().putExtra("user_info", account)).setup().get();
        // Cleared so that the read below gets the screen this click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        more.findViewById(R.id.friend_profile_more_authenticate_layout).performClick();
        Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the introduction did not open", info);
        // The started intent is pointed at PublicAccountInfoActivity and the screen is built from
        // it, extras included, so its text comes from what the more screen handed on.
        info.setClass(RuntimeEnvironment.getApplication(), PublicAccountInfoActivity.class);
        PublicAccountInfoActivity intro = Robolectric.buildActivity(PublicAccountInfoActivity.class, info).setup().get();
        assertEquals("城市跑步路线、周末约跑和赛事报名信息。",
                ((TextView) intro.findViewById(R.id.public_account_info_text)).getText().toString());

        // unfollowed from the same screen, confirmed in its dialog
        more.findViewById(R.id.friend_profile_more_delete_btn).performClick();
        // The dialog's left button confirms the unfollow.
        ShadowDialog.getLatestDialog().findViewById(R.id.wz_alert_dialog_left_btn).performClick();
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return "已取消关注".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
        // Only 摄影爱好者 may still be followed.
        names = followedNames(1);
        assertEquals(names, 1, names.split("\n").length);
        assertTrue(names, names.contains("摄影爱好者"));
    }
}
