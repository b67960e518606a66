package com.sysato.me.ui.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.HomeActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * A4: LoginActivity's Weibo button through the sign-in stand-in: the first time the identity is unknown
 * to the server (2000003) and is registered, the next time it logs in to the same user.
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
        for (String line : Files.readAllLines(new File("target/backend.log").toPath(), StandardCharsets.ISO_8859_1)) {
            if (line.contains(path) && line.contains("\"openid\":\"test_sina\"")) {
                n++;
            }
        }
        return n;
    }

    /** Clicks the Weibo button on a new log-in screen and waits for HomeActivity. */
    private static UserInfo weiboLogin() throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.iv_login_weibo_login).performClick();
        final Intent[] started = new Intent[1];
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertNotNull("home not opened", started[0]);
        assertEquals(HomeActivity.class.getName(), started[0].getComponent().getClassName());
        return AccountManager.getInstance().getCurrentUser();
    }

    @Test
    public void firstTimeRegistersThenLogsIn() throws Exception {
        int registered = requests("third_party/register/");

        UserInfo first = weiboLogin();
        assertEquals(registered + 1, requests("third_party/register/"));
        assertEquals(UserInfo.LoggedFrom.WEIBO, first.getLoggedFrom());
        assertEquals("测试用户", first.getNickName());

        AccountManager.getInstance().clearSessionData();
        UserInfo again = weiboLogin();
        assertEquals("logged in without registering again", registered + 1, requests("third_party/register/"));
        assertEquals(first.getUserId(), again.getUserId());
    }
}
