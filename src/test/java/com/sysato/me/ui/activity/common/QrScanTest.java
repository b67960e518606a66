/*
 * Tests what QRScanActivity does with a scanned code, against BackendStandIn. Each test feeds text
 * through Camera.scan, which returns the scanning activity. started() polls that activity on the
 * main looper for the next intent it opens. HomeActivity intents are built into real activities
 * and followed, with opened() or the same polling, until the expected screen appears. person() and
 * activity() create logins, tokens and activities directly on the backend, and dialogs and toasts
 * are found through ShadowDialog and ShadowToast. The property and session cleared after each test
 * keep one test's frame and login out of the next.
 */
package com.sysato.me.ui.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.sysato.me.account.AccountManager;
import com.sysato.me.model.response.ActivityCheckIn;
import com.sysato.me.model.vo.ActivityTicketDeatilInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.HomeActivity;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.activity.ActivityDetailActivity;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.activity.log.PublishDetailActivity;

import java.time.Duration;

import org.json.JSONObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * T5: what QRScanActivity does with a scanned code: a user's QR code (…/user.html?id=SHORT_ID, as the stand-in's
 * share link) goes through HomeActivity, which looks the user up and opens FriendInfoActivity; a web address opens
 * WZWebViewActivity through the forward_network link; any other text is shown by QRInfoActivity. An activity's
 * code (…/activity.html?id=SHARE_ID, the stand-in's share link) goes through HomeActivity, which loads the activity
 * by its share id, to its detail. The scanner is opened from the owner's menu of an activity (活动二维码), offered
 * when the owner is a member of the activity's chat group.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QrScanTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() {
        System.clearProperty("camera.frame.file");
        AccountManager.getInstance().clearSessionData();
    }

    /** The next activity the one given starts, waited for. */
    private static Intent started(final Activity from) throws Exception {
        // An array of one, so the anonymous Condition can store the intent it finds.
        final Intent[] started = new Intent[1];
        // a slow machine may need more frames than one wait gives
        for (int i = 0; i < 3 && started[0] == null; i++) {
            Accounts.await(new Accounts.Condition() {
                @Override
                public boolean holds() {
                    // the scanner tries the next frame a second later, on the main looper's clock
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    // getNextStartedActivity removes the intent it returns, so each call moves one
                    // step down the started queue. The loops that call started() repeatedly skip
                    // unwanted screens this way.
                    started[0] = shadowOf(from).getNextStartedActivity();
                    return started[0] != null;
                }
            });
        }
        assertNotNull("nothing opened", started[0]);
        return started[0];
    }

    @Test
    public void userCodeOpensTheUsersProfile() throws Exception {
        // Two accounts are made but only the second logs in, so the scan looks up a user other
        // than the one logged in.
        String friend = Accounts.newPhone();
        Accounts.register(friend, "secret1");
        String me = Accounts.newPhone();
        Accounts.register(me, "secret1");
        final AccountManager accounts = AccountManager.getInstance();
        accounts.loginWithPassword(me, "secret1", null);
        assertTrue("not logged in", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return accounts.isLoggedIn();
            }
        }));

        Intent home = started(Camera.scan("https://server.example:8443/share/user.html?id=" + friend));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // HomeActivity receives the code's id under share_user_uuid; here that id is the friend's
        // phone.
        assertEquals(friend, home.getStringExtra("share_user_uuid"));

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Intent profile = null;
        // Up to five started intents are popped, because HomeActivity may open other screens
        // before the profile. Each started() call waits for one intent.
        for (int i = 0; i < 5 && profile == null; i++) {
            Intent next = started(activity);
            if (FriendInfoActivity.class.getName().equals(next.getComponent().getClassName())) {
                profile = next;
            }
        }
        assertNotNull("profile not opened", profile);
        // The profile's user_info is matched by phone, which ties it back to the id that was
        // scanned.
        assertEquals(friend, ((UserInfo) profile.getSerializableExtra("user_info")).getPhone());
    }

    /** Someone logged in by phone and SMS code on the stand-in, outside the app: the token. */
    private static String person(String phone) throws Exception {
        // Makes two calls on BackendStandIn: request a verify code for the phone, then log in with
        // the last SMS code it recorded. The token is read from data.token.access_token.
        String account = "https://api.backend.example:8443/account/";
        BackendStandIn.request("POST", account + "verify_code/", new JSONObject().put("account", phone), null);
        return BackendStandIn.request("POST", account + "login/", new JSONObject().put("account", phone)
                .put("code", BackendStandIn.lastSmsCode(phone)), null).getJSONObject("data")
                .getJSONObject("token").getString("access_token");
    }

    /** An activity made as the app's create call does; its id. */
    private static long activity(String token, String title) throws Exception {
        // The fields are sent as the body, with the title also used as the text content. The new
        // activity's id is read from data.id.
        return BackendStandIn.request("POST", "https://app.server.example:8443/activity/", new JSONObject()
                .put("type", "4").put("title", title).put("activity_type", "0").put("max_count", 0)
                .put("start_time", "2030-06-01T08:00:00Z").put("end_time", "2030-06-01T12:00:00Z")
                .put("address", "香山公园").put("text_content", title), token).getJSONObject("data").getLong("id");
    }

    /** The activity HomeActivity opens for the intent: its PublishDetailActivity's publish. */
    private static PublishInfo opened(Intent home) throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // Pops up to five started intents, looking for PublishDetailActivity, and returns its
        // publish_info. It throws an AssertionError if none of them is that screen.
        for (int i = 0; i < 5; i++) {
            Intent next = started(activity);
            if (PublishDetailActivity.class.getName().equals(next.getComponent().getClassName())) {
                return (PublishInfo) next.getSerializableExtra("publish_info");
            }
        }
        throw new AssertionError("no detail opened");
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text; Buttons count
     * too, being TextViews. It returns null when nothing matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void activityCodeOpensTheActivityAndItsOwnersMenuOpensTheScanner() throws Exception {
        String other = person(Accounts.newPhone());
        long hike = activity(other, "周末爬山");
        // object_type 3 with the activity's id asks BackendStandIn for the share_url of the other
        // person's activity. That URL is scanned unchanged below.
        String shared = BackendStandIn.request("GET", "https://api.backend.example:8443/account/share/?object_id=" + hike
                + "&object_type=3", null, other).getJSONObject("data").getString("share_url");
        String me = Accounts.newPhone();
        long mine = activity(person(me), "打羽毛球");
        // mine was created with a token from person(me); signIn(me) then logs the same phone into
        // the app.
        Accounts.signIn(me);

        // the other's activity, scanned: HomeActivity loads it by the code's share id and opens it
        Intent home = started(Camera.scan(shared));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        PublishInfo scanned = opened(home);
        assertEquals(hike, scanned.getId());
        assertEquals("周末爬山", scanned.getTitle());

        // my activity: its chat group makes me a member, so my menu offers the scanner
        final ActivityDetailActivity detail = Robolectric.buildActivity(ActivityDetailActivity.class,
                new Intent().putExtra("publish_info", opened(new Intent().putExtra("share_publish_id", "" + mine))))
                .setup().get();
        // Holds the menu item once it is found; the condition runs again until it is.
        final View[] item = new View[1];
        assertTrue("no 活动二维码 in the owner's menu", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // On each pass, a showing dialog is searched for the 活动二维码 item and dismissed if
                // the item is absent. While nothing is found, the more button is clicked again, so
                // a menu built before membership was known is replaced by a fresh one.
                Dialog shown = ShadowDialog.getLatestDialog();
                if (shown != null && shown.isShowing()) {
                    item[0] = withText(shown.getWindow().getDecorView(), detail.getString(R.string.qr_scan_activity));
                    if (item[0] == null) {
                        shown.dismiss();
                    }
                }
                if (item[0] == null) {
                    detail.findViewById(R.id.ib_acitivity_detail_more).performClick();
                }
                return item[0] != null;
            }
        }));
        item[0].performClick();
        assertEquals(QRScanActivity.class.getName(), started(detail).getComponent().getClassName());
    }

    @Test
    public void checkInCodeTheAppDrawsChecksInAndOpensItsActivity() throws Exception {
        String me = Accounts.newPhone();
        String token = person(me);
        long hike = activity(token, "周末爬山");
        // Creates a check-in with code 1209 on the hike. Its data object is turned by Gson into
        // ActivityCheckIn and then wrapped as WZActivityCheckIn, the extra that QrCodeActivity
        // draws from.
        JSONObject sign = BackendStandIn.request("POST", "https://api.example:8443/activity/" + hike + "/sign/",
                new JSONObject().put("code", "1209").put("reason", "集合签到"), token).getJSONObject("data");
        Accounts.signIn(me);

        // the check-in's code as QrCodeActivity draws it: the stand-in's link with the check-in and its code appended
        WZActivityCheckIn checkIn = new WZActivityCheckIn(new Gson().fromJson(sign.toString(), ActivityCheckIn.class));
        // drawnCode decodes QrCodeActivity's bitmap, so the text scanned below is exactly what the
        // app draws for this check-in.
        String code = QrCodeActivityTest.drawnCode(new Intent().putExtra("activity_check_in_info", checkIn));

        // scanned from the owner's menu, not for a given check-in: once checked in, HomeActivity opens its activity
        // by the code's share id (an activity's is its id); the log-in's own HomeActivity is no answer
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent home = started(Camera.scan(code));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // share_publish_uuid carries the activity id as a string, hence the comparison with "" +
        // hike.
        assertEquals("" + hike, home.getStringExtra("share_publish_uuid"));
    }

    /** The shown dialog's confirm button once its text names the activity, waited for on the clock (the scanner rescans). */
    private static View ticketConfirm(final String title) throws Exception {
        // Polls the latest showing dialog until its alert text contains the title, then takes its
        // sure button. A dialog whose text lacks the title leaves sure[0] null, so polling
        // continues.
        final View[] sure = new View[1];
        Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                Dialog shown = ShadowDialog.getLatestDialog();
                if (shown != null && shown.isShowing()) {
                    TextView text = (TextView) shown.findViewById(R.id.alert_dialog_layout_text);
                    sure[0] = text != null && text.getText().toString().contains(title) ? shown.findViewById(R.id.alert_dialog_layout_sure) : null;
                }
                return sure[0] != null;
            }
        });
        assertNotNull("no ticket dialog", sure[0]);
        return sure[0];
    }

    /**
     * Waits until the latest toast equals the text, then returns the latest toast whatever it is.
     * If the wait ran out, the caller's assertEquals reports the toast that was actually shown.
     */
    private static String toastAfter(final String text) throws Exception {
        Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void membersTicketIsVerifiedOnceByTheOwnersScan() throws Exception {
        String owner = Accounts.newPhone();
        long hike = activity(person(owner), "周末爬山");
        String member = Accounts.newPhone();
        // The member applies to the hike with his own token from person(), before anyone signs
        // into the app.
        BackendStandIn.request("POST", "https://api.example:8443/activity/" + hike + "/apply/", new JSONObject(), person(member));

        // the member's ticket as his ticket screen loads it (by his join code): its link is the QR code it draws
        Accounts.signIn(member);
        PublishInfo joined = opened(new Intent().putExtra("share_publish_id", "" + hike));
        final ActivityTicketDeatilInfo[] ticket = new ActivityTicketDeatilInfo[1];
        // A main-looper Handler keyed on message 300097 takes the ticket from msg.obj. It is added
        // as a PublishManager listener before the request and removed afterwards, so it does not
        // outlive this test.
        Handler tickets = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 300097) {
                    ticket[0] = (ActivityTicketDeatilInfo) msg.obj;
                }
            }
        };
        PublishManager.getInstance().addListener(tickets);
        PublishManager.getInstance().getTicketDetailByCode(hike, joined.getActivityInfo().getJoinCode());
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return ticket[0] != null;
            }
        });
        PublishManager.getInstance().removeListener(tickets);
        assertNotNull("no ticket", ticket[0]);
        // The member's session is cleared before the owner signs in, so the scan below runs as the
        // owner.
        AccountManager.getInstance().clearSessionData();

        // the owner scans it: 确定 verifies it once; the scanner reads it again and the second 确定 is told it is used
        Accounts.signIn(owner);
        // The ticket's web URL is scanned. The returned activity is not needed, since dialogs and
        // toasts are found through the shadows.
        Camera.scan(ticket[0].getWebUrl());
        ticketConfirm("周末爬山").performClick();
        assertEquals("验票成功", toastAfter("验票成功"));
        // The second confirm on the same ticket must get 门票已使用, which shows that the first
        // verification was recorded.
        ticketConfirm("周末爬山").performClick();
        assertEquals("门票已使用", toastAfter("门票已使用"));
    }

    @Test
    public void checkInCodeWithAWordForItsCheckInIsRefused() throws Exception {
        // The cid here is a word rather than a number; the scanner must reject the code with the
        // format toast.
        Camera.scan("https://server.example:8443/share/checkin.html?id=7&cid=abc&code=1209");
        assertEquals("签到二维码格式不正确", toastAfter("签到二维码格式不正确"));
    }

    @Test
    public void webAddressAndPlainTextOpenTheirScreens() throws Exception {
        // A web address is not opened directly: the started intent's data is the forward_network
        // link, with the address as its unencoded url parameter.
        Intent web = started(Camera.scan("http://www.intracircle.example/help"));
        assertEquals("intracircle://forward_network/?url=http://www.intracircle.example/help", web.getDataString());

        // Text that is neither a known code nor a web address reaches QRInfoActivity unchanged
        // under qr_info.
        Intent text = started(Camera.scan("Intracircle 13830000009"));
        assertEquals(QRInfoActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("Intracircle 13830000009", text.getStringExtra("qr_info"));
    }
}
