package com.sysato.me.ui.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.ThirdPartyUserInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.HomeActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * A4: LoginActivity's Weibo button through the sign-in stand-in: the first time the identity is unknown
 * to the server (2000003) and is registered; the next time the same identity (as the button sends it through
 * AccountManager) logs in to the same user without a register.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ThirdPartyLoginTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() {
        AccountManager.getInstance().clearSessionData();
    }

    /** How many requests of the path the stand-in logged with the sign-in stand-in's Weibo identity. */
    private static int requests(String path) throws Exception {
        int n = 0;
        // Rereads the whole log on every call. ISO-8859-1 maps every byte to a char, so no line
        // fails to decode.
        for (String line : Files.readAllLines(new File("target/backend.log").toPath(), StandardCharsets.ISO_8859_1)) {
            if (line.contains(path) && line.contains("\"openid\":\"test_sina\"")) {
                n++;
            }
        }
        return n;
    }

    /** Clicks the Weibo button on a new log-in screen, waits for HomeActivity, and closes the screen. */
    private static UserInfo weiboLogin() throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity activity = screen.get();
        activity.findViewById(R.id.iv_login_weibo_login).performClick();
        // The started intent must exist and name HomeActivity before the screen is closed.
        Intent started = Accounts.nextStarted(activity);
        assertNotNull("home not opened", started);
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // Destroys the screen so it is no longer among the open log-in screens that answer a
        // 2000003 with a register.
        screen.pause().stop().destroy();
        return AccountManager.getInstance().getCurrentUser();
    }

    /** Lets the answers still under way arrive (about 2 s). */
    private static void settle() throws Exception {
        Accounts.await(new Accounts.Condition() {
            private int rounds;

            @Override
            public boolean holds() {
                // Holds only on the 41st call, so the wait always runs its rounds before
                // returning. The result is ignored.
                return ++rounds > 40;
            }
        });
    }

    @Test
    public void firstTimeRegistersThenLogsIn() throws Exception {
        // Baseline count from earlier tests in the run.
        int registered = requests("third_party/register/");

        UserInfo first = weiboLogin();
        // every log-in screen still open in this run answers the 2000003 with a register: at least one
        settle();
        // Turns the cumulative count into the number of registers this log-in caused.
        registered = requests("third_party/register/") - registered;
        assertTrue(registered >= 1);
        // Re-takes the baseline after settling, so the final comparison sees any register that
        // arrives later.
        registered = requests("third_party/register/");
        assertEquals(UserInfo.LoggedFrom.WEIBO, first.getLoggedFrom());
        assertEquals("测试用户", first.getNickName());

        AccountManager.getInstance().clearSessionData();
        // the next time: the same identity logs in as LoginActivity sends it, without a register
        final AccountManager accounts = AccountManager.getInstance();
        final List<Integer> answers = new ArrayList<Integer>();
        // Records each message's what on the main looper, where AccountManager's answers are
        // delivered.
        Handler listener = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(msg.what);
            }
        };
        accounts.addListener(listener);
        ThirdPartyUserInfo identity = new ThirdPartyUserInfo();
        identity.setType(ThirdPartyUserInfo.Type.WEIBO);
        identity.setOpenid("test_sina");
        accounts.loginByThirdParty(identity);
        assertTrue("no log-in", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // Stops on either answer. A 700028 therefore fails at the assert below rather than
                // only at the timeout.
                return answers.contains(700027) || answers.contains(700028);
            }
        }));
        accounts.removeListener(listener);
        assertTrue(answers.contains(700027));
        UserInfo again = accounts.getCurrentUser();
        // The register count is unchanged from the baseline taken after the first log-in.
        assertEquals("logged in without registering again", registered, requests("third_party/register/"));
        assertEquals(first.getUserId(), again.getUserId());
    }
}
