package com.sysato.me.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.account.AccountManager;
import com.sysato.me.model.response.ActivityCheckIn;
import com.sysato.me.model.response.ActivityCheckInResponse;
import com.sysato.me.model.response.ActivityRemindRespones;
import com.sysato.me.model.response.FriendAddResponse;
import com.sysato.me.model.response.FriendNewResponse;
import com.sysato.me.model.response.MainPageContentResponse;
import com.sysato.me.model.response.Publish;
import com.sysato.me.model.response.PublishCreateResponse;
import com.sysato.me.model.response.PublishDetailResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.base.BaseResponse;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.activity.ActivityCheckInDetailActivity;
import com.sysato.me.ui.activity.activity.FriendJoinedActivityListActivity;
import com.sysato.me.ui.activity.log.ActivityApplyListActivity;
import com.sysato.me.ui.activity.log.ActivityVerifyActivity;
import com.sysato.me.ui.activity.common2.ActivityErrorInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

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
 * Activities against the backend stand-in through the app's own API calls, as two users: what A makes, B
 * sees on the home page and joins; the rules they rest on (an end before the start, a full activity, a
 * join without a greeting, a wrong check-in code); the check-in detail a member has open reloads its rows
 * when he checks in, and the maker's loads every member from the server; 好友参加的活动 draws what a friend
 * joined; 报名审核 draws each applicant's row.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivityApiTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once, before any test in the class.
        BackendStandIn.ensureStarted();
    }

    /** The signed-in user lives in AccountManager for the whole run: leave nobody signed in. */
    @After
    public void logOut() {
        AccountManager.getInstance().clearSessionData();
    }

    /** The answer (or the error) of one call. */
    private static class Answer<T> implements Response.Listener<T>, Response.ErrorListener {
        /**
         * Only one of these two fields is expected to be set, whichever callback the call ends in.
         */
        T response;
        VolleyError error;

        @Override
        public void onResponse(T response) {
            this.response = response;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
        }

        /**
         * Waits until either a response or an error has arrived. If only an error came, the assert
         * fails with its text. A second call returns at once, and create relies on this by reading
         * the response twice.
         */
        T get() throws Exception {
            assertTrue("no answer", Accounts.awaitOnClock(new Accounts.Condition() {
                @Override
                public boolean holds() {
                    return response != null || error != null;
                }
            }));
            assertNotNull("error " + error, response);
            return response;
        }
    }

    private static int code(BaseResponse response) {
        // The meta code the tests compare against: 200 for success, or a refusal such as 400, 403
        // or 2010002.
        return response.getMeta().getCode();
    }

    /** Signs a new user in with a phone and its SMS code, through the log-in screen. */
    private static void signIn() throws Exception {
        // The phone is seven fixed digits plus four random ones. For example, 0.0421 × 10000 gives
        // 421, which is padded to "0421", giving "13826000421".
        signIn("1382600" + String.format("%04d", (int) (Math.random() * 10000)));
    }

    private static void signIn(String phone) throws Exception {
        AccountManager.getInstance().clearSessionData();
        Accounts.signIn(phone);
        // Drops the activities the sign-in screen started, so they do not pile up across the later
        // steps.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private static String iso(long fromNowHours) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The hours are multiplied as a long, so no int overflow occurs; 24 hours adds 86,400,000
        // ms. The result is UTC, for example "...T10:00:00Z".
        return format.format(new Date(System.currentTimeMillis() + fromNowHours * 3600000L));
    }

    /** An activity as the create screen fills it: tomorrow, two hours, no sign-up deadline picked. */
    private static PublishInfo newActivity(String title, int startHours, int endHours, int maxCount) {
        PublishInfo info = PublishInfo.createPublishActivity(AccountManager.getInstance().getCurrentUser());
        info.setTitle(title);
        info.setTextContent("一起去");
        info.getActivityInfo().setStartTime(iso(startHours));
        info.getActivityInfo().setEndTime(iso(endHours));
        info.getActivityInfo().setAddress("香山公园");
        info.getActivityInfo().setMaxCount(maxCount);
        return info;
    }

    private static Publish create(PublishInfo info) throws Exception {
        Answer<PublishCreateResponse> created = new Answer<PublishCreateResponse>();
        PublishApi.createActivity(info, "device", created, created);
        // A refused create fails here, so callers only ever get the created activity.
        assertEquals(200, code(created.get()));
        return created.get().getData();
    }

    private static int apply(long id) throws Exception {
        Answer<SimpleResponse> applied = new Answer<SimpleResponse>();
        // No greeting is sent, and the code is returned rather than asserted, so tests can check
        // refusals.
        ActivityApi.applyActivity(id, null, null, "device", applied, applied);
        return code(applied.get());
    }

    @Test
    public void anActivityAMakesIsOnBsHomePageAndBJoinsIt() throws Exception {
        signIn();
        final long id = create(newActivity("周末爬山", 24, 26, 0)).getId();

        // This signIn makes a second user, B, with a new random phone.
        signIn();
        Answer<MainPageContentResponse> home = new Answer<MainPageContentResponse>();
        PublishApi.getMainPageContent(15, home, home);
        boolean hot = false;
        for (com.sysato.me.model.response.AdActivity ad : home.get().data.advertise_activity) {
            // hot becomes true if any advertised activity has both this id and this title.
            hot |= ad.activity.getId() == id && "周末爬山".equals(ad.activity.getTitle());
        }
        assertTrue("not in the hot part of B's home page", hot);
        Answer<PublishDetailResponse> before = new Answer<PublishDetailResponse>();
        PublishApi.getPublishDetail(id, null, before, before);
        assertTrue("B's detail offers no 我要报名", new ActivityInfo(before.get().getData()).enrollEnable());

        assertEquals(200, apply(id));
        Answer<PublishDetailResponse> detail = new Answer<PublishDetailResponse>();
        PublishApi.getPublishDetail(id, null, detail, detail);
        assertTrue(detail.get().getData().isJoined());
        // The count of 2 is A, the maker, plus B.
        assertEquals(Integer.valueOf(2), detail.get().getData().getJoined_count());
        // joining twice is refused
        assertFalse(apply(id) == 200);
    }

    @Test
    public void anEndBeforeTheStartIsRefusedAndAFullActivityTakesNobodyMore() throws Exception {
        signIn();
        Answer<PublishCreateResponse> refused = new Answer<PublishCreateResponse>();
        PublishApi.createActivity(newActivity("倒着的活动", 26, 24, 0), "device", refused, refused);
        // Start at 26 hours and end at 24 hours puts the end before the start, and the create is
        // refused with 400.
        assertEquals(400, code(refused.get()));

        // A counts as the first member: a limit of one is full at once
        long id = create(newActivity("满员的活动", 24, 26, 1)).getId();
        signIn();
        int full = apply(id);
        // ActivityErrorInfo must map 2010002 to the staff-full text; the unknown-error string is
        // only its fallback.
        assertEquals(2010002, full);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_activity_staff_full),
                new ActivityErrorInfo(full, RuntimeEnvironment.getApplication()).getErrorMessage(R.string.alert_error_info_unknow_error));
    }

    @Test
    public void aJoinWithoutAGreetingIsToldAndLeavesTheScreenFree() throws Exception {
        signIn();
        ActivityVerifyActivity verify = Robolectric.buildActivity(ActivityVerifyActivity.class,
                new Intent().putExtra("activity_info", newActivity("读书会", 24, 26, 0))).setup().get();
        ((TextView) verify.findViewById(R.id.activity_verify_edit)).setText("   ");
        // The greeting is only spaces, so the screen must toast the empty-greeting message.
        verify.findViewById(R.id.activity_verify_send_btn).performClick();
        assertEquals(verify.getString(R.string.alert_info_verify_info_is_empty), ShadowToast.getTextOfLatestToast());
        Dialog loading = ShadowDialog.getLatestDialog();
        // The test passes whether the loading dialog was never made or is simply not showing.
        assertFalse("held by the loading dialog", loading != null && loading.isShowing());
    }

    @Test
    public void aMemberChecksInOnlyWithTheCodeTheAuthorMade() throws Exception {
        signIn();
        long id = create(newActivity("签到的活动", 24, 26, 0)).getId();
        WZActivityCheckIn checkIn = new WZActivityCheckIn(
                new Gson().fromJson("{\"activity_id\":" + id + ",\"code\":\"1234\"}", ActivityCheckIn.class));
        Answer<ActivityCheckInResponse> made = new Answer<ActivityCheckInResponse>();
        ActivityApi.checkIn(checkIn, "device", made, made);
        assertEquals(200, code(made.get()));
        // This id names the check-in record that members later sign into with a code.
        long signId = made.get().data.id;

        signIn();
        Answer<SimpleResponse> stranger = new Answer<SimpleResponse>();
        ActivityApi.recordSignIn(signId, "1234", "device", stranger, stranger);
        // Before joining the user gets 2010003. After joining, a wrong code gets 2010010 and the
        // right code gets 200.
        assertEquals("not a member", 2010003, code(stranger.get()));
        assertEquals(200, apply(id));
        Answer<SimpleResponse> wrong = new Answer<SimpleResponse>();
        ActivityApi.recordSignIn(signId, "0000", "device", wrong, wrong);
        assertEquals(2010010, code(wrong.get()));
        Answer<SimpleResponse> right = new Answer<SimpleResponse>();
        ActivityApi.recordSignIn(signId, "1234", "device", right, right);
        assertEquals(200, code(right.get()));
        // only the author reads the applications
        Answer<ActivityRemindRespones> applications = new Answer<ActivityRemindRespones>();
        ActivityApi.fetchApplyChecks(id, null, applications, applications);
        // B is a member but not the author, so reading the applications gets 403.
        assertEquals(403, code(applications.get()));
    }

    @Test
    public void theCheckInDetailDrawsTheMemberOnceHeChecksIn() throws Exception {
        signIn();
        Publish activity = create(newActivity("签到的活动", 24, 26, 0));
        WZActivityCheckIn checkIn = new WZActivityCheckIn(
                new Gson().fromJson("{\"activity_id\":" + activity.getId() + ",\"code\":\"1234\"}", ActivityCheckIn.class));
        Answer<ActivityCheckInResponse> made = new Answer<ActivityCheckInResponse>();
        ActivityApi.checkIn(checkIn, "device", made, made);
        assertEquals(200, code(made.get()));

        signIn();
        assertEquals(200, apply(activity.getId()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCheckInDetailActivity.class)
                .putExtra("activity_info", new PublishInfo(activity))
                .putExtra("check_info", new WZActivityCheckIn(made.get().data));
        ActivityCheckInDetailActivity detail = Robolectric.buildActivity(ActivityCheckInDetailActivity.class, intent)
                .setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) detail.findViewById(R.id.activity_check_in_detail_refresh_list);
        final ListView rows = list.getRefreshableView();
        // its first load (nobody has checked in yet) is over before he checks in
        assertTrue(Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return !list.isRefreshing();
            }
        }));
        // The member checks in through PublishManager with the record id and the right code, while
        // the detail screen is open.
        PublishManager.getInstance().checkInByCode(made.get().data.id, "1234");
        assertTrue("the member's row is not drawn checked in", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // The test expects two drawn rows, both showing 已签到.
                return statuses(rows).equals("已签到,已签到");
            }
        }));
    }

    /** The status texts of the drawn member rows, in their order. */
    private static String statuses(ListView rows) {
        StringBuilder shown = new StringBuilder();
        // Only laid-out children are read, and rows without a status view are skipped; for
        // example, two rows give "已签到,未签到".
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView status = (TextView) rows.getChildAt(i).findViewById(R.id.signup_user_status);
            if (status != null) {
                shown.append(shown.length() > 0 ? "," : "").append(status.getText());
            }
        }
        return shown.toString();
    }

    @Test
    public void theMakersCheckInDetailLoadsEveryMemberFromTheServer() throws Exception {
        // A fixed new phone lets the maker sign back in as the same user later.
        String a = Accounts.newPhone();
        signIn(a);
        Publish activity = create(newActivity("签到的活动", 24, 26, 0));
        signIn();
        assertEquals(200, apply(activity.getId()));

        signIn(a);
        // made as the create screen makes it: the manager counts the maker checked in at once
        final List<WZActivityCheckIn> made = new ArrayList<WZActivityCheckIn>();
        Handler created = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages with what 300077 are taken, and their obj is the check-in that was
                // made.
                if (msg.what == 300077) {
                    made.add((WZActivityCheckIn) msg.obj);
                }
            }
        };
        PublishManager.getInstance().addListener(created);
        PublishManager.getInstance().checkInActivity(new WZActivityCheckIn(
                new Gson().fromJson("{\"activity_id\":" + activity.getId() + ",\"code\":\"1234\"}", ActivityCheckIn.class)));
        assertTrue("no check-in made", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return !made.isEmpty();
            }
        }));
        // The handler is removed once the check-in arrives, so later calls to the manager do not
        // reach it.
        PublishManager.getInstance().removeListener(created);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCheckInDetailActivity.class)
                .putExtra("activity_info", new PublishInfo(activity))
                .putExtra("check_info", made.get(0));
        ActivityCheckInDetailActivity detail = Robolectric.buildActivity(ActivityCheckInDetailActivity.class, intent)
                .setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) detail.findViewById(R.id.activity_check_in_detail_refresh_list);
        assertTrue("the member who has not checked in is not drawn", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // The maker's row shows 已签到 and the member's shows 未签到, and the counter below must
                // read "未签到 1 人".
                return !list.isRefreshing() && statuses(list.getRefreshableView()).equals("已签到,未签到");
            }
        }));
        assertEquals("未签到 1 人", ((TextView) detail.findViewById(R.id.activity_unchecked_in_count)).getText().toString());
    }

    @Test
    public void anActivityAFriendJoinedIsDrawnInFriendsJoinedActivities() throws Exception {
        String a = Accounts.newPhone();
        String b = Accounts.newPhone();
        // B signs in first only to learn B's user id. A then asks B, B approves A, a third user
        // makes the activity, and B joins it.
        signIn(b);
        long bId = AccountManager.getInstance().getCurrentUser().getUserId();
        signIn(a);
        long aId = AccountManager.getInstance().getCurrentUser().getUserId();
        Answer<FriendAddResponse> asked = new Answer<FriendAddResponse>();
        FriendApi.addFriend(bId, "我是A", asked, asked);
        assertEquals(200, code(asked.get()));
        signIn(b);
        Answer<FriendNewResponse> approved = new Answer<FriendNewResponse>();
        FriendApi.approveFriend(aId, "", "", approved, approved);
        assertEquals(200, code(approved.get()));

        // A new random user makes the activity, so it belongs to neither A nor B.
        signIn();
        long id = create(newActivity("好友去的活动", 24, 26, 0)).getId();
        signIn(b);
        assertEquals(200, apply(id));

        signIn(a);
        FriendJoinedActivityListActivity joined = Robolectric.buildActivity(FriendJoinedActivityListActivity.class)
                .setup().get();
        final ListView rows = (ListView) joined.findViewById(R.id.activity_list_pull_refresh_list)
                .findViewById(android.R.id.list);
        assertTrue("the friend's activity is not drawn", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // findViewById returns the first row's title that it finds, so this checks the
                // topmost drawn row.
                View title = rows.findViewById(R.id.activity_list_item_title_text);
                return title != null && title.isShown() && "好友去的活动".equals(((TextView) title).getText().toString());
            }
        }));
    }

    @Test
    public void theReviewListDrawsEachApplicantsRow() throws Exception {
        String a = Accounts.newPhone();
        signIn(a);
        PublishInfo info = newActivity("要审核的活动", 24, 26, 0);
        // With review on, each application waits for the maker in the review list.
        info.getActivityInfo().setReview(true);
        Publish activity = create(info);
        signIn();
        assertEquals(200, apply(activity.getId()));
        // Each signIn here makes a different random user, so there are two separate applicants.
        signIn();
        assertEquals(200, apply(activity.getId()));

        signIn(a);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityApplyListActivity.class)
                .putExtra("activity_info", new PublishInfo(activity));
        ActivityApplyListActivity review = Robolectric.buildActivity(ActivityApplyListActivity.class, intent).setup().get();
        final ListView rows = (ListView) review.findViewById(R.id.activity_apply_list_pull_refresh_list)
                .findViewById(android.R.id.list);
        assertTrue("not both applicants' rows are drawn", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // the list lays out only the rows it has room for
                int drawn = 0;
                for (int i = 0; i < rows.getChildCount(); i++) {
                    if (rows.getChildAt(i).findViewById(R.id.activity_apply_list_item_name) != null) {
                        drawn++;
                    }
                }
                return drawn == 2;
            }
        }));
    }
}
