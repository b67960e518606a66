/*
 * Runs one approval across two accounts. B gets a token by calling the backend directly, while A
 * signs in through the app, creates an activity that checks applicants, and B applies to it. A's
 * ActivityRemindActivity then lists the application as its first row, and that row's approve
 * button makes B a member. A's screen is then torn down and his session cleared, and B signs in.
 * B's own first reminder must carry a numeric join code and open ActivityTicketActivity.
 */
package com.sysato.me.ui.activity.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.account.AccountManager;
import com.sysato.me.config.AppSettings;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.ticket.ActivityTicketActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * The reminders screen against the backend stand-in: the author approves an application from his
 * reminders, and the applicant's reminder carries his join code and opens his ticket. The rows colour the
 * title or code with one character on each side, so a reminder string without a character after it
 * crashes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivityRemindActivityTest {

    /**
     * Started once before any test of the class, since the direct requests and both sign-ins need
     * it running.
     */
    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    /**
     * AccountManager outlives each test, so the session is cleared to let the next test start
     * logged out.
     */
    @After
    public void logOut() {
        AccountManager.getInstance().clearSessionData();
    }

    /**
     * Formats now plus the given hours as a UTC time to the second; e.g. iso(24) adds 24 ×
     * 3,600,000 = 86,400,000 ms to the current time before formatting.
     */
    private static String iso(long fromNowHours) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + fromNowHours * 3600000L));
    }

    /** The first row of the signed-in user's reminders screen, once it is loaded. */
    private static View firstRow(final ListView list) throws Exception {
        // Polls until the adapter holds more items than the list's header and footer views, that
        // is, at least one reminder; with one header and no footer the count must reach 2.
        assertTrue("no reminder", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
            }
        }));
        // Data rows start after the headers, so the row is built at index getHeaderViewsCount();
        // passing null as the convert view makes the adapter build a new row.
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    private static String info(View row) {
        return ((TextView) row.findViewById(R.id.activity_remind_item_info)).getText().toString();
    }

    @Test
    public void theAuthorApprovesFromHisRemindersAndTheApplicantsReminderOpensHisTicket() throws Exception {
        // B's token comes from outside the app: request an SMS code, then log in with the last
        // code the backend recorded for that phone.
        String phoneB = Accounts.newPhone();
        BackendStandIn.request("POST", "https://api.backend.example:8443/account/verify_code/",
                new JSONObject().put("account", phoneB), null);
        String tokenB = BackendStandIn.request("POST", "https://api.backend.example:8443/account/login/",
                new JSONObject().put("account", phoneB).put("code", BackendStandIn.lastSmsCode(phoneB)), null)
                .getJSONObject("data").getJSONObject("token").getString("access_token");

        // A signs in through the app, so the screens below act as A; his token is read back from
        // AppSettings for the direct requests.
        Accounts.signIn(Accounts.newPhone());
        String tokenA = AppSettings.getInstance().getAuthInfo().getAccessToken();
        // check_applicant is set so B's application needs the author's approval, which is the
        // reminder approved below; the activity runs from 24 to 26 hours from now.
        final long id = BackendStandIn.request("POST", "https://app.server.example:8443/activity/", new JSONObject()
                .put("title", "周末爬山").put("start_time", iso(24)).put("end_time", iso(26))
                .put("check_applicant", true), tokenA).getJSONObject("data").getLong("id");
        BackendStandIn.request("POST", "https://api.example:8443/activity/" + id + "/apply/",
                new JSONObject().put("comment", "我是B"), tokenB);

        // The controller is kept so A's screen can later be driven through pause, stop and
        // destroy.
        ActivityController<ActivityRemindActivity> authors = Robolectric.buildActivity(ActivityRemindActivity.class).setup();
        ActivityRemindActivity screen = authors.get();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.activity_remind_pull_refresh_list))
                .getRefreshableView();
        // The first row must read as an application to the new activity before its approve button
        // is clicked.
        View application = firstRow(list);
        assertEquals("申请参加「周末爬山」", info(application));
        application.findViewById(R.id.activity_remind_item_approve_btn).performClick();
        // A final copy of the token for the anonymous Condition below.
        final String tokenAuthor = tokenA;
        // The approval is checked on the backend: the activity's joined list must reach two
        // entries.
        assertTrue("B is no member", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() throws Exception {
                JSONArray ids = BackendStandIn.request("GET", "https://api.example:8443/activity/" + id + "/joined/",
                        null, tokenAuthor).getJSONArray("data");
                return ids.length() == 2;
            }
        }));

        // the author's screen is closed before he logs out, as the way to the log-out closes it
        authors.pause().stop().destroy();
        BackendStandIn.settle();
        AccountManager.getInstance().clearSessionData();
        Accounts.signIn(phoneB);
        // A fresh screen built for B after he signs in; his first row must match the join-code
        // text with one or more digits.
        screen = Robolectric.buildActivity(ActivityRemindActivity.class).setup().get();
        list = ((PullToRefreshListView) screen.findViewById(R.id.activity_remind_pull_refresh_list)).getRefreshableView();
        View joined = firstRow(list);
        assertTrue(info(joined), info(joined).matches("报名成功，报名码「\\d+」"));
        // performItemClick takes a list position, so the header count is used again to reach the
        // first data row.
        int position = list.getHeaderViewsCount();
        list.performItemClick(joined, position, list.getItemIdAtPosition(position));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityTicketActivity.class.getName(), next.getComponent().getClassName());
    }
}
