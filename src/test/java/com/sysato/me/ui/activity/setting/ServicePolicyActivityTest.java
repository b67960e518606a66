/*
 * Opens ServicePolicyActivity with nobody logged in and waits until its WebView has been handed
 * HTML through loadDataWithBaseURL. It then checks that the page holds the policy title served by
 * BackendStandIn.
 */
package com.sysato.me.ui.activity.setting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.ui.activity.account.Accounts;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * T3: ServicePolicyActivity asks the stand-in for the service policy (no session needed) and shows its HTML
 * in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServicePolicyActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @Test
    public void policyFromTheServerIsShown() throws Exception {
        ServicePolicyActivity activity = Robolectric.buildActivity(ServicePolicyActivity.class).setup().get();
        final ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.service_policy_webview));
        // The policy arrives asynchronously, so the shadow's record of the last
        // loadDataWithBaseURL call is polled until one exists.
        assertTrue("no policy shown", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return web.getLastLoadDataWithBaseURL() != null;
            }
        }));
        // Only a substring is checked, so any markup around the title text does not matter.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("内圈服务条款"));
    }
}
