/*
 * Sets the backend into a 90-minute maintenance window through ServiceState, asks for a login code
 * from LoginActivity, and checks that a start of ServerUpgradingDialogActivity was requested with
 * an "upgrading_info" extra. It then builds that dialog from the captured intent and checks that
 * its time text spans exactly 90 minutes. BackendStandIn is started once for the class, and the
 * window is reset to 0 after every test.
 */
package com.sysato.me.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;
import cn.intracircle.cnt.ServiceState;

import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.ui.activity.common.ServerUpgradingDialogActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * S6: while the stand-in is under maintenance (set by this test) it answers 503 with code 1000000 and its
 * window; NetworkErrorHelper turns that into the broadcast LoginActivity answers with
 * ServerUpgradingDialogActivity, which shows the window.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerMaintenanceTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void maintenanceOver() throws Exception {
        // ServiceState is set through static calls, so without this reset a failed run would leave
        // later tests in the same process getting maintenance answers.
        ServiceState.maintenance(0);
    }

    @Test
    public void maintenanceAnswerOpensTheUpgradingDialogWithItsWindow() throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity login = screen.get();
        ServiceState.maintenance(90);

        // Switch to quick login, type a fresh phone, then tap "get code"; the last click is what
        // sends the request the backend answers during maintenance.
        login.findViewById(R.id.tv_login_choice_quick_login).performClick();
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(Accounts.newPhone());
        login.findViewById(R.id.tv_login_get_code).performClick();

        final Intent[] started = new Intent[1];
        // Accounts.await keeps calling holds() until it returns true or gives up, so each call
        // must tolerate being repeated.
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                Intent next;
                // Drains every start recorded so far, because other screens may be started before
                // or after the dialog; any match is kept even if later intents follow it.
                while ((next = shadowOf(login).getNextStartedActivity()) != null) {
                    if (ServerUpgradingDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                        started[0] = next;
                    }
                }
                return started[0] != null;
            }
        });
        assertNotNull("no maintenance dialog", started[0]);
        assertNotNull(started[0].getSerializableExtra("upgrading_info"));

        ServerUpgradingDialogActivity dialog = Robolectric.buildActivity(ServerUpgradingDialogActivity.class, started[0])
                .setup().get();
        TextView time = (TextView) dialog.findViewById(R.id.tv_server_upgrading_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        // HH:mm - HH:mm, ninety minutes apart
        String[] ends = time.getText().toString().split(" - ");
        // Minutes since midnight, assuming zero-padded two-digit hours: "10:15" gives 10*60+15 =
        // 615.
        int start = Integer.parseInt(ends[0].substring(0, 2)) * 60 + Integer.parseInt(ends[0].substring(3));
        int end = Integer.parseInt(ends[1].substring(0, 2)) * 60 + Integer.parseInt(ends[1].substring(3));
        // Adding a day before the modulo covers windows that cross midnight: start 23:00 (1380),
        // end 00:30 (30) gives (30-1380+1440)%1440 = 90.
        assertEquals(90, (end - start + 24 * 60) % (24 * 60));
        screen.pause().stop().destroy();
    }
}
