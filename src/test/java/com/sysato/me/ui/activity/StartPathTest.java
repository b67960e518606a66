/*
 * Drives the app through its real screens in order, each built from the intent the previous one
 * started. The path runs from WelcomeActivity to LoginActivity, where the guide is closed and the
 * SMS code is read back from BackendStandIn, and then to HomeActivity, whose four tab buttons must
 * each select their ViewPager page. A second test writes an old-layout woozai.db by hand before
 * the welcome screen runs and checks where its user ends up. nextStarted waits on the application
 * for any started activity, and shown finds only views a user could see.
 */
package com.sysato.me.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;
import com.sysato.me.account.AccountManager;
import com.sysato.me.dao.DatabaseManager;
import com.sysato.me.model.persistence.DBUserInfo;
import com.sysato.me.model.persistence.MigrateUserInfo;
import com.sysato.me.ui.activity.account.LoginActivity;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

/**
 * S1 and A1: the program's start, WelcomeActivity (splash against the ad service stand-in, then
 * DatabaseManager.migrate), LoginActivity with its first-start guide, a phone log-in with the SMS code the
 * backend stand-in wrote to its log, and HomeActivity with its four tabs; and the rows an older version left
 * that the start moves into the current tables.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartPathTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    /** Runs the main looper (and lets the app's threads and the stand-in work) until an activity is started. */
    private static Intent nextStarted() throws InterruptedException {
        // Each of the 300 rounds moves the looper clock 100 ms and sleeps 50 ms of real time, so
        // the loop gives about 15 s of real waiting and 30 s of looper time before it gives up
        // with null.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The intent is read from the application's shadow, so an activity started by any
            // screen counts, not only one given screen.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static View shown(View view, int id) {
        // A view that is GONE or INVISIBLE returns null without its children being looked at, so a
        // control inside a hidden part of the layout is passed over even when its id matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first with children in order: the first visible match wins,
                // and null means no visible view has the id.
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The signed-in user lives in AccountManager for the whole run: leave nobody signed in. */
    @After
    public void logOut() throws Exception {
        // BackendStandIn is settled on both sides of clearing the session, so answers still out
        // land first and whatever the log-out sets off is done with before the next test.
        BackendStandIn.settle();
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    @Test
    public void welcomeThenPhoneLoginWithSmsCodeLandsOnHomeWithFourTabs() throws Exception {
        // setup() brings the welcome screen to resumed; nextStarted then lets its splash and the
        // migration run until it starts the next screen.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent toLogin = nextStarted();
        assertNotNull("WelcomeActivity started nothing", toLogin);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        View root = login.getWindow().getDecorView();
        // first start: the guide covers the form until the button of its last page closes it
        ((ViewPager) login.findViewById(R.id.user_guide_view_pager)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The start button is looked up through shown, so this click fails unless page 3 is the
        // one actually on screen.
        shown(root, R.id.user_guide_start_use_btn).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.login_user_guide).getVisibility());

        // The number is built to have 11 digits: the clock modulo 10^8 is zero-padded to eight
        // digits, so a value of 12345 gives "00012345" and the phone "13900012345", which changes
        // from run to run.
        String phone = "139" + String.format("%08d", System.currentTimeMillis() % 100000000L);
        shown(root, R.id.tv_login_choice_quick_login).performClick();
        ((TextView) shown(root, R.id.et_login_phone)).setText(phone);
        shown(root, R.id.tv_login_get_code).performClick();
        String code = null;
        // Up to 200 rounds of 100 ms of looper time and 50 ms of sleep (about 10 s real) while the
        // code request travels to BackendStandIn and its code is logged.
        for (int i = 0; i < 200 && code == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            code = BackendStandIn.lastSmsCode(phone);
        }
        assertNotNull("the stand-in logged no SMS code for " + phone, code);
        ((TextView) shown(root, R.id.et_login_verify_code)).setText(code);
        shown(root, R.id.tv_login_login).performClick();

        Intent toHome = nextStarted();
        assertNotNull("the log-in opened nothing", toHome);
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The signed-in user in AccountManager must carry the phone typed on the form.
        assertEquals(phone, AccountManager.getInstance().getCurrentUser().getPhone());

        Activity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pages = (ViewPager) home.findViewById(R.id.home_viewpager);
        int[] tabs = { R.id.home_tab_item_1, R.id.home_tab_item_2, R.id.home_tab_item_3, R.id.home_tab_item_4 };
        // Tabs are clicked from the last to the first: a fresh pager shows page 0, so going
        // downward makes every click, the first included, select a different page before its index
        // is compared.
        for (int i = tabs.length - 1; i >= 0; i--) {
            home.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pages.getCurrentItem());
        }
        // The adapter must hold exactly four pages, one per tab button.
        assertEquals(4, pages.getAdapter().getCount());
    }

    @Test
    public void welcomeMovesAnOlderVersionsUsersIntoTheCurrentTable() throws Exception {
        // the database an older version left: its woo_user table with one user
        DatabaseManager.dispose();
        File file = RuntimeEnvironment.getApplication().getDatabasePath("woozai.db");
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE woo_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, nick_name TEXT, icon_url TEXT,"
                + " phone TEXT, email TEXT, birthday TEXT, gender TEXT, description TEXT, address TEXT, location TEXT,"
                + " create_time TEXT, update_time TEXT)");
        // One row holds user 4242 with a nickname and a phone; every other column is left null.
        old.execSQL("INSERT INTO woo_user (user_id, nick_name, phone) VALUES (?, ?, ?)", new Object[] { 4242L, "老用户", "13700004242" });
        old.close();
        DatabaseManager.init(RuntimeEnvironment.getApplication());

        // The welcome screen migrates before it starts the next screen, so a started activity
        // means the migration has run.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertNotNull("WelcomeActivity started nothing", nextStarted());

        DBUserInfo moved = new Select().from(DBUserInfo.class).where("user_id = ?", 4242L).executeSingle();
        assertNotNull("the old user was not moved", moved);
        assertEquals("老用户", moved._nick_name);
        assertEquals("13700004242", moved._phone);
        // After the move, the MigrateUserInfo table must be empty.
        assertEquals(0, new Select().from(MigrateUserInfo.class).execute().size());
    }
}
