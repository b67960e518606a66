/*
 * Checks FansListActivity for a public account. Two HTTP logins give the keeper's id and the fan's
 * token, and the fan follows the keeper by a POST made with its own token. Only then does the app
 * sign in as the keeper and open the fans list. The test polls until some row's text contains the
 * fan's nickname, as returned by the fan's login.
 */
package com.sysato.me.ui.activity.friend;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.account.AccountManager;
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
 * F6 against the backend stand-in: the keeper of a public account (role 1) signs in and sees a user who
 * follows it among its fans.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FansListActivityTest {

    /** 读书会, one of the stand-in's public accounts (stubs/backend public_accounts.json). */
    private static final String PUBLIC_ACCOUNT = "13802409002";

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
    public void aFollowerIsListedAmongThePublicAccountsFans() throws Exception {
        // The keeper is logged in over HTTP only to read its user id for the follow path.
        JSONObject keeper = Friends.login(PUBLIC_ACCOUNT);
        JSONObject fan = Friends.login(Friends.newPhone());
        // The follow is sent with the fan's token, so the server records the fan as the follower.
        Friends.http("POST", "account/user/" + Friends.id(keeper) + "/follow/", null, Friends.token(fan));
        final String fanName = fan.getJSONObject("user").getString("nickname");

        // The follow is made before the app signs in and opens the list, so whatever the list
        // first loads already includes it.
        Accounts.signIn(PUBLIC_ACCOUNT);
        FansListActivity fans = Robolectric.buildActivity(FansListActivity.class).setup().get();
        // The pull-to-refresh wrapper is unwrapped to the plain ListView whose adapter
        // Friends.rowsText reads.
        final ListView list = ((PullToRefreshListView) fans.findViewById(R.id.fans_pull_refresh_list)).getRefreshableView();
        assertTrue("the fan is not listed", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return Friends.rowsText(list).contains(fanName);
            }
        }));
    }
}
